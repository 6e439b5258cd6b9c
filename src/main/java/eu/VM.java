/*
 * Holds the complete state of a register-based bytecode interpreter and builds derived interpreter
 * instances from an existing one. Values live in four parallel register arrays indexed by absolute
 * register number, call frames sit on a fixed-size stack, and host resources (files, sockets,
 * HTTP, database handles, threads, jobs, channels) are kept in maps keyed by ids from AtomicLong
 * counters. A fresh VM allocates everything; the fork constructor copies globals and the active
 * registers through deepCopyValue, rebuilds the parent's frames, and shares every resource map and
 * counter by reference. The callback constructor shares or copies globals but starts with empty
 * registers and no frames. invokeRoutine uses a callback VM to run one routine to completion via
 * pushFrame and runLoop and then reads its result.
 */
package eu;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.DatagramChannel;
import java.nio.channels.FileLock;
import java.nio.channels.SelectableChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

public final class VM {

    // Total register file arena
    public static final int REGISTER_STACK_SIZE = 65536;
    // Hard ceiling on call-frame nesting.
    public static final int MAX_CALL_FRAMES = 2048;

    /** Unwinds the VM to request a process exit with the given code. Carries no stack trace. */
    private static final class VmAbortException extends RuntimeException {
        /**
         * Exit status carried out of the interpreter; invokeRoutine hands it to System.exit.
         */
        final int exitCode;
        VmAbortException(int exitCode) {
            // Null message and cause, and a non-writable stack trace, so building this exception
            // skips the stack walk and unwinding for an exit stays cheap.
            super(null, null, /*enableSuppression*/ true, /*writableStackTrace*/ false);
            this.exitCode = exitCode;
        }
    }

    /**
     * One activation record. The fork constructor reads baseReg + routine.maxRegs as the end of a
     * frame's register window, so baseReg is the absolute index where the window starts.
     */
    public static final class CallFrame {
        public Bytecode.RoutineProto routine;
        public int[] code;           // Cached routine.fastCode()
        public int ip;
        public int baseReg;
        public int callerRetReg;

