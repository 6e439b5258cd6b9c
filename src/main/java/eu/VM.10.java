/*
 * Gives the VM a PostgreSQL client in which each connection is opened, stored under a numeric
 * handle, used for statements, inspected and closed. execPgOpen first runs its own protocol v3
 * exchange over a TCP socket. It opens a JDBC connection instead when given a jdbc:postgresql:
 * string, or when the server asks for an authentication method other than none or cleartext. The
 * handle map and the shared last-error string tie the later calls to that connection. execPgCall
 * routes each statement to the socket reader or to a JDBC Statement and builds result sequences of
 * the same shape either way. Two static helpers also convert between doubles and 10-byte x87
 * extended floats.
 */
package eu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public final class VM {

    /**
     * Holds one open connection. execPgOpen fills either the JDBC side or the three socket fields,
     * and isValid counts the instance as usable when either side is set.
     */
    private static final class PgConnInstance {
        Connection jdbcConn;
        Socket wireSocket;
        InputStream wireIn;
        OutputStream wireOut;
        /**
         * execPgOpen leaves this at its initial value, so execPgInfo kind 2 reports it as is for
         * both connection kinds.
         */
        int serverVer = 160000;
        /**
         * Set after each successful statement. The socket path takes it from the last numbered
         * CommandComplete tag, the JDBC path from the clamped update count.
         */
        long lastAffectedRows = 0;
        boolean isValid() { return jdbcConn != null || wireSocket != null; }
        /**
         * Each side is nulled after closing, so a second call does nothing; errors while closing
         * are swallowed.
         */
        void closeQuietly() {
            if (jdbcConn != null) {
                try { jdbcConn.close(); } catch (SQLException e) {}
                jdbcConn = null;
            }
            // The Terminate message is the type byte followed by a big-endian length of 4, which
            // counts only the length field itself.
            if (wireSocket != null) {
                // Terminate ('X') message before closing the socket
                try { wireOut.write(new byte[]{'X', 0, 0, 0, 4}); wireOut.flush(); } catch (IOException e) {}
                try { wireSocket.close(); } catch (IOException e) {}
                wireSocket = null;
            }
        }
    }

    /**
     * Maps the handles handed to VM code to their connections. Ids come from nextPgId and are
     * removed only by execPgClose.
     */
    private final Map<Long, PgConnInstance> pgDbs;
    private final AtomicLong nextPgId;
    /**
     * Shared by all handles, so it holds the outcome of the most recent open or statement on any
     * connection. Successful calls reset it to the empty string, and execPgInfo kind 3 returns it.
     */
    private volatile String lastPgError = "";

    /** Connection parameters taken from a conninfo string like "host=<> port=<> user=<> password=<> dbname=<>" */
    private static final class PgConnParams {
        String host = "127.0.0.1";
        int port = 5432;
        String user = "postgres";
        String pass = "";
        String dbname = "postgres";
    }

    /**
     * Returns a new handle on success or 0 on failure, with the reason left in lastPgError. A
     * non-sequence argument leaves conninfo empty, so every parameter keeps its PgConnParams
     * default.
     */
    private Value execPgOpen(Value arg) {
        String conninfo = arg.isSeq() ? arg.toUtf8String() : "";
        PgConnParams cp = parsePgConninfo(conninfo);
        PgConnInstance inst = new PgConnInstance();

        // A JDBC URL skips the socket attempt entirely. The socket path can also set this later,
        // when the server asks for an authentication method it does not handle.
        boolean tryJdbcFallback = conninfo.startsWith("jdbc:postgresql:");
        if (!tryJdbcFallback) {
            try {
                // Native PostgreSQL protocol v3 handshake
                InetAddress targetAddr = InetAddress.getByName(cp.host);

                Socket sock = new Socket(targetAddr, cp.port);
                // The ten-second read timeout makes a silent server surface as an IOException in
                // the catch below instead of blocking the VM.
                sock.setSoTimeout(10000);
                InputStream in = sock.getInputStream();
                OutputStream out = sock.getOutputStream();

                // 1. Send StartupMessage
                ByteArrayOutputStream body = new ByteArrayOutputStream(128);
                // The StartupMessage has no type byte: the body is the protocol number 196608 (3
                // shifted left 16) followed by name/value pairs, each null-terminated.
                writeBe32(body, 196608); // Protocol 3.0
                body.write("user\0".getBytes(StandardCharsets.UTF_8));
                body.write(cp.user.getBytes(StandardCharsets.UTF_8));
                body.write(0);
                body.write("database\0".getBytes(StandardCharsets.UTF_8));
                body.write(cp.dbname.getBytes(StandardCharsets.UTF_8));
                body.write(0);
                body.write("client_encoding\0UTF8\0".getBytes(StandardCharsets.UTF_8));
                // This extra zero ends the parameter list, which the server requires after the
                // last pair.
                body.write(0);

                byte[] bodyBytes = body.toByteArray();
                ByteArrayOutputStream pkt = new ByteArrayOutputStream(bodyBytes.length + 4);
                // The length counts itself, so a 40-byte body is sent as length 44 followed by the
                // body.
                writeBe32(pkt, bodyBytes.length + 4);
                pkt.write(bodyBytes);
                out.write(pkt.toByteArray());
                out.flush();

                // 2. Read server auth/response messages
                byte[] hdr = new byte[5];
                // Loops over server messages until ReadyForQuery, an error or an unsupported auth
                // request. Message types not tested below, such as parameter status notices, are
                // read and dropped.
                while (true) {
                    if (!readExact(in, hdr, 5)) {
                        sock.close();
                        lastPgError = "PostgreSQL Server hat die Verbindung während des Handshakes geschlossen";
                        return Value.fromInt(0);
                    }
                    char type = (char) (hdr[0] & 0xff);
                    // The length includes its own four bytes, hence msgLen - 4 for the payload.
                    int msgLen = readBe32(hdr, 1);
                    byte[] payload = readPgPayload(in, msgLen - 4);
                    if (payload == null) {
                        sock.close();
                        lastPgError = "Unvollständige Antwort vom PostgreSQL Server";
                        return Value.fromInt(0);
                    }

                    if (type == 'R') { // Authentication
                        // A payload too short to carry a code gets 99, which lands in the fallback
                        // branch.
                        int authCode = (payload.length >= 4) ? readBe32(payload, 0) : 99;
                        if (authCode == 0) {
                            // Authentication successful, wait for ReadyForQuery
                            continue;
                        } else if (authCode == 3) {
                            // Cleartext password requested
                            byte[] pwBytes = cp.pass.getBytes(StandardCharsets.UTF_8);
                            ByteArrayOutputStream pwPkt = new ByteArrayOutputStream(pwBytes.length + 6);
                            pwPkt.write('p');
                            // The length is 4 for itself, plus the password bytes, plus 1
                            // terminator; a password "abc" gives 8.
                            writeBe32(pwPkt, 4 + pwBytes.length + 1);
                            pwPkt.write(pwBytes);
                            pwPkt.write(0);
                            out.write(pwPkt.toByteArray());
                            out.flush();
                            continue;
                        } else {
                            // Unsupported auth method — fall back to DriverManager/JDBC
                            sock.close();
                            tryJdbcFallback = true;
                            break;
                        }
                    } else if (type == 'E') { // ErrorResponse
                        // A server error during startup returns at once without trying JDBC.
                        sock.close();
                        lastPgError = extractPgErrorMessage(payload);
                        return Value.fromInt(0);
                    } else if (type == 'Z') { // ReadyForQuery
                        // Connection established
                        inst.wireSocket = sock;
                        inst.wireIn = in;
                        inst.wireOut = out;
                        lastPgError = "";
                        // The handle is taken from the counter only after the handshake succeeded,
                        // so failed attempts consume no ids.
                        long dbId = nextPgId.getAndIncrement();
                        pgDbs.put(dbId, inst);
                        return Value.fromInt(dbId);
                    }
                }
            } catch (IOException e) {
                // Connect and read failures, including the read timeout, end here and do not fall
                // back to JDBC.
                lastPgError = e.getMessage() != null ? e.getMessage() : "PostgreSQL Verbindungsfehler";
                return Value.fromInt(0);
            }
        }

        // Classpath JDBC Fallback (Supports direct jdbc:postgresql:// strings)
        if (tryJdbcFallback) {
            try {
                String jdbcUrl = conninfo.startsWith("jdbc:postgresql:") ? conninfo :
                        String.format("jdbc:postgresql://%s:%d/%s", cp.host, cp.port, cp.dbname);
                Properties props = new Properties();
                props.setProperty("user", cp.user);
                props.setProperty("password", cp.pass);
                // Simple query mode makes the JDBC path send plain SQL text, matching the single
                // Query message the socket path sends.
                props.setProperty("preferQueryMode", "simple");
                Connection conn = DriverManager.getConnection(jdbcUrl, props);
                inst.jdbcConn = conn;
                lastPgError = "";
                long dbId = nextPgId.getAndIncrement();
                pgDbs.put(dbId, inst);
                return Value.fromInt(dbId);
            } catch (SQLException e) {
                lastPgError = e.getMessage() != null ? e.getMessage() : "PostgreSQL JDBC Verbindungsfehler";
                return Value.fromInt(0);
            }
        }
        return Value.fromInt(0);
    }

    /** Reads a message body of the given length in chunks; returns null if the stream ends early. */
    private static byte[] readPgPayload(InputStream in, int len) throws IOException {
        // Reads in pieces of at most 8192 bytes because InputStream.read may return fewer bytes
        // than asked; a 20000-byte body takes at least three reads. A length of zero or less gives
        // an empty array.
        if (len <= 0) return new byte[0];
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) return null;
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    /**
     * An ErrorResponse payload is a list of fields, each a type byte and a null-terminated string,
     * ended by a zero byte; this returns the first 'M' field. For example, bytes
     * S,"ERROR",0,M,"boom",0,0 yield "boom". Without an M field it returns a fixed text.
     */
    private static String extractPgErrorMessage(byte[] payload) {
        int pos = 0;
        while (pos < payload.length && payload[pos] != 0) {
            char ftype = (char) (payload[pos++] & 0xff);
            int end = pos;
            while (end < payload.length && payload[end] != 0) end++;
            if (ftype == 'M') { // Message field
                return new String(payload, pos, end - pos, StandardCharsets.UTF_8);
            }
            // Skips the terminator of the current field. The loop stops at the list's closing zero
            // or at the payload end.
            pos = end + 1;
        }
        return "PostgreSQL SQL-Fehler";
    }

    private Value execPgClose(Value arg) {
        // Accepts either a bare handle or a sequence whose first element is the handle.
        long dbId = arg.isSeq() && arg.asSeq().size() > 0 ? arg.asSeq().get(0).toIntCoerce() : arg.toIntCoerce();
        // Removing before closing means a second close of the same handle returns 0 instead of
        // closing again.
        PgConnInstance inst = pgDbs.remove(dbId);
        if (inst != null) {
            inst.closeQuietly();
            return Value.fromInt(1);
        }
        return Value.fromInt(0);
    }

    /**
     * Always records the message in lastPgError. Queries receive the triple {0, message, empty},
     * while exec calls get only 0, so their callers read the text through execPgInfo kind 3.
     */
    private Value makePgError(boolean isQuery, String msg) {
        lastPgError = (msg != null) ? msg : "PostgreSQL Error";
        if (isQuery) {
            Sequence r = new Sequence(3);
            r.setElement(0, Value.fromInt(0));
            r.setElement(1, Value.fromString(lastPgError));
            r.setElement(2, Value.emptySeq());
            return Value.fromSeq(r);
        }
        return Value.fromInt(0);
    }

    /** Performs a Query (SELECT) or ConExec (INSERT/UPDATE/DELETE). */
    private Value execPgCall(Value arg, boolean isQuery) {
        // Expects {handle, sql, optional parameter sequence}, and substitutePgParamsForWire merges
        // the parameters into the SQL text before either path runs. A query returns {1, column
        // names, rows}, an exec call returns 1, and failures go through makePgError.
        if (!arg.isSeq() || arg.asSeq().size() < 2) return makePgError(isQuery, "Ungültige Argumente für PostgreSQL-Aufruf");
        Sequence s = arg.asSeq();
        long dbId = s.get(0).toIntCoerce();
        String rawSql = s.get(1).toUtf8String();
        Sequence params = (s.size() >= 3 && s.get(2).isSeq()) ? s.get(2).asSeq() : null;

        PgConnInstance inst = pgDbs.get(dbId);
        if (inst == null || !inst.isValid()) return makePgError(isQuery, "Ungültiges PostgreSQL Datenbank-Handle");

        String finalSql = substitutePgParamsForWire(rawSql, params);

        // A socket connection takes precedence; jdbcConn is used only when no socket is set.
        if (inst.wireSocket != null) {
            // Execute via the native PostgreSQL protocol v3 wire driver
            return execPgWireQuery(inst, finalSql, isQuery);
        }

        // JDBC Fallback
        try (Statement st = inst.jdbcConn.createStatement()) {
            boolean hasRs = st.execute(finalSql);
            int updateCnt = st.getUpdateCount();
            // getUpdateCount is -1 when the statement produced a result set, so the clamp stores 0
            // rows in that case.
            inst.lastAffectedRows = Math.max(0, updateCnt);
            lastPgError = "";

            if (!isQuery) return Value.fromInt(1);

            // A query that produced no result set, such as an UPDATE sent through the query call,
            // still succeeds with empty names and rows.
            if (!hasRs) {
                Sequence outSeq = new Sequence(3);
                outSeq.setElement(0, Value.fromInt(1));
                outSeq.setElement(1, Value.emptySeq());
                outSeq.setElement(2, Value.emptySeq());
                return Value.fromSeq(outSeq);
            }

            try (ResultSet rs = st.getResultSet()) {
                ResultSetMetaData meta = rs.getMetaData();
                int ncols = meta.getColumnCount();

                Sequence colNames = new Sequence(ncols);
                for (int c = 1; c <= ncols; c++) {
                    colNames.setElement(c - 1, Value.fromString(meta.getColumnLabel(c)));
                }

                Sequence rows = new Sequence();
                while (rs.next()) {
                    Sequence row = new Sequence(ncols);
                    for (int c = 1; c <= ncols; c++) {
                        Object obj = rs.getObject(c);
                        Value cell;
                        if (obj == null) {
                            // NULL cells become the pair {-9000, 0}, the same shape the socket
                            // path builds, so callers see one encoding.
                            Sequence nullTag = new Sequence(2);
                            nullTag.setElement(0, Value.fromInt(-9000));
                            nullTag.setElement(1, Value.fromInt(0));
                            cell = Value.fromSeq(nullTag);
                        } else if (obj instanceof Boolean b) {
                            // Boolean is tested before the Number branches because it is not a
                            // Number and must map to 1 or 0.
                            cell = Value.fromInt(b ? 1 : 0);
                        } else if (obj instanceof Integer || obj instanceof Long || obj instanceof Short) {
                            cell = Value.fromInt(((Number) obj).longValue());
                        } else if (obj instanceof Number num) {
                            cell = Value.fromF64(num.doubleValue());
                        } else {
                            cell = Value.fromString(obj.toString());
                        }
                        row.setElement(c - 1, cell);
                    }
                    rows.addElement(Value.fromSeq(row));
                }

                Sequence outSeq = new Sequence(3);
                outSeq.setElement(0, Value.fromInt(1));
                outSeq.setElement(1, Value.fromSeq(colNames));
                outSeq.setElement(2, Value.fromSeq(rows));
                return Value.fromSeq(outSeq);
            }
        } catch (SQLException e) {
            return makePgError(isQuery, e.getMessage());
        }
    }

    /** Executes a SQL statement over the native PostgreSQL protocol v3 (TCP socket) using the simple query flow. */
    private Value execPgWireQuery(PgConnInstance inst, String sql, boolean isQuery) {
        // Sends the whole SQL text as one simple Query message and reads until ReadyForQuery, so a
        // text with several statements returns only after all of them have run.
        try {
            // Send simple Query ('Q') packet
            byte[] sqlBytes = sql.getBytes(StandardCharsets.UTF_8);
            ByteArrayOutputStream qpkt = new ByteArrayOutputStream(sqlBytes.length + 6);
            qpkt.write('Q');
            // The length is 4 plus the SQL bytes plus 1 terminator; "SELECT 1" (8 bytes) gives 13.
            writeBe32(qpkt, 4 + sqlBytes.length + 1);
            qpkt.write(sqlBytes);
            qpkt.write(0);
            inst.wireOut.write(qpkt.toByteArray());
            inst.wireOut.flush();

            // Read and parse result packets
            Sequence outCols = new Sequence();
            // Each RowDescription replaces the column names, while rows from every result set
            // accumulate. With several statements, the names therefore describe only the last
            // result.
            Sequence outRows = new Sequence();
            long affected = 0;
            // These type OIDs run parallel to outCols and decide how each DataRow cell is
            // converted.
            List<Integer> colOids = new ArrayList<>();
            boolean hadError = false;
            String errMsg = "";

            byte[] hdr = new byte[5];
            // Each message is a type byte and a four-byte length. If the stream ends before
            // ReadyForQuery, the loop exits to the disconnect error below.
            while (readExact(inst.wireIn, hdr, 5)) {
                char type = (char) (hdr[0] & 0xff);
                int msgLen = readBe32(hdr, 1);
                byte[] payload = readPgPayload(inst.wireIn, msgLen - 4);
                if (payload == null) {
                    return makePgError(isQuery, "Unvollständiges Antwortpaket vom PostgreSQL Server");
                }

                if (type == 'T') { // RowDescription
                    if (payload.length < 2) continue;
                    int ncols = readBe16(payload, 0);
                    outCols = new Sequence();
                    colOids.clear();
                    int pos = 2;
                    // Each field is a null-terminated name followed by 18 bytes: table OID, column
                    // number, type OID, type size, modifier and format code. The type OID sits 6
                    // bytes into that block.
                    for (int c = 0; c < ncols && pos < payload.length; c++) {
                        int end = pos;
                        while (end < payload.length && payload[end] != 0) end++;
                        if (end >= payload.length) break;
                        String cname = new String(payload, pos, end - pos, StandardCharsets.UTF_8);
                        pos = end + 1;
                        if (pos + 18 <= payload.length) {
                            int oid = readBe32(payload, pos + 6);
                            pos += 18;
                            outCols.addElement(Value.fromString(cname));
                            colOids.add(oid);
                        } else {
                            // A truncated field description keeps the name and treats the column
                            // as text.
                            outCols.addElement(Value.fromString(cname));
                            colOids.add(25); // Text OID
                        }
                    }
                } else if (type == 'D') { // DataRow
                    if (payload.length < 2) continue;
                    int ncols = readBe16(payload, 0);
                    Sequence row = new Sequence(ncols);
                    int pos = 2;
                    // Each cell is a four-byte length followed by that many bytes of text; a
                    // length of -1 marks NULL.
                    for (int c = 0; c < ncols; c++) {
                        if (pos + 4 > payload.length) break;
                        int clen = readBe32(payload, pos);
                        pos += 4;
                        if (clen < 0) {
                            Sequence nullTag = new Sequence(2);
                            nullTag.setElement(0, Value.fromInt(-9000));
                            nullTag.setElement(1, Value.fromInt(0));
                            row.setElement(c, Value.fromSeq(nullTag));
                        } else {
                            byte[] valBytes = new byte[0];
                            // A cell whose length runs past the payload gets no bytes, and pos is
                            // not advanced.
                            if (pos + clen <= payload.length) {
                                valBytes = Arrays.copyOfRange(payload, pos, pos + clen);
                                pos += clen;
                            }
                            String valStr = new String(valBytes, StandardCharsets.UTF_8);
                            int oid = (c < colOids.size()) ? colOids.get(c) : 25;

                            // Coerce into VM value types by column type OID
                            if (oid == 16) { // Bool
                                // Text format sends booleans as "t" or "f"; "t" and "1" map to 1
                                // and everything else to 0.
                                boolean b = !valStr.isEmpty() && (valStr.charAt(0) == 't' || valStr.charAt(0) == '1');
                                row.setElement(c, Value.fromInt(b ? 1 : 0));
                            } else if (oid == 20 || oid == 21 || oid == 23 || oid == 26) { // Int8, Int2, Int4, OID
                                long iv = 0;
                                // A value that does not parse as a long, for example one out of
                                // range, becomes 0.
                                try { iv = Long.parseLong(valStr.trim()); } catch (NumberFormatException e) {}
                                row.setElement(c, Value.fromInt(iv));
                            } else if (oid == 700 || oid == 701 || oid == 1700) { // Float4, Float8, Numeric
                                double dv = 0.0;
                                try { dv = Double.parseDouble(valStr.trim()); } catch (NumberFormatException e) {}
                                row.setElement(c, Value.fromF64(dv));
                            } else {
                                row.setElement(c, Value.fromRawBytes(valBytes)); // Defaults to raw bytes/text
                            }
                        }
                    }
                    outRows.addElement(Value.fromSeq(row));
                } else if (type == 'C') { // CommandComplete
                    int end = 0;
                    while (end < payload.length && payload[end] != 0) end++;
                    String tag = new String(payload, 0, end, StandardCharsets.UTF_8);
                    int lastSp = tag.lastIndexOf(' ');
                    if (lastSp >= 0 && lastSp + 1 < tag.length() && Character.isDigit(tag.charAt(lastSp + 1))) {
                        try { affected = Long.parseLong(tag.substring(lastSp + 1).trim()); } catch (NumberFormatException e) {}
                    }
                } else if (type == 'E') { // ErrorResponse
                    // The error is only remembered here. Reading continues to ReadyForQuery so the
                    // connection is back in step before the next query.
                    hadError = true;
                    errMsg = extractPgErrorMessage(payload);
                } else if (type == 'Z') { // ReadyForQuery
                    // Only ReadyForQuery ends a call. A call that hit an error returns the error
                    // even if earlier statements produced rows.
                    if (hadError) return makePgError(isQuery, errMsg);
                    inst.lastAffectedRows = affected;
                    lastPgError = "";
                    if (!isQuery) return Value.fromInt(1);
                    Sequence outSeq = new Sequence(3);
                    outSeq.setElement(0, Value.fromInt(1));
                    outSeq.setElement(1, Value.fromSeq(outCols));
                    outSeq.setElement(2, Value.fromSeq(outRows));
                    return Value.fromSeq(outSeq);
                }
            }
            return makePgError(isQuery, "Verbindungsabbruch beim Lesen der PostgreSQL-Antwort");
        } catch (IOException e) {
            return makePgError(isQuery, e.getMessage());
        }
    }

    /**
     * Expects {handle, kind}. Kinds 3 and 4 answer without a valid handle; kinds 1 and 2 return -1
     * for an unknown or closed handle, and other kinds return 0.
     */
    private Value execPgInfo(Value arg) {
        if (!arg.isSeq() || arg.asSeq().size() < 2) return Value.fromInt(0);
        long dbId = arg.asSeq().get(0).toIntCoerce();
        long kind = arg.asSeq().get(1).toIntCoerce();

        if (kind == 4) return Value.fromInt(1); // client library version
        if (kind == 3) return Value.fromString(lastPgError); // last error message

        PgConnInstance inst = pgDbs.get(dbId);
        if (inst == null || !inst.isValid()) return Value.fromInt(-1);

        if (kind == 1) return Value.fromInt(inst.lastAffectedRows); // affected rows
        if (kind == 2) return Value.fromInt(inst.serverVer); // server version
        return Value.fromInt(0);
    }

    /**
     * Expects at least three elements: element 1 is the text, and a nonzero element 2 selects
     * identifier quoting over literal quoting. Element 0 is not read, and a shorter argument gives
     * an empty sequence.
     */
    private Value execPgEscape(Value arg) {
        if (!arg.isSeq() || arg.asSeq().size() < 3) return Value.emptySeq();
        String txt = arg.asSeq().get(1).toUtf8String();
        boolean isIdent = arg.asSeq().get(2).toIntCoerce() != 0;
        String escaped = isIdent ? pgEscapeSqlIdent(txt) : pgEscapeSqlLiteral(txt);
        return Value.fromString(escaped);
    }

    // --- x87 80-bit extended precision float conversions ---
    private static double f80ToDouble(byte[] b) {
        // Reads a little-endian 10-byte x87 value. Bytes 0 to 7 are the 64-bit mantissa with an
        // explicit integer bit; bytes 8 and 9 hold the sign and a 15-bit exponent biased by 16383.
        long mantissa = 0;
        for (int i = 0; i < 8; i++) mantissa |= (long)(b[i] & 0xFF) << (i * 8);
        int exp = ((b[8] & 0xFF) | ((b[9] & 0x7F) << 8));
        int sign = ((b[9] & 0x80) != 0) ? -1 : 1;

        if (exp == 0 && mantissa == 0) return sign < 0 ? -0.0 : 0.0;
        // Infinity has all exponent bits set and no fraction bits; the mask ignores the integer
        // bit.
        if (exp == 0x7FFF) return (mantissa & 0x7FFFFFFFFFFFFFFFL) == 0 ? (sign < 0 ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY) : Double.NaN;

        double mDouble;
        // A set integer bit makes the long negative. The unsigned value is therefore built from
        // its upper 63 bits and its low bit, avoiding a negative conversion.
        if (mantissa < 0) {
            mDouble = (double)(mantissa >>> 1) * 2.0 + (double)(mantissa & 1);
        } else {
            mDouble = (double)mantissa;
        }
        // The value is mantissa × 2^(exp − 16383 − 63). For 1.0 the mantissa is 2^63 and exp is
        // 16383, giving 2^63 × 2^−63 = 1.0.
        int trueExp = exp - 16383 - 63;
        return sign * Math.scalb(mDouble, trueExp);
    }

    /**
     * The inverse of f80ToDouble, writing the same little-endian layout. Zero keeps its sign
     * through the raw bit check.
     */
    private static byte[] doubleToF80(double d) {
        byte[] b = new byte[10];
        if (d == 0.0) {
            if (Double.doubleToRawLongBits(d) < 0) b[9] = (byte)0x80;
            return b;
        }
        if (Double.isInfinite(d)) {
            b[9] = (byte)((d < 0 ? 0x80 : 0) | 0x7F);
            b[8] = (byte)0xFF;
            // Infinity is exponent 0x7FFF with only the integer bit set in the mantissa's top
            // byte; NaN below also sets the next bit.
            b[7] = (byte)0x80;
            return b;
        }
        if (Double.isNaN(d)) {
            b[9] = 0x7F;
            b[8] = (byte)0xFF;
            b[7] = (byte)0xC0;
            return b;
        }
        long bits = Double.doubleToRawLongBits(d);
        boolean neg = bits < 0;
        int dExp = (int)((bits >>> 52) & 0x7FF);
        long dMant = bits & 0xFFFFFFFFFFFFFL;

        long mant80;
        int exp80;
        if (dExp == 0) {
            // Subnormal double: normalize the mantissa
            int shift = Long.numberOfLeadingZeros(dMant) - 11;
            // The 52-bit fraction of a subnormal has at least 12 leading zeros, so shift is at
            // least 1, and shifting by shift + 11 moves the highest set bit to bit 63. For the
            // smallest subnormal, fraction 1, shift is 52 and exp80 is 15309, which stands for
            // 2^−1074.
            mant80 = dMant << (shift + 11);
            exp80 = 15361 - shift; // 16383 - 1022 - shift
        } else {
            // Normal doubles get the explicit integer bit, with their 52 fraction bits moved to
            // the top, and the exponent is rebiased. So 1.0 gets exp80 16383, stored as bytes 0xFF
            // and 0x3F.
            mant80 = 0x8000000000000000L | (dMant << 11);
            exp80 = dExp - 1023 + 16383;
        }

        for (int i = 0; i < 8; i++) b[i] = (byte)((mant80 >>> (i * 8)) & 0xFF);
        b[8] = (byte)(exp80 & 0xFF);
        b[9] = (byte)((neg ? 0x80 : 0) | ((exp80 >>> 8) & 0x7F));
        return b;
    }

}
