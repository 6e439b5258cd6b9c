/*
 * Wraps SQLite connections behind numeric handles and adds helpers that turn PostgreSQL connection
 * strings, parameterised SQL and big-endian wire integers into usable forms. A script value goes
 * to open, which stores a JDBC connection under a new id. That id is then passed with SQL and
 * optional parameters to the call and info methods. Close removes the handle and closes its
 * connection. One error string is shared by every handle; each call overwrites it, so it describes
 * the most recent call on any database. The PostgreSQL helpers only rewrite text and bytes; none
 * of them opens a socket here.
 */
package eu;

public final class VM {

    /**
     * Holds one JDBC connection plus the row id and change count read after the latest write, so
     * info can report them later without touching the database.
     */
    private static final class SqliteInstance {
        final java.sql.Connection conn;
        volatile long lastInsertId;
        volatile long lastChanges;
        SqliteInstance(java.sql.Connection c){this.conn=c;}
    }
    private final java.util.Map<Long,SqliteInstance> sqliteDbs;
    private final java.util.concurrent.atomic.AtomicLong nextSqliteId;
    /**
     * Starts empty; open, call and makeSqliteError overwrite it. Info kind 3 returns it even for
     * an unknown handle.
     */
    private volatile String lastSqliteError="";

    /**
     * A non-sequence argument or an empty path falls back to an in-memory database. Returns the
     * new handle, or -1 with the driver message stored in lastSqliteError.
     */
    private Value execSqliteOpen(Value arg){
        String path=arg.isSeq()?arg.toUtf8String():":memory:";
        if(path.isEmpty())path=":memory:";
        try{
            java.sql.Connection conn=java.sql.DriverManager.getConnection("jdbc:sqlite:"+path);
            lastSqliteError="";
            long dbId=nextSqliteId.getAndIncrement();
            sqliteDbs.put(dbId,new SqliteInstance(conn));
            return Value.fromInt(dbId);
        }catch(java.sql.SQLException e){
            lastSqliteError=e.getMessage()!=null?e.getMessage():"SQLite open failed";
            return Value.fromInt(-1);
        }
    }
    private Value execSqliteClose(Value arg){
        // Accepts either a bare id or a sequence whose first element is the id. Returns 1 if a
        // handle was removed, otherwise 0; errors while closing are swallowed after removal.
        long dbId=arg.isSeq()&&arg.asSeq().size()>0?arg.asSeq().get(0).toIntCoerce():arg.toIntCoerce();
        SqliteInstance inst=sqliteDbs.remove(dbId);
        if(inst!=null){try{inst.conn.close();}catch(java.sql.SQLException ignored){}return Value.fromInt(1);}
        return Value.fromInt(0);
    }

    /**
     * Splits on semicolons outside single or double quotes and drops empty pieces. For example,
     * "CREATE TABLE t(a); INSERT INTO t VALUES('x;y');" yields two statements, keeping the quoted
     * ';', and the empty text after the last ';' is discarded. Comments are not recognised.
     */
    private static java.util.List<String> splitSqlStatements(String sql){
        java.util.List<String> list=new java.util.ArrayList<>();
        StringBuilder cur=new StringBuilder();
        boolean inSQuote=false; boolean inDQuote=false;
        for(int i=0;i<sql.length();i++){
            char c=sql.charAt(i);
            if(c=='\''&&!inDQuote){inSQuote=!inSQuote;cur.append(c);}
            else if(c=='"'&&!inSQuote){inDQuote=!inDQuote;cur.append(c);}
            else if(c==';'&&!inSQuote&&!inDQuote){
                String trimmed=cur.toString().trim();
                if(!trimmed.isEmpty())list.add(trimmed);
                cur.setLength(0);
            }else{
                cur.append(c);
            }
        }
        String tail=cur.toString().trim();
        if(!tail.isEmpty())list.add(tail);
        return list;
    }