        public CallFrame(Bytecode.RoutineProto routine, int ip, int baseReg, int callerRetReg) {
            this.routine = routine;
            // A null routine is accepted here and leaves code null rather than throwing.
            this.code = routine != null ? routine.fastCode() : null;
            this.ip = ip;
            this.baseReg = baseReg;
            this.callerRetReg = callerRetReg;
        }
        /**
         * Goes back through the constructor, so code is fetched again from routine.fastCode()
         * instead of being copied from this frame; the routine object itself is shared.
         */
        public CallFrame copy() {
            return new CallFrame(this.routine, this.ip, this.baseReg, this.callerRetReg);
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // TASK MODULE
    // ─────────────────────────────────────────────────────────────────────
    public enum TaskState {
        READY,
        SUSPENDED,
        TERMINATED
    }

    /**
     * Scheduling record for one task. A new task starts SUSPENDED and not started, with no frames
     * and null regs until its own execution context is set up.
     */
    public static final class TaskInfo {
        public long id;
        /**
         * Defaults to -1, which lies outside the range 1 to size-1 that invokeRoutine accepts as a
         * routine id.
         */
        public long routineId = -1;
        public Value args = Value.EMPTY_SEQ;
        public Value schedule = Value.fromInt(0L);
        public TaskState state = TaskState.SUSPENDED;
        public boolean started = false;

        // Independent execution context for each task
        public final ArrayList<CallFrame> frames = new ArrayList<>();
        /**
         * Stays null until a register array is assigned to the task; the VM's own typed arrays are
         * separate from this.
         */
        public Value[] regs = null;
    }

    /**
     * A bound native function: its address, argument and return type codes, and a flag kept with
     * the binding.
     */
    private static final class CFuncDef {
        final MemorySegment fnPtr;
        final long[] argTypes;
        final long retType;
        final boolean isCompatXstat;
        /**
         * Starts null and is not final, so a handle can be filled in on first use and reused
         * afterwards.
         */
        MethodHandle cachedHandle; // cached downcall handle

        CFuncDef(MemorySegment fnPtr, long[] argTypes, long retType, boolean isCompatXstat) {
            this.fnPtr = fnPtr;
            this.argTypes = argTypes;
            this.retType = retType;
            this.isCompatXstat = isCompatXstat;
        }
    }

    /** A compiled regex together with its source pattern and group count. */
    private static final class CompiledRegex {
        final String rawPattern;
        final Pattern pattern;
        final int groupCount;
        CompiledRegex(String rawPattern, Pattern pattern) {
            this.rawPattern = rawPattern;
            this.pattern = pattern;
            // Matcher.groupCount depends only on the pattern, so a matcher over an empty input
            // gives the same count as any other input without running a match.
            this.groupCount = pattern.matcher("").groupCount();
        }
    }

    /** State of a managed socket: a TCP client, a TCP server or a UDP channel. */
    private static final class ManagedSocket {
        final long id;
        /**
         * Family and type are fixed when the socket is created; which of the three channel fields
         * gets set is decided later.
         */
        final int family;        // address family
        final int sockType;      // socket type
        SocketChannel tcpClient;
        ServerSocketChannel tcpServer;
        DatagramChannel udpChan;
        boolean reuseAddr = false;
        /**
         * Socket options recorded as integer option-to-value pairs on this object.
         */
        final Map<Integer, Integer> options = new HashMap<>();
        ManagedSocket(long id, int family, int sockType) { this.id = id; this.family = family; this.sockType = sockType; }

        /**
         * Checks server, then client, then UDP, and returns the first one set; returns null when
         * no channel has been opened yet.
         */
        SelectableChannel selectableChannel() {
            if (tcpServer != null) return tcpServer;
            if (tcpClient != null) return tcpClient;
            if (udpChan != null) return udpChan;
            return null;
        }

        /**
         * Each close has its own try, so a failure on one channel does not stop the others; the
         * fields keep their references afterwards.
         */
        void closeQuietly() {
            try { if (tcpClient != null) tcpClient.close(); } catch (IOException ignored) {}
            try { if (tcpServer != null) tcpServer.close(); } catch (IOException ignored) {}
            try { if (udpChan != null) udpChan.close(); } catch (IOException ignored) {}
        }
    }

    /** Listening HTTP server. */
    private static final class HttpServerInstance {
        final ServerSocket serverSocket;
        final SSLContext sslContext;
        /**
         * Stored next to sslContext so callers can branch on a boolean instead of testing the
         * context.
         */
        final boolean isTls;
        HttpServerInstance(ServerSocket serverSocket, SSLContext sslContext, boolean isTls) {
            this.serverSocket = serverSocket;
            this.sslContext = sslContext;
            this.isTls = isTls;
        }
    }

    /** An HTTP connection with its raw streams. */
    private static final class HttpConnInstance {
        final Socket socket;
        final InputStream in;
        final OutputStream out;
        HttpConnInstance(Socket socket, InputStream in, OutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
        }
    }

    /** SQLite database handle wrapping a JDBC connection. */
    private static final class SqliteInstance {
        final Connection conn;
        /**
         * volatile so a value written by one thread is seen by readers on other threads without
         * locking.
         */
        volatile long lastInsertId;
        volatile long lastChanges;
        SqliteInstance(Connection conn) { this.conn = conn; }
    }

    private static final class PgConnInstance {
        Connection jdbcConn;
        Socket wireSocket;
        InputStream wireIn;
        OutputStream wireOut;
        int serverVer = 160000;   // server_version_num form; 160000 = 16.0
        long lastAffectedRows = 0;
        /**
         * Counts as open when either the JDBC path or the raw wire socket is present, so either
         * mode of connection passes.
         */
        boolean isValid() { return jdbcConn != null || wireSocket != null; }
        void closeQuietly() {
            // Each field is nulled after closing, so a second call to closeQuietly does nothing.
            if (jdbcConn != null) { try { jdbcConn.close(); } catch (SQLException ignored) {} jdbcConn = null; }
            if (wireSocket != null) {
                // Send a Terminate message before closing the socket
                try { wireOut.write(new byte[]{'X', 0, 0, 0, 4}); wireOut.flush(); } catch (IOException ignored) {}
                try { wireSocket.close(); } catch (IOException ignored) {}
                wireSocket = null;
            }
        }
    }

    /**
     * The native linker's default lookup resolves symbols in the platform's standard C library;
     * the static block below uses it to bind libc functions.
     */
    private static final Linker NATIVE_LINKER = Linker.nativeLinker();
    private static final SymbolLookup DEFAULT_LOOKUP = NATIVE_LINKER.defaultLookup();
    /**
     * Assigned in the second static block; calloc and free must resolve or class initialisation
     * fails.
     */
    private static final MethodHandle MH_CALLOC;
    private static final MethodHandle MH_FREE;
    /**
     * Null when the C library does not export the symbol, so any use has to test for null first.
     */
    private static final MethodHandle MH_SETENV;
    private static final MethodHandle MH_UNSETENV;

    // ─────────────────────────────────────────────────────────────────────
    // OPCODE CONSTANTS
    // ─────────────────────────────────────────────────────────────────────
    private static final int
        OP_LOAD_K    = 0x00,
        OP_LOAD_IMM  = 0x01,
        OP_LOAD_NONE = 0x02,
        OP_MOVE      = 0x03,
        OP_GET_GLOBAL= 0x04,
        OP_SET_GLOBAL= 0x05,
        OP_TAKE_GLOBAL = 0x06,
        OP_CHECK_TYPE  = 0x07,
        OP_ADD       = 0x08,
        OP_SUB       = 0x09,
        OP_MUL       = 0x0A,
        OP_DIV       = 0x0B,
        OP_CONCAT    = 0x0C,
        OP_EQ        = 0x0D,
        OP_NEQ       = 0x0E,
        OP_LT        = 0x0F,
        OP_LE        = 0x10,
        OP_GT        = 0x11,
        OP_GE        = 0x12,
        OP_AND       = 0x13,
        OP_OR        = 0x14,
        OP_XOR       = 0x15,
        OP_NEG       = 0x16,
        OP_NOT       = 0x17,
        OP_EQUAL_OBJ = 0x18,
        OP_NEW_SEQ   = 0x19,
        OP_LEN       = 0x1A,
        OP_GET_IDX   = 0x1B,
        OP_SET_IDX   = 0x1C,
        OP_GET_SLICE = 0x1D,
        OP_SET_SLICE = 0x1E,
        OP_JMP       = 0x1F,
        OP_JMP_FALSE = 0x20,
        OP_JMP_TRUE    = 0x21,
        OP_JMP_IF_NOT_NONE = 0x22,
        OP_FOR_PREP  = 0x23,
        OP_FOR_LOOP  = 0x24,
        OP_CALL      = 0x25,
        OP_BUILTIN   = 0x26,
        OP_PRINT_Q   = 0x27,
        OP_RETURN    = 0x28,
        OP_HALT      = 0x29;

    // ─────────────────────────────────────────────────────────────────────
    // VM STATE
    // ─────────────────────────────────────────────────────────────────────
    private Bytecode.Program prog;
    // Flat-array views of the program.
    private Value[] fastConstants;
    /**
     * Array views of prog filled elsewhere; derived VMs copy these references instead of
     * rebuilding them.
     */
    private Bytecode.RoutineProto[] fastRoutines;
    private VarType[] fastGlobalTypes;
    // Reusable scratch box for an error string.
    private final String[] errBox = new String[1];
    
    // Parallel typed registers.
    private byte[]   regKind;       // 0=NONE, 1=INT, 2=F64, 3=SEQ
    /**
     * A register's payload lives in whichever of regInt, regF64 or regSeq matches its regKind
     * entry; the other two arrays keep stale data at that index.
     */
    private long[]   regInt;
    private double[] regF64;
    private Value[]  regSeq;        // only populated when regKind==3

    /**
     * Empty in a fresh VM; a callback VM shares its parent's array, a fork gets its own copy.
     */
    private Value[] globals;

    /**
     * Fixed at MAX_CALL_FRAMES entries; frameDepth counts how many slots from index 0 are in use.
     */
    private final CallFrame[] frameStack = new CallFrame[MAX_CALL_FRAMES];
    private int frameDepth = 0;

    /**
     * Initialised to the empty string rather than null, so string methods can be called on it at
     * once.
     */
    private String errorMsg = "";

    /** Most recent crash message; copied into child VMs. */
    private String crashMsg = "";

    /**
     * Copied into every derived VM, so elapsed time is always measured from the first VM's
     * creation.
     */
    private final long startTimeNanos;
    /**
     * Seeded with a fixed value in a fresh VM, so the sequence repeats from run to run; forks
     * reseed and callback VMs share this object.
     */
    private final Random rng;

    // True for a forked child or a VM with its own copy of the globals
    private boolean isForkedChild = false;

    /** Open file registry, keyed by handle. */
    private final Map<Long, RandomAccessFile> openFiles;
    /**
     * File locks keyed by handle, in a map separate from openFiles.
     */
    private final Map<Long, FileLock> fileLocks;
    /**
     * Starts at 3 in a fresh VM; the counter object is shared with every derived VM, so handles
     * stay unique across all of them.
     */
    private final AtomicLong nextFileHandle;

    /** Cleanup routine ids per atom. */
    private final Map<Long, List<Integer>> atomCleanups;

    /** Loaded native libraries. */
    private final List<SymbolLookup> dllLookups;

    /** Bound C functions. */
    private final List<CFuncDef> cRoutines;

    /** Compiled regexes. */
    private final List<CompiledRegex> compiledRegexes;

    /** Last regex compilation error. Empty = no error. */
    private volatile String lastRegexError = "";

    /** Environment variables set by the program. */
    private final Map<String, String> envOverrides;
    /** Names that callers have explicitly unset. */
    private final Set<String> envUnset;

    /** Managed sockets identified by an incrementing id. */
    private final Map<Long, ManagedSocket> openSockets;
    /**
     * Starts at 100 and is shared with derived VMs, so socket ids never collide between parent and
     * children.
     */
    private final AtomicLong nextSocketId;
    /** C-style errno emulation for sockets. */
    private volatile int lastSockErrno = 0;

    /** HTTP server and connection handles. */
    private final Map<Long, HttpServerInstance> httpServers;
    private final Map<Long, HttpConnInstance> httpConns;
    /**
     * One counter serves both httpServers and httpConns, so a server and a connection never get
     * the same id.
     */
    private final AtomicLong nextHttpId;

    /** SQLite handles. */
    private final Map<Long, SqliteInstance> sqliteDbs;
    /**
     * Shared counter for SQLite handles, starting at 1.
     */
    private final AtomicLong nextSqliteId;
    /** Last SQLite error message. */
    private volatile String lastSqliteError = "";

    /**
     * Connections keyed by id, with their own counter and last-error string alongside.
     */
    private final Map<Long, PgConnInstance> pgDbs;
    private final AtomicLong nextPgId;
    private volatile String lastPgError = "";

    static {
        // Load the JDBC drivers when they are on the class path.
        try { Class.forName("org.sqlite.JDBC"); } catch (ClassNotFoundException ignored) {}
        // Loading a driver class lets it register with DriverManager; when it is missing the error
        // is swallowed and only connections that need it fail later.
        try { Class.forName("org.postgresql.Driver"); } catch (ClassNotFoundException ignored) {}
    }

    /** Worker threads, keyed by pid. */
    private final Map<Long, Thread> workerThreads;
    /**
     * Starts at 1000, so worker pids fall in a range apart from the other small ids.
     */
    private final AtomicLong nextWorkerPid;

    /** Virtual threads, keyed by thread id. */
    private final Map<Long, Thread> virtualThreads;
    private final AtomicLong nextThreadId;

    /** Async jobs, keyed by job id. */
    private final Map<Long, CompletableFuture<Value>> asyncJobs;
    private final AtomicLong nextJobId;

    /* Channel registries. */
    private final Map<Long, BlockingQueue<Value>> channels;
    /**
     * Closed flag per channel, kept under the same id as the queue in channels.
     */
    private final Map<Long, AtomicBoolean> channelClosed;
    private final AtomicLong nextChannelId;

    /** Return value of the most recently completed RETURN. */
    private Value lastReturnValue = Value.NONE;

    // Task scheduler
    private final Map<Long, TaskInfo> tasks = new ConcurrentHashMap<>();
    /**
     * Task ids in their order of creation.
     */
    private final List<Long> taskIdsOrder = new ArrayList<>();
    /**
     * Plain long, not atomic like the other id counters.
     */
    private long nextTaskId = 1;
    private long currentTaskId = 0;

    // Tracked allocated native pointers
    private final Set<Long> allocatedPtrs = ConcurrentHashMap.newKeySet();

    /**
     * volatile so a change made on one thread is seen by resolvePath calls on other threads.
     */
    private volatile Path currentWorkingDir;

    static {
        // Native entry points: calloc and free are required.
        MH_CALLOC = NATIVE_LINKER.downcallHandle(
            DEFAULT_LOOKUP.find("calloc").orElseThrow(),
            FunctionDescriptor.of(ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG));
        // Static initialisers run in textual order, so NATIVE_LINKER and DEFAULT_LOOKUP are set
        // before this block. A missing calloc or free makes orElseThrow throw and class
        // initialisation fail.
        MH_FREE = NATIVE_LINKER.downcallHandle(
            DEFAULT_LOOKUP.find("free").orElseThrow(),
            FunctionDescriptor.ofVoid(ValueLayout.JAVA_LONG));
        // setenv/unsetenv are optional: a libc that doesn't export them leaves the handle null.
        MethodHandle setenv = null, unsetenv = null;
        // Any failure while binding setenv or unsetenv is swallowed, leaving that handle null
        // instead of stopping class initialisation.
        try {
            Optional<MemorySegment> se = DEFAULT_LOOKUP.find("setenv");
            // The descriptor takes two addresses and an int and returns an int, matching
            // setenv(name, value, overwrite).
            if (se.isPresent()) setenv = NATIVE_LINKER.downcallHandle(se.get(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT,
                    ValueLayout.ADDRESS, ValueLayout.ADDRESS, ValueLayout.JAVA_INT));
            Optional<MemorySegment> ue = DEFAULT_LOOKUP.find("unsetenv");
            if (ue.isPresent()) unsetenv = NATIVE_LINKER.downcallHandle(ue.get(),
                FunctionDescriptor.of(ValueLayout.JAVA_INT, ValueLayout.ADDRESS));
        } catch (Throwable ignored) {}
        // Locals are used so that each final static field is assigned exactly once, even when a
        // lookup failed.
        MH_SETENV = setenv;
        MH_UNSETENV = unsetenv;
    }

    /**
     * Relative paths resolve against the VM's own working directory, not the JVM's. With a working
     * directory of /home/u, "a/../b.txt" gives /home/u/b.txt, "/tmp/./x" gives /tmp/x, and null or
     * "" returns the working directory itself.
     */
    public Path resolvePath(String pathStr) {
        if (pathStr == null || pathStr.isEmpty()) return currentWorkingDir;
        Path p = Path.of(pathStr);
        if (p.isAbsolute()) return p.normalize();
        return currentWorkingDir.resolve(p).normalize();
    }

    /**
     * A fresh root VM: every register array holds REGISTER_STACK_SIZE entries, and new arrays are
     * zero-filled, so every register starts as kind 0, NONE.
     */
    public VM() {
        this.regKind = new byte[REGISTER_STACK_SIZE];
        this.regInt  = new long[REGISTER_STACK_SIZE];
        this.regF64  = new double[REGISTER_STACK_SIZE];
        this.regSeq  = new Value[REGISTER_STACK_SIZE];
        this.globals = new Value[0];
        this.startTimeNanos = System.nanoTime();
        this.rng = new Random(123456789);
        this.openFiles = new ConcurrentHashMap<>();
        this.fileLocks = new ConcurrentHashMap<>();
        // The handle, socket, pid and other counters start at different values; a derived VM
        // reuses these objects and never creates new ones.
        this.nextFileHandle = new AtomicLong(3);
        this.atomCleanups = new ConcurrentHashMap<>();
        this.dllLookups = Collections.synchronizedList(new ArrayList<>());
        this.cRoutines = Collections.synchronizedList(new ArrayList<>());
        this.compiledRegexes = Collections.synchronizedList(new ArrayList<>());
        this.envOverrides = new ConcurrentHashMap<>();
        this.envUnset = ConcurrentHashMap.newKeySet();
        this.openSockets = new ConcurrentHashMap<>();
        this.nextSocketId = new AtomicLong(100);
        this.httpServers = new ConcurrentHashMap<>();
        this.httpConns = new ConcurrentHashMap<>();
        this.nextHttpId = new AtomicLong(1);
        this.sqliteDbs = new ConcurrentHashMap<>();
        this.nextSqliteId = new AtomicLong(1);
        this.pgDbs = new ConcurrentHashMap<>();
        this.nextPgId = new AtomicLong(1);
        this.workerThreads = new ConcurrentHashMap<>();
        this.nextWorkerPid = new AtomicLong(1000);
        this.virtualThreads = new ConcurrentHashMap<>();
        this.nextThreadId = new AtomicLong(1);
        this.asyncJobs = new ConcurrentHashMap<>();
        this.nextJobId = new AtomicLong(1);
        this.channels = new ConcurrentHashMap<>();
        this.channelClosed = new ConcurrentHashMap<>();
        this.nextChannelId = new AtomicLong(1);
        // Falls back to "." when user.dir is unset; toAbsolutePath makes the result absolute, so
        // resolvePath can always call resolve on it.
        this.currentWorkingDir = Path.of(System.getProperty("user.dir", ".")).toAbsolutePath().normalize();
    }

    /** Fork constructor: deep-copies the globals and the active registers, rebuilds the
     *  parent's call frames, and shares the I/O registries with the parent by reference. */
    private VM(VM parent, int childResultAbsReg) {
        // The program and its array views are shared by reference, so child and parent run the
        // same code objects.
        this.prog = parent.prog;
        this.fastConstants = parent.fastConstants;
        this.fastRoutines = parent.fastRoutines;
        this.fastGlobalTypes = parent.fastGlobalTypes;
        this.startTimeNanos = parent.startTimeNanos;
        // Reseeded with a time-dependent value, so a fork draws a different random sequence from
        // its parent and from other forks.
        this.rng = new Random(0x75BCD15L ^ System.nanoTime());
        this.isForkedChild = true;
        
        // Copy crash state into the child
        this.crashMsg = parent.crashMsg;

        // Deep copy of globals into child's own independent global array
        this.globals = new Value[parent.globals.length];
        // The child gets its own array; each entry is the result of deepCopyValue and is retained
        // once as it is stored.
        for (int i = 0; i < parent.globals.length; i++) {
            Value cp = deepCopyValue(parent.globals[i]);
            cp.retain();
            this.globals[i] = cp;
        }

        // Child gets its own register arena; active registers are copied into it,
        // sequences deep-copied.
        this.regKind = new byte[REGISTER_STACK_SIZE];
        this.regInt  = new long[REGISTER_STACK_SIZE];
        this.regF64  = new double[REGISTER_STACK_SIZE];
        this.regSeq  = new Value[REGISTER_STACK_SIZE];
        
        // Copy up to the top frame's register window (plus a small margin) as well,
        // not just up to childResultAbsReg.
        int clearTop = childResultAbsReg + 1;
        if (parent.frameDepth > 0) {
            CallFrame topFrame = parent.frameStack[parent.frameDepth - 1];
            clearTop = Math.max(clearTop, topFrame.baseReg + topFrame.routine.maxRegs + 4);
        }
        clearTop = Math.min(clearTop, REGISTER_STACK_SIZE);

        // Kind 0 registers are skipped; the child's fresh arrays are already zero, which reads as
        // NONE, so they need no copying.
        for (int i = 0; i < clearTop; i++) {
            byte k = parent.regKind[i];
            if (k == 1) {
                this.regKind[i] = 1;
                this.regInt[i] = parent.regInt[i];
            } else if (k == 2) {
                this.regKind[i] = 2;
                this.regF64[i] = parent.regF64[i];
            } else if (k == 3) {
                // Sequences go through deepCopyValue and are retained, just as globals are, so the
                // child's registers do not hold the parent's sequence objects by identity.
                Value cp = deepCopyValue(parent.regSeq[i]);
                cp.retain();
                this.regKind[i] = 3;
                this.regSeq[i] = cp;
            }
        }

        // The child sees INT 0 in its result register
        setRegInt(childResultAbsReg, 0L);

        // Rebuild the parent's call frames in the child
        for (int i = 0; i < parent.frameDepth; i++) {
            CallFrame pf = parent.frameStack[i];
            pushFrame(pf.routine, pf.ip, pf.baseReg, pf.callerRetReg);
        }

        // I/O tables are shared BY REFERENCE
        this.openFiles = parent.openFiles;
        this.fileLocks = parent.fileLocks;
        this.nextFileHandle = parent.nextFileHandle;
        this.atomCleanups = parent.atomCleanups;
        this.dllLookups = parent.dllLookups;
        this.cRoutines = parent.cRoutines;
        this.compiledRegexes = parent.compiledRegexes;
        this.envOverrides = parent.envOverrides;
        this.envUnset = parent.envUnset;
        this.openSockets = parent.openSockets;
        this.nextSocketId = parent.nextSocketId;
        this.httpServers = parent.httpServers;
        this.httpConns = parent.httpConns;
        this.nextHttpId = parent.nextHttpId;
        this.sqliteDbs = parent.sqliteDbs;
        this.nextSqliteId = parent.nextSqliteId;
        this.pgDbs = parent.pgDbs;
        this.nextPgId = parent.nextPgId;
        this.workerThreads = parent.workerThreads;
        this.nextWorkerPid = parent.nextWorkerPid;
        this.virtualThreads = parent.virtualThreads;
        this.nextThreadId = parent.nextThreadId;
        this.asyncJobs = parent.asyncJobs;
        this.nextJobId = parent.nextJobId;
        this.channels = parent.channels;
        this.channelClosed = parent.channelClosed;
        this.nextChannelId = parent.nextChannelId;
        // The Path is copied into the child's own field, so a later change of working directory in
        // one VM does not move the other.
        this.currentWorkingDir = parent.currentWorkingDir;
    }

    /** Callback VM — shares globals with the parent but has its own register
     *  file, so the callback can run without trashing the parent's registers. */
    private VM(VM parent, Bytecode.RoutineProto target) {
        // Delegates with isForkedChild false, so the callback VM shares its parent's globals
        // array.
        this(parent, target, false);
    }

    private VM(VM parent, Bytecode.RoutineProto target, boolean isForkedChild) {
        this.prog        = parent.prog;
        this.fastConstants = parent.fastConstants;
        this.fastRoutines  = parent.fastRoutines;
        this.fastGlobalTypes = parent.fastGlobalTypes;
        this.startTimeNanos = parent.startTimeNanos;
        // Same Random object as the parent, so draws in a callback advance the parent's sequence
        // too.
        this.rng         = parent.rng;
        this.isForkedChild = isForkedChild;
        this.crashMsg    = parent.crashMsg;
        // When the flag is set, the globals are copied just as in the fork constructor. Otherwise
        // the array is shared, so a callback's global writes are seen by the parent.
        if (isForkedChild) {
            this.globals = new Value[parent.globals.length];
            for (int i = 0; i < parent.globals.length; i++) {
                Value cp = deepCopyValue(parent.globals[i]);
                cp.retain();
                this.globals[i] = cp;
            }
        } else {
            this.globals     = parent.globals;
        }

        // Fresh, zero-filled registers (all NONE); no parent register is copied and frameStack
        // starts empty, so the caller must load arguments and push a frame before running.
        this.regKind  = new byte[REGISTER_STACK_SIZE];
        this.regInt   = new long[REGISTER_STACK_SIZE];
        this.regF64   = new double[REGISTER_STACK_SIZE];
        this.regSeq   = new Value[REGISTER_STACK_SIZE];

        // Share I/O registries with the parent.
        this.openFiles = parent.openFiles;
        this.fileLocks = parent.fileLocks;
        this.nextFileHandle = parent.nextFileHandle;
        this.atomCleanups = parent.atomCleanups;
        this.dllLookups = parent.dllLookups;
        this.cRoutines = parent.cRoutines;
        this.compiledRegexes = parent.compiledRegexes;
        this.envOverrides = parent.envOverrides;
        this.envUnset = parent.envUnset;
        this.openSockets = parent.openSockets;
        this.nextSocketId = parent.nextSocketId;
        this.httpServers = parent.httpServers;
        this.httpConns = parent.httpConns;
        this.nextHttpId = parent.nextHttpId;
        this.sqliteDbs = parent.sqliteDbs;
        this.nextSqliteId = parent.nextSqliteId;
        this.pgDbs = parent.pgDbs;
        this.nextPgId = parent.nextPgId;
        this.workerThreads = parent.workerThreads;
        this.nextWorkerPid = parent.nextWorkerPid;
        this.virtualThreads = parent.virtualThreads;
        this.nextThreadId = parent.nextThreadId;
        this.asyncJobs = parent.asyncJobs;
        this.nextJobId = parent.nextJobId;
        this.channels = parent.channels;
        this.channelClosed = parent.channelClosed;
        this.nextChannelId = parent.nextChannelId;
        this.currentWorkingDir = parent.currentWorkingDir;
    }

    // ─────────────────────────────────────────────────────────────────────
    // CALLBACK ENTRY
    // ─────────────────────────────────────────────────────────────────────

    /** Synchronous nested invocation of a user routine. Runs in a callback VM
     *  that shares `prog`, globals and the registries with this VM but owns its
     *  own registers. Returns int 0 for an unknown routine id, an empty result
     *  or a failure. */
    public synchronized Value invokeRoutine(int rid, List<Value> args) {
        // Ids below 1 or at or past the routine count return int 0 without running anything; with
        // 5 routines only ids 1 to 4 run.
        if (rid < 1 || rid >= prog.routines.size()) return Value.fromInt(0);
        Bytecode.RoutineProto target = prog.routines.get(rid);
        // A new callback VM per call, so nested or repeated invocations never share registers;
        // synchronized serialises callers on the same VM.
        VM cbVm = new VM(this, target);
        int base = 0;
        // Arguments fill registers from 0 up to the routine's arity. With arity 3 and 5 args, the
        // last 2 are dropped; with 1 arg, registers 1 and 2 get NONE; a null list passes nothing.
        int passCount = Math.min(target.arity, args != null ? args.size() : 0);
        for (int i = 0; i < passCount; i++) cbVm.setReg(base + i, args.get(i));
        // Pad remaining arity slots with NONE when fewer args were passed.
        for (int i = passCount; i < target.arity; i++) cbVm.setReg(base + i, Value.NONE);
        cbVm.frameDepth = 0;
        // One frame at ip 0 whose window starts at register 0, the same registers that hold the
        // arguments.
        cbVm.pushFrame(target, 0, base, 0);
        try {
            cbVm.runLoop();
            // Prefer lastReturnValue; fall back to register 0.
            Value ret = cbVm.lastReturnValue;
            // If the routine left no return value or a NONE one, register 0 is read instead, which
            // still holds the first argument unless the routine overwrote it.
            if (ret == null || ret.isNone()) ret = cbVm.getReg(0);
            // A NONE or missing result is reported as int 0, so callers cannot tell it apart from
            // a routine that really returned 0.
            return (ret == null || ret.isNone()) ? Value.fromInt(0) : ret;
        } catch (VmAbortException abort) {
            // Exit the process with the requested code
            java.lang.System.exit(abort.exitCode);
            return Value.fromInt(abort.exitCode);
        } catch (Throwable t) {
            // Any other failure yields int 0.
            return Value.fromInt(0);
        }
    }

}