    /**
     * Query callers get the three-element shape [0, message, empty sequence], matching the success
     * shape [1, columns, rows]; non-query callers just get 0.
     */
    private Value makeSqliteError(boolean isQuery,String msg){
        lastSqliteError=msg!=null?msg:"SQLite Error";
        if(isQuery){
            Sequence r=new Sequence(3); r.setElement(0,Value.fromInt(0)); r.setElement(1,Value.fromString(lastSqliteError)); r.setElement(2,Value.emptySeq());
            return Value.fromSeq(r);
        }return Value.fromInt(0);
    }

    /**
     * JDBC indexes are 1-based, so element i binds to index i+1. A sequence headed by -9000 with
     * two elements, or a single 0, binds NULL; a two-element sequence headed by -9003 binds its
     * second element as text. Any other sequence binds as its whole UTF-8 text, and a value of any
     * other kind binds NULL.
     */
    private static void bindJdbcParameters(java.sql.PreparedStatement pstmt,Sequence params)throws java.sql.SQLException{
        if(params==null)return;
        for(int i=0;i<params.size();i++){
            int idx=i+1; Value pv=params.get(i);
            if(pv.isInt()) pstmt.setLong(idx,pv.asInt());
            else if(pv.isF64()) pstmt.setDouble(idx,pv.asF64());
            else if(pv.isSeq()){
                Sequence ps=pv.asSeq();
                if((ps.size()==1&&ps.get(0).isInt()&&ps.get(0).asInt()==0)||
                   (ps.size()==2&&ps.get(0).isInt()&&ps.get(0).asInt()==-9000)){
                    pstmt.setNull(idx,java.sql.Types.NULL);
                }else if(ps.size()==2&&ps.get(0).isInt()&&ps.get(0).asInt()==-9003){
                    pstmt.setString(idx,ps.get(1).toUtf8String());
                }else{
                    pstmt.setString(idx,pv.toUtf8String());
                }
            } else pstmt.setNull(idx,java.sql.Types.NULL);
        }
    }

    /**
     * Reads the connection's last_insert_rowid() and changes() directly after a statement. It must
     * run on the same connection while the instance lock is held, or another write could change
     * the counters first. A failure leaves the previous values in place.
     */
    private static void updateSqliteChangesAndRowId(SqliteInstance inst){
        try(java.sql.Statement st=inst.conn.createStatement();java.sql.ResultSet rs=st.executeQuery("SELECT last_insert_rowid(), changes()")){
            if(rs.next()){inst.lastInsertId=rs.getLong(1);inst.lastChanges=rs.getLong(2);}
        }catch(java.sql.SQLException ignored){}
    }

    /**
     * Argument layout is [handle, sql, optional parameter sequence]. Without parameters, a
     * non-query runs every statement that splitSqlStatements finds. With parameters, or for a
     * query, the whole text goes to a single prepared statement.
     */
    private Value execSqliteCall(Value arg,boolean isQuery){
        if(!arg.isSeq()||arg.asSeq().size()<2)return makeSqliteError(isQuery,"Ungültige Argumente für SQLite-Aufruf");
        Sequence s=arg.asSeq(); long dbId=s.get(0).toIntCoerce(); String sql=s.get(1).toUtf8String(); Sequence params=(s.size()>=3&&s.get(2).isSeq())?s.get(2).asSeq():null;
        SqliteInstance inst=sqliteDbs.get(dbId);
        if(inst==null||inst.conn==null)return makeSqliteError(isQuery,"Ungültiges SQLite Datenbank-Handle");
        // Locking per instance serialises calls that share one connection, while different handles
        // still run concurrently.
        synchronized(inst){
            try{
                if(!isQuery&&(params==null||params.size()==0)){
                    try(java.sql.Statement st=inst.conn.createStatement()){
                        for(String stmtSql:splitSqlStatements(sql)) st.execute(stmtSql);
                        updateSqliteChangesAndRowId(inst);
                        lastSqliteError="";
                        return Value.fromInt(1);
                    }
                }
                try(java.sql.PreparedStatement pstmt=inst.conn.prepareStatement(sql)){
                    bindJdbcParameters(pstmt,params);
                    if(!isQuery){
                        pstmt.execute();
                        updateSqliteChangesAndRowId(inst);
                        lastSqliteError="";
                        return Value.fromInt(1);
                    } else {
                        // A query whose SQL produces no result set, such as an INSERT, still
                        // succeeds and reports [1, empty, empty] after refreshing the counters.
                        boolean hasRs=pstmt.execute();
                        if(!hasRs){
                            updateSqliteChangesAndRowId(inst);
                            lastSqliteError="";
                            Sequence res=new Sequence(3); res.setElement(0,Value.fromInt(1)); res.setElement(1,Value.emptySeq()); res.setElement(2,Value.emptySeq());
                            return Value.fromSeq(res);
                        }else{
                            try(java.sql.ResultSet rs=pstmt.getResultSet()){
                                java.sql.ResultSetMetaData meta=rs.getMetaData();
                                int colCount=meta.getColumnCount();
                                Sequence colNames=new Sequence(colCount);
                                for(int c=1;c<=colCount;c++){
                                    String cname=meta.getColumnLabel(c);
                                    // Prefers the alias from AS and falls back to the raw column
                                    // name, then to an empty string.
                                    if(cname==null||cname.isEmpty())cname=meta.getColumnName(c);
                                    colNames.setElement(c-1,Value.fromString(cname!=null?cname:""));
                                }
                                Sequence rows=new Sequence();
                                while(rs.next()){
                                    Sequence row=new Sequence(colCount);
                                    for(int c=1;c<=colCount;c++){
                                        Object obj=rs.getObject(c);
                                        Value cell;
                                        if(obj==null){
                                            // NULL cells become [-9000, 0], the same shape
                                            // bindJdbcParameters binds as NULL, so a fetched row
                                            // can be passed back as parameters unchanged.
                                            Sequence nullTag=new Sequence(2); nullTag.setElement(0,Value.fromInt(-9000L)); nullTag.setElement(1,Value.fromInt(0));
                                            cell=Value.fromSeq(nullTag);
                                        }else if(obj instanceof Integer||obj instanceof Long||obj instanceof Short||obj instanceof Byte){
                                            cell=Value.fromInt(((Number)obj).longValue());
                                        }else if(obj instanceof Double||obj instanceof Float){
                                            cell=Value.fromF64(((Number)obj).doubleValue());
                                        }else if(obj instanceof byte[] bytes){
                                            cell=Value.fromRawBytes(bytes);
                                        }else{
                                            // Every remaining type, such as String or BigDecimal,
                                            // is stored as its toString text.
                                            cell=Value.fromString(obj.toString());
                                        }
                                        row.setElement(c-1,cell);
                                    }
                                    rows.addElement(Value.fromSeq(row));
                                }
                                lastSqliteError="";
                                Sequence res=new Sequence(3); res.setElement(0,Value.fromInt(1)); res.setElement(1,Value.fromSeq(colNames)); res.setElement(2,Value.fromSeq(rows));
                                return Value.fromSeq(res);
                            }
                        }
                    }
                }
            }catch(java.sql.SQLException e){
                return makeSqliteError(isQuery,e.getMessage());
            }
        }
    }

    /**
     * Argument is [handle, kind]. Kind 1 returns the last insert row id and kind 2 the change
     * count. Kind 3, and any other kind with a valid handle, returns the shared error text. A
     * missing handle gives -1, and a malformed argument gives 0.
     */
    private Value execSqliteInfo(Value arg){
        if(!arg.isSeq()||arg.asSeq().size()<2)return Value.fromInt(0);
        long dbId=arg.asSeq().get(0).toIntCoerce();
        long kind=arg.asSeq().get(1).toIntCoerce();
        if(kind==3)return Value.fromString(lastSqliteError);
        SqliteInstance inst=sqliteDbs.get(dbId);
        if(inst==null||inst.conn==null)return Value.fromInt(-1);
        if(kind==1)return Value.fromInt(inst.lastInsertId);
        if(kind==2)return Value.fromInt(inst.lastChanges);
        return Value.fromString(lastSqliteError);
    }


    /**
     * Defaults apply to every field the connection string leaves out.
     */
    private static final class PgConnParams {
        String host="127.0.0.1",user="postgres",pass="",dbname="postgres";
        int port=5432;
    }

    private static PgConnParams parsePgConninfo(String conninfo){
        PgConnParams p=new PgConnParams();
        if(conninfo.startsWith("postgresql://")||conninfo.startsWith("postgres://")){
            int schemeEnd=conninfo.indexOf("://")+3;
            String rest=conninfo.substring(schemeEnd);
            int slash=rest.indexOf('/');
            String authHost=slash>=0?rest.substring(0,slash):rest;
            // A trailing '/' with nothing after it keeps the default dbname; any query string
            // after '?' is dropped.
            if(slash>=0&&slash+1<rest.length()){
                String dbPart=rest.substring(slash+1);
                int q=dbPart.indexOf('?');
                p.dbname=q>=0?dbPart.substring(0,q):dbPart;
            }
            int at=authHost.indexOf('@');
            String hostPort=at>=0?authHost.substring(at+1):authHost;
            if(at>=0){
                String up=authHost.substring(0,at);
                // Only the first ':' splits user from password, so the password may itself contain
                // colons.
                int col=up.indexOf(':');
                if(col>=0){p.user=up.substring(0,col);p.pass=up.substring(col+1);}
                else p.user=up;
            }
            int pcol=hostPort.indexOf(':');
            if(pcol>=0){
                p.host=hostPort.substring(0,pcol);
                try{p.port=Integer.parseInt(hostPort.substring(pcol+1));}catch(NumberFormatException ignored){}
            }else if(!hostPort.isEmpty()){
                p.host=hostPort;
            }
        }else{
            int pos=0,n=conninfo.length();
            while(pos<n){
                while(pos<n&&Character.isWhitespace(conninfo.charAt(pos)))pos++;
                if(pos>=n)break;
                int eq=conninfo.indexOf('=',pos);
                // Text after the last key=value pair that has no '=' ends parsing silently.
                if(eq<0)break;
                String key=conninfo.substring(pos,eq).trim();
                pos=eq+1;
                StringBuilder val=new StringBuilder();
                if(pos<n&&conninfo.charAt(pos)=='\''){
                    pos++;
                    while(pos<n&&conninfo.charAt(pos)!='\'')val.append(conninfo.charAt(pos++));
                    if(pos<n)pos++;
                }else{
                    while(pos<n&&!Character.isWhitespace(conninfo.charAt(pos)))val.append(conninfo.charAt(pos++));
                }
                String v=val.toString();
                switch(key){
                    case "host": case "hostaddr": p.host=v; break;
                    case "port": try{p.port=Integer.parseInt(v);}catch(NumberFormatException ignored){} break;
                    case "user": p.user=v; break;
                    case "password": p.pass=v; break;
                    case "dbname": p.dbname=v; break;
                }
            }
        }
        return p;
    }

    /**
     * Numbers '?' markers outside quotes from 1 upward: "SELECT ?, '?', ?" becomes "SELECT $1,
     * '?', $2".
     */
    private static String translatePgPlaceholders(String sql){
        StringBuilder out=new StringBuilder(sql.length()+16);
        boolean inSQuote=false,inDQuote=false;
        int paramIdx=1;
        for(int i=0;i<sql.length();i++){
            char c=sql.charAt(i);
            if(c=='\''&&!inDQuote){inSQuote=!inSQuote;out.append(c);}
            else if(c=='"'&&!inSQuote){inDQuote=!inDQuote;out.append(c);}
            else if(c=='?'&&!inSQuote&&!inDQuote){out.append('$').append(paramIdx++);}
            else out.append(c);
        }
        return out.toString();
    }

    /**
     * Wraps the text in single quotes and doubles embedded ones, so O'Brien becomes 'O''Brien'.
     */
    private static String pgEscapeSqlLiteral(String sv){
        StringBuilder out=new StringBuilder(sv.length()+4);
        out.append('\'');
        for(int i=0;i<sv.length();i++){char c=sv.charAt(i);if(c=='\'')out.append("''");else out.append(c);}
        out.append('\'');
        return out.toString();
    }

    /**
     * Same approach as the literal form, but uses double quotes for identifiers.
     */
    private static String pgEscapeSqlIdent(String sv){
        StringBuilder out=new StringBuilder(sv.length()+4);
        out.append('"');
        for(int i=0;i<sv.length();i++){char c=sv.charAt(i);if(c=='"')out.append("\"\"");else out.append(c);}
        out.append('"');
        return out.toString();
    }

    /**
     * Inlines parameters as SQL text: '?' markers are first turned into $n, then each $n outside
     * quotes is replaced by its rendered value. For example, "a=? AND b=?" with [5, "x'y"] gives
     * "a=5 AND b='x''y'". Rendering follows the same tag rules as bindJdbcParameters.
     */
    private static String substitutePgParamsForWire(String rawSql,Sequence params){
        if(params==null||params.size()==0)return rawSql;
        String sql=translatePgPlaceholders(rawSql);
        String[] rendered=new String[params.size()];
        for(int i=0;i<params.size();i++){
            Value pv=params.get(i);
            if(pv.isInt())rendered[i]=Long.toString(pv.asInt());
            else if(pv.isF64())rendered[i]=Double.toString(pv.asF64());
            else if(pv.isSeq()){
                Sequence ps=pv.asSeq();
                if((ps.size()==1&&ps.get(0).isInt()&&ps.get(0).asInt()==0)||
                   (ps.size()==2&&ps.get(0).isInt()&&ps.get(0).asInt()==-9000))
                    rendered[i]="NULL";
                else if(ps.size()==2&&ps.get(0).isInt()&&ps.get(0).asInt()==-9003)
                    rendered[i]=pgEscapeSqlLiteral(ps.get(1).toUtf8String());
                else
                    rendered[i]=pgEscapeSqlLiteral(pv.toUtf8String());
            }else
                rendered[i]="NULL";
        }
        StringBuilder out=new StringBuilder(sql.length()+32);
        boolean inSQuote=false,inDQuote=false;
        for(int i=0;i<sql.length();i++){
            char c=sql.charAt(i);
            if(c=='\''&&!inDQuote){inSQuote=!inSQuote;out.append(c);}
            else if(c=='"'&&!inSQuote){inDQuote=!inDQuote;out.append(c);}
            else if(c=='$'&&!inSQuote&&!inDQuote&&i+1<sql.length()&&Character.isDigit(sql.charAt(i+1))){
                int j=i+1,idx=0;
                while(j<sql.length()&&Character.isDigit(sql.charAt(j)))idx=idx*10+(sql.charAt(j++)-'0');
                // An index of 0 or beyond the parameter count leaves the '$' in place, and the
                // digits after it are copied on later iterations; with two parameters, "$3" stays
                // "$3".
                if(idx>=1&&idx<=rendered.length){out.append(rendered[idx-1]);i=j-1;}
                else out.append(c);
            }else out.append(c);
        }
        return out.toString();
    }

    /**
     * Writes the most significant byte first: 258 becomes 00 00 01 02.
     */
    private static void writeBe32(java.io.ByteArrayOutputStream bos,int v){
        bos.write((v>>>24)&0xFF);bos.write((v>>>16)&0xFF);bos.write((v>>>8)&0xFF);bos.write(v&0xFF);
    }

    /**
     * Each byte is masked with 0xFF before shifting so sign extension cannot leak into higher
     * bits; 00 00 01 02 reads back as 258.
     */
    private static int readBe32(byte[] b,int off){
        return ((b[off]&0xFF)<<24)|((b[off+1]&0xFF)<<16)|((b[off+2]&0xFF)<<8)|(b[off+3]&0xFF);
    }

    private static int readBe16(byte[] b,int off){
        return ((b[off]&0xFF)<<8)|(b[off+1]&0xFF);
    }

    /**
     * Loops because a single read may return fewer bytes than asked for. Returns false if the
     * stream ends before len bytes arrive, leaving buf partly filled.
     */
    private static boolean readExact(java.io.InputStream in,byte[] buf,int len)throws java.io.IOException{
        int got=0;
        while(got<len){int n=in.read(buf,got,len-got);if(n<=0)return false;got+=n;}
        return true;
    }

}
