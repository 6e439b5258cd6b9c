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
import java.util.Arrays;
import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.function.Supplier;
import java.io.File;
import java.time.ZonedDateTime;
import java.io.PrintStream;
import java.lang.foreign.MemoryLayout;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.lang.foreign.Arena;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.HashSet;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.util.Base64;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Properties;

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
    /** The most bytes, head and body, that the HTTP server reads of one request. */
    private static final int MAX_HTTP_REQUEST_BYTES = 64 << 20;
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
            if (k == Value.KIND_INT) {
                this.regKind[i] = Value.KIND_INT;
                this.regInt[i] = parent.regInt[i];
            } else if (k == Value.KIND_F64) {
                this.regKind[i] = Value.KIND_F64;
                this.regF64[i] = parent.regF64[i];
            } else if (k == Value.KIND_SEQ) {
                // Sequences go through deepCopyValue and are retained, just as globals are, so the
                // child's registers do not hold the parent's sequence objects by identity.
                Value cp = deepCopyValue(parent.regSeq[i]);
                cp.retain();
                this.regKind[i] = Value.KIND_SEQ;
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
            // A runtime error prints its message and answers 0, as the comment above promises.
            if (!cbVm.runLoop()) {
                if (!cbVm.errorMsg.isEmpty()) System.err.println(cbVm.errorMsg);
                return Value.fromInt(0);
            }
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

    /*
     * Runs compiled bytecode in a register machine whose registers are split across parallel arrays
     * for kind, int, f64 and sequence values, with sequences reference-counted. execute loads a
     * program, sets up globals and the main task, pushes the first routine's frame and runs the loop.
     * Call frames live in a pooled fixed-size stack. Cooperative tasks are rotated by
     * switchToNextTask, which saves the frames and all 65536 registers into the outgoing task and
     * restores the incoming one. The slow-path helpers report failures by setting frame.ip and calling
     * runtimeError, then returning false.
     */

	/**
	 * Prepares one routine on a separate VM, to be run later on another thread, and turns the
	 * outcome into a Value. The VM, with its copies of the globals and arguments, is made on the
	 * calling thread. Each argument up to the routine's arity is deep-copied so the two VMs share
	 * no sequences, and missing parameters are set to NONE. The result is lastReturnValue, then
	 * register 0, then int 0. An abort yields its exit code; a runtime error prints its message
	 * and, like any other throwable, yields 0. An id out of range also yields 0.
	 */
	private java.util.function.Supplier<Value> prepareRoutine(int rid, List<Value> args) {
		if (rid < 0 || rid >= prog.routines.size()) {
			return () -> Value.fromInt(0);
		}
		Bytecode.RoutineProto target = prog.routines.get(rid);
		VM threadVm = new VM(this, target, true);

		int base = 0;
		int passCount = Math.min(target.arity, args != null ? args.size() : 0);
		for (int i = 0; i < passCount; ++i) {
			Value v = args.get(i);
			threadVm.setReg(base + i, deepCopyValue(v));
		}
		for (int i = passCount; i < target.arity; ++i) {
			threadVm.setReg(base + i, Value.NONE);
		}

		threadVm.frameDepth = 0;
		threadVm.pushFrame(target, 0, base, 0);
		return () -> {
			try {
				if (!threadVm.runLoop()) {
					if (!threadVm.errorMsg.isEmpty()) System.err.println(threadVm.errorMsg);
					return Value.fromInt(0);
				}
				Value ret = threadVm.lastReturnValue;
				if (ret == null || ret.isNone()) {
					ret = threadVm.getReg(0);
				}
				return (ret != null && !ret.isNone()) ? ret : Value.fromInt(0);
			} catch (VmAbortException ab) {
				return Value.fromInt(ab.exitCode);
			} catch (Throwable t) {
				return Value.fromInt(0);
			}
		};
	}

	/**
	 * Copies nested sequences recursively, keeping regexId and copying the cleanupRids list. Atoms
	 * are returned as they are, and null becomes NONE.
	 */
	private static Value deepCopyValue(Value v) {
		if (v != null && v.isSeq()) {
			Sequence src = v.asSeq();
			int len = src.size();
			Sequence dst = new Sequence(len);
			dst.regexId = src.regexId;
			if (src.cleanupRids != null) {
				dst.cleanupRids = new ArrayList<>(src.cleanupRids);
			}
			for (int i = 0; i < len; ++i) {
				dst.setElement(i, deepCopyValue(src.get(i)));
			}
			return Value.fromSeq(dst);
		}
		return (v == null) ? Value.NONE : v;
	}

	public String error() { return errorMsg; }

	// ── Private helpers ───────────────────────────────────────────────────────

	/** Push a new call frame, reusing a pooled slot if available. Returns the slot. */
	private CallFrame pushFrame(Bytecode.RoutineProto routine, int ip, int baseReg, int callerRetReg) {
		// No new object is made once a slot exists, because the fields of the pooled frame are
		// overwritten in place.
		CallFrame cf = frameStack[frameDepth];
		if (cf == null) {
			cf = new CallFrame(routine, ip, baseReg, callerRetReg);
			frameStack[frameDepth] = cf;
		} else {
			cf.routine = routine;
			cf.code = routine.fastCode();
			cf.ip = ip;
			cf.baseReg = baseReg;
			cf.callerRetReg = callerRetReg;
		}
		frameDepth++;
		return cf;
	}

	/**
	 * Int and f64 registers come back as new Values; a sequence register returns the stored Value
	 * itself, with no retain.
	 */
	private Value getReg(int absIdx) {
		Value v;
		switch (regKind[absIdx]) {
			case Value.KIND_INT -> v = Value.fromInt(regInt[absIdx]);
			case Value.KIND_F64 -> v = Value.fromF64(regF64[absIdx]);
			case Value.KIND_SEQ -> v = regSeq[absIdx];
			default -> v = Value.NONE;
		}
		return v;
	}

	/**
	 * The shift keeps only values that survive sign extension from the low 48 bits. For example, 5
	 * stays an int, but 2^47 does not survive the round trip and is stored as the f64
	 * 140737488355328.0.
	 */
	private void setRegInt(int absIdx, long v) {
		if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
		if ((v << 16 >> 16) == v) {
			regKind[absIdx] = Value.KIND_INT;
			regInt[absIdx] = v;
		} else {
			regKind[absIdx] = Value.KIND_F64;
			regF64[absIdx] = v;
		}
	}

	private void setRegF64(int absIdx, double d) {
		if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
		regKind[absIdx] = Value.KIND_F64;
		regF64[absIdx] = d;
	}

	/**
	 * A previous sequence is always released before the register takes another kind, so its
	 * reference count stays balanced.
	 */
	private void setReg(int absIdx, Value newVal) {
		if (newVal == null) {
			if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = Value.KIND_NONE;
			return;
		}
		byte nk = newVal.kind;
		if (nk == Value.KIND_INT) {
			if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = Value.KIND_INT;
			regInt[absIdx] = newVal.intVal;
		} else if (nk == Value.KIND_F64) {
			if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = Value.KIND_F64;
			regF64[absIdx] = newVal.floatVal;
		} else if (nk == Value.KIND_SEQ) {
			// Retaining before releasing the old value keeps a register alive when it is assigned
			// its own sequence Value.
			newVal.retain();
			if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); }
			regKind[absIdx] = Value.KIND_SEQ;
			regSeq[absIdx] = newVal;
		} else {
			if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = Value.KIND_NONE;
		}
	}

	/**
	 * Same retain-then-release order as setReg, and null is stored as NONE.
	 */
	private void setGlobal(int gidx, Value newVal) {
		if (newVal == null) newVal = Value.NONE;
		newVal.retain();
		Value old = globals[gidx];
		if (old != null) old.release();
		globals[gidx] = newVal;
	}

	/** Return a unique (non-shared) Sequence for the given absolute register.
	 *  Performs copy-on-write if the value was shared (refCount > 1). */
	private Sequence ensureUniqueReg(int absIdx) {
		// The caller must already know the register holds a sequence. With refCount 2, the clone
		// is stored through setReg, which retains the clone and releases the shared original,
		// leaving the original at 1.
		Value v = regSeq[absIdx];
		Sequence s = v.seqVal;
		if (s.refCount <= 1) return s;
		Sequence cloned = new Sequence(s);
		setReg(absIdx, Value.fromSeq(cloned)); // updates register kind/val
		return cloned;
	}

	/**
	 * Builds the message from frame.ip - 1, the instruction the slow paths stored before failing,
	 * mapped through the routine's lines list. The line is 0 when ip is out of range, and the
	 * routine name is "<vm>" without a frame. A non-empty crashMsg is placed ahead of msg.
	 */
	private void runtimeError(CallFrame frame, String msg) {
		int line = 0;
		if (frame != null && frame.routine != null) {
			int idx = frame.ip - 1;
			if (idx >= 0 && idx < frame.routine.lines.size()) {
				line = frame.routine.lines.get(idx);
			}
		}
		String rname = (frame != null && frame.routine != null) ? frame.routine.name : "<vm>";
		if (crashMsg != null && !crashMsg.isEmpty()) {
			errorMsg = String.format("[Laufzeitfehler in %s, Zeile %d] %s (%s)", rname, line, crashMsg, msg);
		} else {
			errorMsg = String.format("[Laufzeitfehler in %s, Zeile %d] %s", rname, line, msg);
		}
	}

	/**
	 * Picks the next READY task after the current one in taskIdsOrder, wrapping round and checking
	 * the current task last. For example, with order [0, 3, 5] and current 3, it checks 5, then 0,
	 * then 3. If the current id is missing, the scan starts after position 0. It returns false
	 * when no task is READY.
	 */
	public boolean switchToNextTask() {
		if (taskIdsOrder.isEmpty()) return false;
		int curPos = 0;
		for (int i = 0; i < taskIdsOrder.size(); ++i) {
			if (taskIdsOrder.get(i) == currentTaskId) {
				curPos = i;
				break;
			}
		}

		long nextTid = -1;
		int n = taskIdsOrder.size();
		for (int offset = 1; offset <= n; ++offset) {
			int idx = (curPos + offset) % n;
			long tid = taskIdsOrder.get(idx);
			TaskInfo t = tasks.get(tid);
			if (t != null && t.state == TaskState.READY) {
				nextTid = tid;
				break;
			}
		}

		if (nextTid == -1) return false;
		// Nothing is saved or restored when the only READY task is the one already running.
		if (nextTid == currentTaskId) return true;

		TaskInfo curTask = tasks.get(currentTaskId);
		if (curTask != null && curTask.state != TaskState.TERMINATED) {
			// The previous snapshot is released before the new one is taken, and every saved
			// register is retained so the snapshot holds its own references.
			if (frameDepth > 0) { // save frames and registers of the running task
				curTask.frames.clear();
				for (int i = 0; i < frameDepth; ++i) {
					curTask.frames.add(frameStack[i].copy());
				}
				if (curTask.regs != null) {
					for (int i = 0; i < REGISTER_STACK_SIZE; ++i) {
						if (curTask.regs[i] != null) curTask.regs[i].release();
					}
				}
				curTask.regs = new Value[REGISTER_STACK_SIZE];
				for (int i = 0; i < REGISTER_STACK_SIZE; ++i) {
					Value rv = getReg(i);
					curTask.regs[i] = rv;
					rv.retain();
				}
			}
		}

		currentTaskId = nextTid;
		TaskInfo nextTask = tasks.get(nextTid);

		// A first start clears all 65536 registers, loads arguments into registers 0 up to arity,
		// and pushes the task's routine at base 0. An args value that is not a sequence passes
		// nothing.
		if (!nextTask.started) {
			nextTask.started = true;
			for (int i = 0; i < REGISTER_STACK_SIZE; ++i) {
				setReg(i, Value.NONE); // clears and releases previous stale values in that block
			}
			JavaInterop.setActiveVm(this);
			frameDepth = 0;

			Bytecode.RoutineProto target = prog.routines.get((int) nextTask.routineId);
			if (nextTask.args.isSeq()) {
				Sequence s = nextTask.args.asSeq();
				for (int i = 0; i < s.size() && i < target.arity; ++i) {
					setReg(i, s.get(i));
				}
			}
			pushFrame(target, 0, 0, 0);
		} else {
			JavaInterop.setActiveVm(this);
			frameDepth = 0;
			// A resumed task has its saved frames re-pushed into pooled slots and its registers
			// restored through setReg, which retains each one again.
			for (CallFrame cf : nextTask.frames) {
				pushFrame(cf.routine, cf.ip, cf.baseReg, cf.callerRetReg);
			}
			for (int i = 0; i < REGISTER_STACK_SIZE; ++i) {
				setReg(i, nextTask.regs[i]);
			}
		}
		return true;
	}

	// ── Main execute entry point ──────────────────────────────────────────────

	public boolean execute(Bytecode.Program prog) {
		// Resets the task table so only task 0 exists, READY and already started, and the first id
		// handed out is 1.
		this.prog = prog;
		errorMsg = "";

		fastConstants    = prog.constants.toArray(new Value[0]);
		fastRoutines     = prog.routines.toArray(new Bytecode.RoutineProto[0]);
		int numGlobals   = prog.globals.size();
		fastGlobalTypes  = new VarType[numGlobals];
		for (int i = 0; i < numGlobals; ++i) {
			fastGlobalTypes[i] = prog.globals.get(i).type;
		}

		tasks.clear();
		taskIdsOrder.clear();
		nextTaskId = 1;
		currentTaskId = 0;

		TaskInfo mainTask = new TaskInfo();
		mainTask.id = 0;
		mainTask.state = TaskState.READY;
		mainTask.started = true;
		tasks.put(0L, mainTask);
		taskIdsOrder.add(0L);

		// The globals array only grows. Existing entries are kept and new ones start as NONE, so
		// setGlobal below has something to release.
		if (globals.length < numGlobals) {
			Value[] nextGlobals = new Value[numGlobals];
			Arrays.fill(nextGlobals, Value.NONE);
			System.arraycopy(globals, 0, nextGlobals, 0, globals.length);
			globals = nextGlobals;
		}

		for (int i = 0; i < numGlobals; ++i) {
			setGlobal(i, prog.globals.get(i).initialValue);
		}

		JavaInterop.setActiveVm(this);
		frameDepth = 0;
		Bytecode.RoutineProto mainProto = prog.routines.get(0);
		pushFrame(mainProto, 0, 0, 0);

		try {
			return runLoop();
		} catch (VmAbortException ab) {
			// An abort ends the whole process with the requested exit code.
			System.exit(ab.exitCode);
			return true;
		}
	}

	/**
	 * Prints any error to stderr rather than returning it. An abort is ignored, and a throwable
	 * with no errorMsg is reported by its message.
	 */
	private void resumeExecution() {
		try {
			if (!runLoop() && !errorMsg.isEmpty()) {
				System.err.println(errorMsg);
			}
		} catch (VmAbortException e) {
			// Handled silently
		} catch (Throwable t) {
			if (!errorMsg.isEmpty()) {
				System.err.println(errorMsg);
			} else {
				System.err.println("Worker thread error: " + t.getMessage());
			}
		}
	}

	// ── Slow-path / cross-cutting helpers ─────────────────────────────────────

	private void setRegBool(int absIdx, boolean b) {
		if (regKind[absIdx] == Value.KIND_SEQ) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
		regKind[absIdx] = Value.KIND_INT;
		regInt[absIdx] = b ? 1L : 0L;
	}

	/**
	 * Sequence registers are shared by bumping refCount directly rather than copied, so later
	 * writes through ensureUniqueReg clone them.
	 */
	private void copyReg(int dst, int src) {
		byte sk = regKind[src];
		if (sk == Value.KIND_INT) {
			if (regKind[dst] == Value.KIND_SEQ) { regSeq[dst].release(); regSeq[dst] = null; }
			regKind[dst] = Value.KIND_INT;
			regInt[dst] = regInt[src];
		} else if (sk == Value.KIND_F64) {
			if (regKind[dst] == Value.KIND_SEQ) { regSeq[dst].release(); regSeq[dst] = null; }
			regKind[dst] = Value.KIND_F64;
			regF64[dst] = regF64[src];
		} else if (sk == Value.KIND_SEQ) {
			Value sv = regSeq[src];
			sv.seqVal.refCount++;
			if (regKind[dst] == Value.KIND_SEQ) { regSeq[dst].release(); }
			regKind[dst] = Value.KIND_SEQ;
			regSeq[dst] = sv;
		} else {
			if (regKind[dst] == Value.KIND_SEQ) { regSeq[dst].release(); regSeq[dst] = null; }
			regKind[dst] = Value.KIND_NONE;
		}
	}

	/**
	 * When both operands are int or f64, the operation runs in double arithmetic and arithmetic
	 * results are always f64. For example, 7 and 2 with OP_DIV gives 3.5, and comparisons and logic
	 * store 1 or 0. Any other operand kinds, or an op the numeric switch does not handle, go
	 * through Value.evalBinop.
	 */
	private boolean execBinopSlow(int op, int ra, int rb, int rc, CallFrame frame, int ip) {
		byte kb = regKind[rb], kc = regKind[rc];
		if ((kb == Value.KIND_INT || kb == Value.KIND_F64)
				&& (kc == Value.KIND_INT || kc == Value.KIND_F64)) {

			double da = (kb == Value.KIND_INT) ? regInt[rb] : regF64[rb];
			double db = (kc == Value.KIND_INT) ? regInt[rc] : regF64[rc];

			switch (op) {
				case OP_ADD -> { setRegF64(ra, da + db); return true; }
				case OP_SUB -> { setRegF64(ra, da - db); return true; }
				case OP_MUL -> { setRegF64(ra, da * db); return true; }
				case OP_DIV -> {
					// Only the f64 path checks for a zero divisor here; generic operands get their
					// errors back through errBox.
					if (db == 0.0) {
						frame.ip = ip;
						runtimeError(frame, "Division durch 0 (attempt to divide by 0)");
						return false;
					}
					setRegF64(ra, da / db); return true;
				}
				case OP_EQ -> { setRegBool(ra, da == db); return true; }
				case OP_NEQ -> { setRegBool(ra, da != db); return true; }
				case OP_LT -> { setRegBool(ra, da <  db); return true; }
				case OP_LE -> { setRegBool(ra, da <= db); return true; }
				case OP_GT -> { setRegBool(ra, da >  db); return true; }
				case OP_GE -> { setRegBool(ra, da >= db); return true; }
				case OP_AND -> { setRegBool(ra, da != 0.0 && db != 0.0); return true; }
				case OP_OR -> { setRegBool(ra, da != 0.0 || db != 0.0); return true; }
				case OP_XOR -> { setRegBool(ra, (da != 0.0) ^ (db != 0.0)); return true; }
				default -> {}
			}
		}

		Value.BinOp bop = switch (op) {
			case OP_EQ -> Value.BinOp.Eq;
			case OP_NEQ -> Value.BinOp.Neq;
			case OP_LT -> Value.BinOp.Lt;
			case OP_LE -> Value.BinOp.Le;
			case OP_GT -> Value.BinOp.Gt;
			case OP_GE -> Value.BinOp.Ge;
			case OP_AND -> Value.BinOp.And;
			case OP_OR -> Value.BinOp.Or;
			case OP_XOR -> Value.BinOp.Xor;
			case OP_ADD -> Value.BinOp.Add;
			case OP_SUB -> Value.BinOp.Sub;
			case OP_MUL -> Value.BinOp.Mul;
			case OP_DIV -> Value.BinOp.Div;
			default -> Value.BinOp.Add;
		};
		errBox[0] = null;
		Value res = Value.evalBinop(bop, getReg(rb), getReg(rc), errBox);
		if (errBox[0] != null) {
			frame.ip = ip;
			runtimeError(frame, errBox[0]);
			return false;
		}
		setReg(ra, res);
		return true;
	}

	/**
	 * OP_NEG negates and any other op is a logical not. Only f64 operands take the direct path, and
	 * everything else goes through Value.evalUnary.
	 */
	private boolean execUnarySlow(int op, int ra, int rb, CallFrame frame, int ip) {
		byte kb = regKind[rb];
		if (kb == Value.KIND_F64) {
			if (op == OP_NEG) setRegF64(ra, -regF64[rb]);
			else          setRegBool(ra, regF64[rb] == 0.0);
			return true;
		}
		errBox[0] = null;
		Value res = Value.evalUnary(op == OP_NEG ? Value.UnaryOp.Neg : Value.UnaryOp.Not,
			getReg(rb), errBox);
		if (errBox[0] != null) { frame.ip = ip; runtimeError(frame, errBox[0]); return false; }
		setReg(ra, res);
		return true;
	}

	/**
	 * Bounds are 1-based and inclusive, with the start in idxReg and the end in idxReg + 1. With
	 * length 5, [2..4] copies elements 2, 3 and 4 into a new sequence. [6..5] is an empty slice,
	 * while [0..2] or [3..6] is an error. Elements are added as they are, without deepCopyValue.
	 */
	private boolean execGetSlice(int ra, int rb, int idxReg, CallFrame frame, int ip) {
		if (regKind[rb] != Value.KIND_SEQ) {
			frame.ip = ip;
			runtimeError(frame, "Slicing 's[a..b]' auf ein Atom angewendet");
			return false;
		}
		Value startVal = getReg(idxReg);
		Value endVal   = getReg(idxReg + 1);
		if (!startVal.isAtom() || !endVal.isAtom()) {
			frame.ip = ip;
			runtimeError(frame, "Slice-Grenzen müssen Atome sein");
			return false;
		}
		Sequence s = regSeq[rb].seqVal;
		long from = startVal.toIntCoerce();
		long to   = endVal.toIntCoerce();
		int len = s.len;
		if (from == to + 1 && from >= 1 && from <= len + 1) {
			setReg(ra, Value.emptySeq());
			return true;
		}
		if (from < 1 || to < from || to > len) {
			frame.ip = ip;
			runtimeError(frame, String.format("Slice [%d..%d] außerhalb des Bereichs 1..%d", from, to, len));
			return false;
		}
		int sliceLen = (int)(to - from + 1);
		Sequence out = new Sequence(sliceLen);
		int start0 = (int)(from - 1);
		for (int i = 0; i < sliceLen; ++i) out.add(s.data[start0 + i]);
		setReg(ra, Value.fromSeq(out));
		return true;
	}

	private boolean execSetSlice(int targetReg, int idxReg, int rc, CallFrame frame, int ip) {
		if (regKind[targetReg] != Value.KIND_SEQ) {
			frame.ip = ip;
			runtimeError(frame, "Slice-Zuweisung 's[a..b] = x' auf ein Atom angewendet");
			return false;
		}
		Value startVal = getReg(idxReg);
		Value endVal   = getReg(idxReg + 1);
		Value rhs      = getReg(rc);
		// The copy-on-write happens before the bounds check, so a sequence shared with another
		// register is never changed through this one.
		Sequence s = ensureUniqueReg(targetReg);

		long from = startVal.toIntCoerce();
		long to   = endVal.toIntCoerce();
		int len = s.len;
		// to may equal from - 1, which names an empty range at from.
		if (from < 1 || to < from - 1 || to > len) {
			frame.ip = ip;
			runtimeError(frame, "Slice-Grenzen bei Zuweisung außerhalb des gültigen Bereichs");
			return false;
		}
		int sliceLen = (int)(to - from + 1);
		// An atom is written into every position of the range. For example, [2..3] = 9 on length 4
		// sets 0-based positions 1 and 2. A sequence replaces the range through replaceRange with
		// a 0-based start and an exclusive end of to.
		if (rhs.isAtom()) {
			for (int i = 0; i < sliceLen; ++i) s.set((int)(from - 1) + i, rhs);
		} else if (rhs.isSeq()) {
			s.replaceRange((int)(from - 1), (int)to, rhs.seqVal);
		}
		return true;
	}

	/**
	 * Type code 0 accepts anything but none, and 1 accepts int or f64. Code 2 accepts an int, or
	 * an f64 with no fractional part inside the literal bounds. Every other code requires a
	 * sequence.
	 */
	private boolean execCheckTypeBuiltin(int ra, int typeCode, CallFrame frame, int ip) {
		byte k = regKind[ra];
		boolean okType;
		if      (typeCode == 0) okType = (k != Value.KIND_NONE);
		else if (typeCode == 1) okType = (k == Value.KIND_INT || k == Value.KIND_F64);
		else if (typeCode == 2) {
			if      (k == Value.KIND_INT) okType = true;
			else if (k == Value.KIND_F64) {
				double d = regF64[ra];
				okType = (Math.floor(d) == d && d >= Value.INT48_MIN && d <= Value.INT48_MAX);
			} else okType = false;
		} else okType = (k == Value.KIND_SEQ);
		if (!okType) {
			frame.ip = ip;
			VarType vt = VarType.fromId(typeCode);
			runtimeError(frame, "Typfehler (type_check failure): Variable erwartet '" + vt.typeName() + "'");
			return false;
		}
		return true;
	}

	/**
	 * Stores a deep copy of the return value in lastReturnValue and the value itself in register
	 * 0. For a task other than 0, it also marks the task terminated, drops its snapshot and args,
	 * and returns the result of switching tasks. Task 0 always returns false.
	 */
	private boolean execReturnToEmpty(byte retKind, long retInt, double retF64, Value retSeq) {
		Value retVal = switch (retKind) {
			case Value.KIND_INT -> Value.fromInt(retInt);
			case Value.KIND_F64 -> Value.fromF64(retF64);
			case Value.KIND_SEQ -> retSeq;
			default -> Value.NONE;
		};
		lastReturnValue = deepCopyValue(retVal);
		setReg(0, retVal);

		// Release the reference held by retSeq once it is stored in register 0
		if (retKind == Value.KIND_SEQ && retSeq != null) {
			retSeq.release();
		}

		if (currentTaskId != 0) {
			TaskInfo cur = tasks.get(currentTaskId);
			if (cur != null) {
				cur.state = TaskState.TERMINATED;
				cur.frames.clear();
				if (cur.regs != null) {
					for (int i = 0; i < REGISTER_STACK_SIZE; ++i) {
						if (cur.regs[i] != null) cur.regs[i].release();
					}
					cur.regs = null;
				}
				if (cur.args != null) { cur.args.release(); }
			}
			return switchToNextTask();
		} else {
			return false;
		}
	}

    /*
     * Runs compiled bytecode as a register machine: each 32-bit instruction carries an opcode in its
     * low byte and register or constant operands in its upper bytes, and runLoop fetches, decodes and
     * executes instructions until a halt, a final return or a runtime error. Registers live in
     * parallel arrays indexed by absolute slot, and a kind byte says whether the int, float or
     * sequence array holds each slot's value; every call works in a window that starts at its baseReg.
     * Calls push CallFrame objects onto frameStack and returns pop them. The loop keeps the top
     * frame's base, code and ip in locals, and it writes ip back into the frame before anything that
     * may inspect or switch frames. Sequences are reference counted, so every overwrite of a sequence
     * register first releases the old value.
     */
    // ════════════════════════════════════════════════════════════════════════════════
    // VM – Hauptschleife
    // ════════════════════════════════════════════════════════════════════════════════


	/**
	 * Executes instructions from the top frame until Halt, until execReturnToEmpty declines to go
	 * on after the outermost return, or until an error. It returns true in the first two cases and
	 * false after runtimeError, and it needs at least one frame pushed before it is called. Before
	 * each error the local ip is stored into frame.ip, so the report sees the faulting position.
	 */
	private boolean runLoop() {
		// ── Hot-path lokale Referenzen ────────────────────────────────────
		// Registerarten: 0 = none, 1 = int, 2 = f64, 3 = Sequenz
		byte[]   rKind = regKind;
		// The register arrays and tables are read through locals that are bound once on entry, so
		// an array assigned to one of these fields afterwards would not be seen by the loop.
		long[]   rInt  = regInt;
		double[] rF64  = regF64;
		Value[]  rSeq  = regSeq;

		// ── Konstanten + read-only Tabellen als lokale Referenzen ────────
		Value[]              fastK   = fastConstants;
		Bytecode.RoutineProto[] fastR = fastRoutines;
		VarType[]            fastGT  = fastGlobalTypes;
		Value[]              globs   = globals;
		CallFrame[]          fStack  = frameStack;

		// ── Frame lokal materialisieren ───────────────────────────────────
		CallFrame frame = fStack[frameDepth - 1];
		// base, code and ip mirror the top frame. Every call, builtin and return reloads all three
		// together from the new top frame; if they got out of step, instructions would address the
		// wrong window.
		int       base  = frame.baseReg;
		int[]     code  = frame.code;
		int       ip    = frame.ip;

		while (true) {
			// After the fetch, ip already points at the next instruction, so every jump offset
			// below counts from the instruction that follows the jump.
			final int ins = code[ip++];

			// A is bits 8–15, B is bits 16–23, C is bits 24–31, and Bx is the whole upper 16 bits.
			// Register operands are always added to base, so a routine can address at most 256
			// registers of its own window.
			switch (ins & 0xFF) {

				// ── LoadConst ──────────────────────────────────────────────
				// Extrahiert werden: A (reg) + Bx (konst)
				case OP_LOAD_K: {
					final int dst = base + (ins >>> 8 & 0xFF);
					// Bx is unsigned here, which gives constant indices 0 to 65535.
					final int idx = ins >>> 16 & 0xFFFF;
					setReg(dst, fastK[idx]);
					break;
				}

				// ── LoadSmallInt ───────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (immediate short)
				// C = unbenutzt
				case OP_LOAD_IMM: {
					final int dst = base + (ins >>> 8 & 0xFF);
					// release drops this register's reference to the sequence before the slot is
					// reused. The same release-then-null step comes before every direct write into
					// rKind below.
					if (rKind[dst] == Value.KIND_SEQ) {
                        rSeq[dst].release();
                        rSeq[dst] = null;
                    }
					rKind[dst] = Value.KIND_INT;
					// The cast sign-extends the upper halfword, so 0xFFFF loads −1 and the
					// immediate ranges from −32768 to 32767.
					rInt [dst] = (short)(ins >>> 16);
					break;
				}

				// ── LoadNone ───────────────────────────────────────────────
				// Extrahiert werden: A (dst)
				// B+C = unbenutzt
				case OP_LOAD_NONE: {
					final int dst = base + (ins >>> 8 & 0xFF);
					if (rKind[dst] == Value.KIND_SEQ) {
                        rSeq[dst].release();
                        rSeq[dst] = null;
                    }
					rKind[dst] = Value.KIND_NONE;
					break;
				}

				// ── Move (MOVE) ────────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src)
				// C = unbenutzt
				case OP_MOVE: {
					final int dst = base + (ins >>> 8 & 0xFF);
					final int src = base + (ins >>> 16 & 0xFF);
					copyReg(dst, src);
					break;
				}

				// ── LoadGlobal ─────────────────────────────────────────────
				// Extrahiert werden: A (dst) + Bx (globaler Index)
				// B als = unused
				case OP_GET_GLOBAL: {
					// A global of kind 0 has never been assigned, and reading one is an error
					// rather than a load of none.
					final int      gidx = ins >>> 16 & 0xFFFF;
					final Value v    = globs[gidx];
					if (v.kind == Value.KIND_NONE) {
						frame.ip = ip;
						runtimeError(frame, "Globale Variable '" + prog.globals.get(gidx).name
						                   + "' hat noch keinen Wert");
						return false;
					}
					setReg(base + (ins >>> 8 & 0xFF), v);
					break;
				}

				// ── StoreGlobal ────────────────────────────────────────────
				// Extrahiert werden: A (src) + Bx (globaler Index)
				// B als = unused
				case OP_SET_GLOBAL: {
					final int slotIdx  = ins >>> 16 & 0xFFFF;
					final Value src = getReg(base + (ins >>> 8 & 0xFF));
					final VarType   vt  = fastGT[slotIdx];
					// The value is checked against the slot's declared type before setGlobal, so a
					// failed check leaves the global unchanged.
					if (!src.checkVarType(vt)) {
						frame.ip = ip;
						runtimeError(frame, "Typfehler (type_check failure): Globale Variable '"
						                   + prog.globals.get(slotIdx).name + "' erwartet '" + vt.typeName() + "'");
						return false;
					}
					setGlobal(slotIdx, src);
					break;
				}

				// ── TakeGlobal ─────────────────────────────────────────────
				// Extrahiert werden: A (dst) + Bx (globaler Index)
				// B als = unused
				case OP_TAKE_GLOBAL: {
					final int idx = ins >>> 16 & 0xFFFF;
					final Value  v   = globs[idx];

					int dst = base + (ins >>> 8 & 0xFF);
					if (rKind[dst] == Value.KIND_SEQ) {
                        rSeq[dst].release();
                        rSeq[dst] = null;
                    }

					// The register takes over the global's value without touching refCount, and
					// the slot is then reset to Value.NONE. A sequence reference therefore moves
					// from the global to the register instead of being shared.
					byte vk = v.kind;
                    rKind[dst] = vk;
					if (vk == Value.KIND_INT) {
                        rInt[dst] = v.intVal;
                    } else if (vk == Value.KIND_F64) {
                        rF64[dst] = v.floatVal;
                    } else if (vk == Value.KIND_SEQ) {
                        rSeq[dst] = v;
                    }

					globs[idx] = Value.NONE;
					break;
				}

				// ── CheckType ─────────────────────────────────────────────
				case OP_CHECK_TYPE: {
					final int ra            = base + (ins >>> 8 & 0xFF);
					final int customRoutId  = ins >>> 16 & 0xFFFF;

					// Ids 0 to 3 select the checks handled by execCheckTypeBuiltin; a higher id
					// names user routine customRoutId − 4 in the routine table.
					if (customRoutId < 4) {
						if (!execCheckTypeBuiltin(ra, customRoutId, frame, ip)) {
							return false;
						}
					} else {

						int resolvedRoutIdx = customRoutId - 4;

						if (resolvedRoutIdx > 0 && resolvedRoutIdx < fastR.length) {
							final Bytecode.RoutineProto tr   = fastR[resolvedRoutIdx];
							// The callee window starts two registers past the current frame's
							// registers. The single argument goes into its first register, and the
							// return register is the slot just below it, newBase − 1. Return
							// recognises that slot together with routine.isType and turns the
							// result into a pass-or-fail check instead of storing it.
							final int      newBase = base + frame.routine.maxRegs + 2;

							copyReg(newBase, ra);


							frame.ip = ip;
							frame = pushFrame(tr, 0, newBase, newBase - 1);


							base = newBase;
							code = frame.code;
							ip = 0;
						}
					}
					break;
				}
				
				// ── IAdd_ii ───────────────────────────────────────
						// Extrahiert werden: A (dst) + B (src2) + C (src3)
						case OP_ADD: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							// The fast path runs only when both operands are ints. Any other pair,
							// including floats and sequences, goes to execBinopSlow with this
							// opcode.
							if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
								final long sum = rInt[rb] + rInt[rc];
								// Shifting left 16 bits and arithmetically back keeps the value
								// only if it fits in 48 signed bits, from −2^47 to 2^47 − 1. For
								// example, (2^47 − 1) + 1 = 2^47 comes back as −2^47, so that sum
								// is stored as a float.
								if (((sum << 16) >> 16) == sum) {
									if (rKind[ra] == Value.KIND_SEQ) {
		                                    rSeq[ra].release();
		                                    rSeq[ra] = null;
		                                }
									rKind[ra] = Value.KIND_INT;
									rInt [ra] = sum;
								} else {
									if (rKind[ra] == Value.KIND_SEQ) {
                                        rSeq[ra].release();
                                        rSeq[ra] = null;
                                    }
									rKind[ra] = Value.KIND_F64;
									// A result that does not fit in 48 bits is widened to a double
									// instead of wrapping.
									rF64 [ra] = sum;
								}
							} else {
								if (!execBinopSlow(OP_ADD, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

						// ── ISub_ii ───────────────────────────────────────
						// Extrahiert werden: A (dst) + B (src2) + C (src3)
						case OP_SUB: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
								final long diff = rInt[rb] - rInt[rc];
								// This uses the same 48-bit range test as IAdd, and a difference
								// outside that range is kept as a double.
								if (((diff << 16) >> 16) == diff) {
									if (rKind[ra] == Value.KIND_SEQ) {
		                                    rSeq[ra].release();
		                                    rSeq[ra] = null;
		                                }
									rKind[ra] = Value.KIND_INT;
									rInt [ra] = diff;
								} else {
									if (rKind[ra] == Value.KIND_SEQ) {
                                        rSeq[ra].release();
                                        rSeq[ra] = null;
                                    }
									rKind[ra] = Value.KIND_F64;
									rF64 [ra] = diff;
								}
							} else {
								if (!execBinopSlow(OP_SUB, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

						// ── IMul_ii ───────────────────────────────────────
						// Extrahiert werden: A (dst) + B (src2) + C (src3)
						case OP_MUL: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
								final long a   = rInt[rb];
								final long b   = rInt[rc];
								final long lo  = a * b;

								// When multiplyHigh equals the sign extension of lo, the full
								// 128-bit product fits in a long, and the shift test then limits
								// it to 48 bits. If either test fails, the product is recomputed
								// in doubles from the original operands, so an overflowed lo is
								// never stored.
								if (Math.multiplyHigh(a, b) == (lo >> 63) && ((lo << 16) >> 16) == lo) {
									if (rKind[ra] == Value.KIND_SEQ) {
		                                    rSeq[ra].release();
		                                    rSeq[ra] = null;
		                                }
									rKind[ra] = Value.KIND_INT;
									rInt [ra] = lo;
								} else {
									setRegF64(ra, (double) a * (double) b);
								}
							} else {
								if (!execBinopSlow(OP_MUL, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

						// ── IDiv_ii ───
						// Extrahiert werden: A (dst) + B (src2) + C (src3)
						case OP_DIV: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
								final long a = rInt[rb];
								final long b = rInt[rc];

								// Integer division by zero is reported here as an error; operands
								// that are not both ints go to execBinopSlow instead.
								if (b == 0) {
									frame.ip = ip;
									runtimeError(frame, "Division durch 0 (attempt to divide by 0)");
									return false;
								}

								// Exact quotients stay ints and all others become floats: 6 / 3
								// gives int 2, while 7 / 2 gives 3.5.
								if (a % b == 0) {
                                    setRegInt(ra, a / b);
                                } else {
                                    setRegF64(ra, (double) a / (double) b);
                                }
							} else {
								if (!execBinopSlow(OP_DIV, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

				// ── CONCAT ────────────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_CONCAT: {
					setReg(base + (ins >>> 8 & 0xFF),
							Value.evalConcat(getReg(base + (ins >>> 16 & 0xFF)),
							getReg(base + (ins >>> 24 & 0xFF))));
					break;
				}
				
				// ── IEq_ii ───────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_EQ: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					// The comparisons store a boolean through setRegBool. Only int pairs are
					// compared here, and mixed or float operands are left to execBinopSlow.
					if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
						setRegBool(ra, rInt[rb] == rInt[rc]);
					} else {
						if (!execBinopSlow(OP_EQ, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── INeq_ii ──────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_NEQ: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
						setRegBool(ra, rInt[rb] != rInt[rc]);
					} else {
						if (!execBinopSlow(OP_NEQ, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── ILt_ii ───────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_LT: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
						setRegBool(ra, rInt[rb] < rInt[rc]);
					} else {
						if (!execBinopSlow(OP_LT, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── ILe_ii ───────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_LE: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
						setRegBool(ra, rInt[rb] <= rInt[rc]);
					} else {
						if (!execBinopSlow(OP_LE, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── IGt ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_GT: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
						setRegBool(ra, rInt[rb] > rInt[rc]);
					} else {
						if (!execBinopSlow(OP_GT, ra, rb, rc, frame, ip)) {
							return false;
						}
					}
					break;
				}

				// ── IGe ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_GE: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
						setRegBool(ra, rInt[rb] >= rInt[rc]);
					} else {
						if (!execBinopSlow(OP_GE, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── Log. „and“, „or“, „xor“-Operator ──────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_AND: case OP_OR: case OP_XOR: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);
					// The logical operators have no fast path. The opcode itself is passed on, so
					// execBinopSlow can tell and, or and xor apart.
					if (!execBinopSlow(ins & 0xFF, ra, rb, rc, frame, ip)) {
                        return false;
                    }
					break;
				}

				 // ── INeg_i ───────────────────────────────────────
				 // Extrahiert werden: A (dst) + B (src2)
				 case OP_NEG: {
					        final int ra = base + (ins >>> 8 & 0xFF);
					        final int rb = base + (ins >>> 16 & 0xFF);
					        // Only int operands are negated here; float and sequence operands go
					        // to execUnarySlow.
					        if (rKind[rb] == Value.KIND_INT) {
					            setRegInt(ra, -rInt[rb]);
					        } else {
					            if (!execUnarySlow(OP_NEG, ra, rb, frame, ip)) {
	                            return false;
	                        }
					        }
					        break;
					    }

					// ── INot_i ───────────────────────────────────────
					// Extrahiert werden: A (dst) + B (src2)
					// C = unbenutzt
					case OP_NOT: {
					        final int ra = base + (ins >>> 8 & 0xFF);
					        final int rb = base + (ins >>> 16 & 0xFF);
					        if (rKind[rb] == Value.KIND_INT) {
					            // Logical not of an int is true exactly when the int is zero, so
					            // not 5 gives false and not 0 gives true.
					            setRegBool(ra, rInt[rb] == 0);
					        } else {
					            if (!execUnarySlow(OP_NOT, ra, rb, frame, ip)) {
	                            return false;
	                        }
					        }
					        break;
					    }


				// ── Allgemeiner Gleichheitsvergleich ─────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case OP_EQUAL_OBJ: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);
					boolean eq;
					// Unlike IEq, this never falls back to execBinopSlow: pairs that are not both
					// ints are compared with Value.equal, and the result is always stored as a
					// boolean.
					if (rKind[rb] == Value.KIND_INT && rKind[rc] == Value.KIND_INT) {
                        eq = (rInt[rb] == rInt[rc]);
                    } else {
                        eq = Value.equal(getReg(rb), getReg(rc));
                    }
					setRegBool(ra, eq);
					break;
				}

				// ── MakeSeq (seq) ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (start) + C (len)
				case OP_NEW_SEQ: {
					// Gathers C consecutive registers, starting at B, into a new sequence in
					// order; a C of 0 yields an empty sequence.
					final int start = ins >>> 16 & 0xFF;
					final int len = ins >>> 24 & 0xFF;
					final Sequence seq   = new Sequence(len);
					for (int i = 0; i < len; i++) {
						seq.add(getReg(base + start + i));
                    }
					setReg(base + (ins >>> 8 & 0xFF), Value.fromSeq(seq));
					break;
				}

				// ── Len ($) ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src)
				// C = unbenutzt
				case OP_LEN: {
					final int   ra = base + (ins >>> 8 & 0xFF);
					final int   rb = base + (ins >>> 16 & 0xFF);
					final byte  kb  = rKind[rb];
					// A sequence reports its element count and any number counts as length 1; a
					// none register is an error.
					if (kb == Value.KIND_SEQ) {
						setRegInt(ra, rSeq[rb].seqVal.len);
					} else if (kb == Value.KIND_INT || kb == Value.KIND_F64) {
						setRegInt(ra, 1);
					} else {
						frame.ip = ip;
						runtimeError(frame, "length() / '$' erfordert eine Sequenz oder ein Atom");
						return false;
					}
					break;
				}

				// ── IndexSeq (s[idx]) ─────────────────────────────────────
				// Extrahiert werden: A (dst) + B (s-Reg) + C (idx-Reg)
				case OP_GET_IDX: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);
					// Subscripts are 1-based. A float index is floored first, so 2.7 selects
					// element 2, and an index below 1 or above len is an error.
					if (rKind[rb] != Value.KIND_SEQ) {
						frame.ip = ip;
						runtimeError(frame, "Indizierung 's[i]' auf ein Atom angewendet (Sequenz erwartet)");
						return false;
					}

					final byte ck = rKind[rc];
					final long idx;
					if (ck == Value.KIND_INT) {
                        idx = rInt[rc];
                    } else if (ck == Value.KIND_F64) {
                        idx = (long) Math.floor(rF64[rc]);
                    } else {
						frame.ip = ip;
						runtimeError(frame, "Sequenz-Index muss ein Atom (Zahl) sein");
						return false;
					}

					final Sequence s  = rSeq[rb].seqVal;
					if (idx < 1 || idx > s.len) {
						frame.ip = ip;
						runtimeError(frame, String.format(
								"Index %d außerhalb des gültigen Bereichs 1..%d (subscript out of bounds)",
								idx, s.len));
						return false;
					}

					// The element is unpacked into the register arrays by its kind. A sequence
					// element gains a reference, because the register now shares it with the
					// containing sequence.
					final Value elem = s.data[(int) idx - 1];
                    if (rKind[ra] == Value.KIND_SEQ) {
                        rSeq[ra].release();
                        rSeq[ra] = null;
                    }
                    byte ek = elem.kind;
                    rKind[ra] = ek;
					if (ek == Value.KIND_INT) {
                        rInt[ra] = elem.intVal;
                    } else if (ek == Value.KIND_F64) {
                        rF64[ra] = elem.floatVal;
                    } else if (ek == Value.KIND_SEQ) {
						elem.seqVal.refCount++;
						rSeq[ra] = elem;
					}
					break;
				}

				// ── IndexSetSeq (s[idx] = val) ──────────────────────────
				// Extrahiert werden: A (s-Reg) + B (idx-Reg) + C (val-Reg)
				case OP_SET_IDX: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);
					if (rKind[ra] != Value.KIND_SEQ) {
						frame.ip = ip;
						runtimeError(frame, "Index-Zuweisung 's[i] = x' auf ein Atom angewendet");
						return false;
					}

					final byte bk = rKind[rb];
					final long idx;
					if (bk == Value.KIND_INT) {
                        idx = rInt[rb];
                    } else if (bk == Value.KIND_F64) {
                        idx = (long) Math.floor(rF64[rb]);
                    } else {
						frame.ip = ip;
						runtimeError(frame, "Sequenz-Index muss ein Atom (Zahl) sein");
						return false;
					}

					Sequence s  = rSeq[ra].seqVal;
					// When more than one holder shares the sequence, the write goes into the
					// sequence returned by ensureUniqueReg for this register instead. The bounds
					// check then runs against that returned sequence.
					if (s.refCount > 1) {
                        s = ensureUniqueReg(ra);
                    }
					if (idx < 1 || idx > s.len) {
						frame.ip = ip;
						runtimeError(frame, String.format(
								"Index %d außerhalb des gültigen Bereichs 1..%d bei Zuweisung",
								idx, s.len));
						return false;
					}

					int    pos  = (int) idx - 1;
					Value old  = s.data[pos];
					byte ck  = rKind[rc];
					if (ck == Value.KIND_INT) {
						long val = rInt[rc];
						// Ints 0 and 1 reuse the shared ZERO and ONE values instead of allocating
						// new ones.
						s.data[pos] = (val == 0L) ? Value.ZERO
						                           : (val == 1L) ? Value.ONE
						                           : Value.fromInt(val);
					} else if (ck == Value.KIND_F64) {
						s.data[pos] = Value.fromF64(rF64[rc]);
					} else if (ck == Value.KIND_SEQ) {
						Value rhs = rSeq[rc];
						// The stored sequence gains a reference, because register rc still holds
						// it as well.
						rhs.seqVal.refCount++;
						s.data[pos] = rhs;
					} else {
                        s.data[pos] = Value.NONE;
                    }

					// The old element is released only after the new one has been stored and
					// counted. This way, assigning an element back to its own slot never drops its
					// count to zero in between.
					if (old != null && old.kind == Value.KIND_SEQ) {
                        old.release();
                    }
					break;
				}

				// ── GetSlice ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (s-Reg) + C (rng-Reg)
				case OP_GET_SLICE: {
					// Slicing is left entirely to the helper; a false result means the helper has
					// already reported the error.
					if (!execGetSlice(base + (ins >>> 8 & 0xFF),
								base + (ins >>> 16 & 0xFF),
								base + (ins >>> 24 & 0xFF),
								frame, ip)) {
							return false;
						}
					break;
				}

				// ── SetSlice ──────────────────────────────────────────
				// Extrahiert werden: A (s-Reg) + B (rng-Reg) + C (val-Reg)
				case OP_SET_SLICE: {
					if (!execSetSlice(base + (ins >>> 8 & 0xFF),
								base + (ins >>> 16 & 0xFF),
								base + (ins >>> 24 & 0xFF),
								frame, ip)) {
							return false;
						}
					break;
				}

				// ── Jump ───────────────────────────────────────────────────
				// Extrahiert werden: Bx (signed halfword offset)
				// A als = unused
				case OP_JMP: {
					// Bx is a signed offset from the instruction after the jump: 0xFFFE gives −2
					// and lands on the instruction just before the jump. Backward jumps, loop
					// steps and calls end the run without a message once its thread is
					// interrupted, as watch mode does before a restart.
					if ((short)(ins >>> 16) < 0 && Thread.currentThread().isInterrupted()) return false;
					ip += (short)(ins >>> 16);
					break;
				}

				// ── JumpIfFalse ───────────────────────────────────────────────
				// Extrahiert werden: A (src) + Bx (signed offset)
				// B als = unused
				case OP_JMP_FALSE: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final byte k  = rKind[ra];
					boolean jump;
					// Only atoms can be tested. Zero, whether int or float, counts as false, and a
					// none or sequence condition is an error.
					if (k == Value.KIND_INT) {
						jump = (rInt[ra] == 0L);
					} else if (k == Value.KIND_F64) {
						jump = (rF64[ra] == 0.0);
					} else {
						frame.ip = ip;
						runtimeError(frame,
								"Bedingung in 'if'/'while'/'until' muss ein Atom sein, keine Sequenz!");
						return false;
					}
					if (jump) {
						if ((short)(ins >>> 16) < 0 && Thread.currentThread().isInterrupted()) return false;
                        ip += (short)(ins >>> 16);
                    }
					break;
				}

				// ── JumpIfTrue ──────────────────────────────────────────────
				// Extrahiert werden: A (src) + Bx (signed offset)
				// B als = unused
				case OP_JMP_TRUE: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final byte k  = rKind[ra];
					boolean jump;
					if (k == Value.KIND_INT) {
						jump = (rInt[ra] != 0L);
					} else if (k == Value.KIND_F64) {
						jump = (rF64[ra] != 0.0);
					} else {
						frame.ip = ip;
						runtimeError(frame, "Bedingung muss ein Atom sein");
						return false;
					}
					if (jump) {
                        ip += (short)(ins >>> 16);
                    }
					break;
				}

				// ── JumpIfNotNone ──────────────────────────────────────────
				// Extrahiert werden: A (src) + Bx (signed offset)
				// B as = unused
				case OP_JMP_IF_NOT_NONE: {
					// Any register that is not none takes the jump, including an int 0.
					if (rKind[base + (ins >>> 8 & 0xFF)] != Value.KIND_NONE) {
                        ip += (short)(ins >>> 16);
                    }
					break;
				}

				// ── ForTest ────────────────────────────────────────────────
				// Extrahiert werden: A (base) + Bx (offset)
				// B+C = unbenutzt
				case OP_FOR_PREP: {
					// Registers r, r+1 and r+2 hold the loop counter, the limit and the step. The
					// jump skips the loop when the counter is already past the limit: with step ≥
					// 0 that means cur > to, so cur 5, to 3, step 1 exits at once, and a step of 0
					// counts as ascending.
					final int  r  = base + (ins >>> 8 & 0xFF);
					final byte k0 = rKind[r];
					final byte k1 = rKind[r + 1];
					final byte k2 = rKind[r + 2];
					if (k0 == Value.KIND_INT && k1 == Value.KIND_INT && k2 == Value.KIND_INT) {
						final long cur = rInt[r], to = rInt[r + 1], step = rInt[r + 2];
						if ((step >= 0L ? cur > to : cur < to)) {
                            ip += (short)(ins >>> 16);
                        }
					} else if ((k0 == Value.KIND_INT || k0 == Value.KIND_F64)
							&& (k1 == Value.KIND_INT || k1 == Value.KIND_F64)
							&& (k2 == Value.KIND_INT || k2 == Value.KIND_F64)) {
						// If any of the three values is a float, all three are compared as
						// doubles.
						final double cur = (k0 == Value.KIND_INT) ? rInt[r] : rF64[r];
						final double to     = (k1 == Value.KIND_INT) ? rInt[r + 1] : rF64[r + 1];
						final double step    = (k2 == Value.KIND_INT) ? rInt[r + 2] : rF64[r + 2];
						if (step >= 0.0 && cur > to || step < 0.0 && cur < to) {
                            ip += (short)(ins >>> 16);
                        }
					} else {
						frame.ip = ip;
						runtimeError(frame, "'for'-Schleifengrenzen und Schrittweite müssen Atome sein");
						return false;
					}
					break;
				}

				// ── ForStep ───────────────────────────────────────────────
				// Extrahiert werden: A (base) + Bx (offset)
				// B+C = unbenutzt
				case OP_FOR_LOOP: {
					// Adds the step and jumps back while the new counter is still within the
					// limit. For cur 3, step 2 and to 10, the counter becomes 5 and the jump is
					// taken.
					final int r = base + (ins >>> 8 & 0xFF);
					if (Thread.currentThread().isInterrupted()) return false;
					if (rKind[r] == Value.KIND_INT
							&& rKind[r + 1] == Value.KIND_INT
							&& rKind[r + 2] == Value.KIND_INT) {
						final long nextVal = rInt[r] + rInt[r + 2];
						// A counter that leaves the 48-bit int range is stored as a float, so
						// later iterations use the double branch. The comparison below still uses
						// the exact long sum.
						if (((nextVal << 16) >> 16) == nextVal) { // Fast Path
							rInt[r] = nextVal;
						} else {
							rKind[r] = Value.KIND_F64;
							rF64[r] = nextVal;
						}
						if (rInt[r + 2] >= 0L ? nextVal <= rInt[r + 1] : nextVal >= rInt[r + 1]) {
                            ip += (short)(ins >>> 16);
                        }
					} else {
						double cur = rKind[r]     == Value.KIND_INT ? rInt[r]     : rF64[r];
						double to     = rKind[r + 1] == Value.KIND_INT ? rInt[r + 1] : rF64[r + 1];
						double step    = rKind[r + 2] == Value.KIND_INT ? rInt[r + 2] : rF64[r + 2];
						double nextVal  = cur + step;
						// Once this branch runs, the counter is always a float, even if it started
						// as an int.
						rKind[r] = Value.KIND_F64;
						rF64[r] = nextVal;
						if (step >= 0.0 ? nextVal <= to : nextVal >= to) {
                            ip += (short)(ins >>> 16);
                        }
					}
					break;
				}

				
				// ── Call ─────────────────────────────────────────────────
				// Extrahiert werden: A (dest_a) + Bx (globaler Routinen-Index)
				// C = unbenutzt
				case OP_CALL: {
					// A names the caller register that receives the return value. The arguments
					// sit in the registers right after it, and arity of them are copied into the
					// start of the callee window.
					final int dest = ins >>> 8 & 0xFF;
					final Bytecode.RoutineProto  target = fastR[ins >>> 16 & 0xFFFF];
					int           newBase = base + frame.routine.maxRegs + 2;
					if (Thread.currentThread().isInterrupted()) return false;


					// The callee window must end below register 65536, and at most 2048 frames may
					// be active. Both checks come before any copying, so a refused call changes no
					// registers.
					if (newBase + target.maxRegs >= REGISTER_STACK_SIZE || frameDepth >= MAX_CALL_FRAMES) {
						frame.ip = ip;
						runtimeError(frame, "Stack-Überlauf (zu tiefe Rekursion)");
						return false;
					}

					int argBase = base + dest + 1;
					int arity   = target.arity;
					for (int i = 0; i < arity; i++) {
						copyReg(newBase + i, argBase + i);
					}

					// Frame materialisieren
					frame.ip = ip;
					frame = pushFrame(target, 0, newBase, base + dest);

					// Lokale Loop-Variablen direkt atomar aktualisieren
					base = newBase;
					code = frame.code;
					ip = 0;
					break;
				}

				// ── CallBuiltin ───────────────────────────────────────────
				// Extrahiert werden: A (first_a) + B (Builtin-Id) + C
				case OP_BUILTIN: {
					// ip is stored first, and afterwards all frame locals are reloaded from the
					// top of the stack. The loop therefore continues in whichever frame
					// execBuiltin leaves on top.
					frame.ip = ip;
					if (!execBuiltin(Bytecode.BuiltinId.VALUES[(ins >>> 16 & 0xFF)], base, (ins >>> 8 & 0xFF), (ins >>> 24 & 0xFF), frame)) {
                        return false;
                    }
					frame = fStack[frameDepth - 1];
					base = frame.baseReg;
					code = frame.code;
					ip = frame.ip;
					break;
				}

				// ── Print ─────────────────────────────────────────────────
				// Extrahiert werden: A (src)
				// B+C = unbenutzt
				case OP_PRINT_Q: {
					// Each Print writes the value and a newline and then flushes, so output
					// appears at once.
					getReg(base + (ins >>> 8 & 0xFF)).printPretty(System.out);
					System.out.print('\n');
					System.out.flush();
					break;
				}

				// ── Return ─────────────────────────────────────────────────
				// Extrahiert werden: A (src) + B (has_val flag)
				case OP_RETURN: {
					final boolean hasVal     = (ins >>> 16 & 0xFF) != 0;
					final boolean wasTypeCheck = frame.routine.isType;
					final String  rname     = frame.routine.name;
					final int     retReg    = frame.callerRetReg;
					final int     oldBase   = base;
					final int     endClear  = oldBase + frame.routine.maxRegs;

					// Rückgabewert sichern
					byte rk = Value.KIND_INT;
					long ri = 0L;
					double rf = 0.0;
					Value rs = null;
					if (hasVal) {
						int src = base + (ins >>> 8 & 0xFF);
						rk = rKind[src];
						if (rk == Value.KIND_INT) {
                            ri = rInt[src];
                        } else if (rk == Value.KIND_F64) {
                            rf = rF64[src];
                        } else if (rk == Value.KIND_SEQ) {
							rs = rSeq[src];
							// The extra reference keeps the returned sequence counted while the
							// callee's registers are cleared below.
							rs.seqVal.refCount++;
						}
					}

					// Frame abbauen und Register bereinigen
					frameDepth--;
					for (int i = oldBase; i < endClear; i++) {
						if (rKind[i] == Value.KIND_SEQ) {
							rSeq[i].release();
							rSeq[i] = null;
						}
						rKind[i] = Value.KIND_NONE;
					}

					if (frameDepth == 0) {
						// After the outermost frame returns, execReturnToEmpty decides what
						// happens next. False ends the run successfully; otherwise the loop
						// continues with whatever frame is then on top.
						if (!execReturnToEmpty(rk, ri, rf, rs)) {
                            return true;
                        }

						// Materieller Context-Switch zurück zum Caller
						frame = fStack[frameDepth - 1];
						base = frame.baseReg;
						code = frame.code;
						ip = frame.ip;
						continue;
					}

					// Caller-Frame holen und ins Fast-Loop zurückkehren
					frame = fStack[frameDepth - 1];
					base = frame.baseReg;
					code = frame.code;
					ip = frame.ip;

					// A type routine returning into the slot just below its own base was entered
					// through CheckType. Its result must be a nonzero atom, and any
					// sequence or none fails. The reference taken above is released because
					// nothing stores the value, and a failure is reported against the caller
					// frame.
					if (wasTypeCheck && retReg == oldBase - 1) {
						boolean truth = (rk == Value.KIND_INT)
								? (ri != 0L)
								: (rk == Value.KIND_F64 && rf != 0.0);
						if (rk == Value.KIND_SEQ && rs != null) {
                            rs.release();
                        }
						if (!truth) {
							runtimeError(frame, "Benutzerdefinierte Typprüfung fehlgeschlagen (type_check failure): '"
									+ rname + "'");
							return false;
						}
					} else {
						// The returned value replaces the caller's register, and for a sequence
						// the reference taken above now belongs to that register.
						if (rKind[retReg] == Value.KIND_SEQ) {
							rSeq[retReg].release();
							rSeq[retReg] = null;
						}
						rKind[retReg] = rk;
						if (rk == Value.KIND_INT) {
                            rInt[retReg] = ri;
                        } else if (rk == Value.KIND_F64) {
                            rF64[retReg] = rf;
                        } else if (rk == Value.KIND_SEQ) {
                            rSeq[retReg] = rs;
                        }
					}
					break;
				}

				// ── Halt ───────────────────────────────────────────────────
				case OP_HALT: {
					// Halt ends execution successfully without popping any frames.
					return true;
				}

				// ── Unbekannter Opcode ────────────────────────────────────
				default: break;
			}
		}
	}

    /*
     * Holds call frames that index a shared register file, plus the formatting and math builtins the
     * VM runs on Values. printf/sprintf walks the format as UTF-8 bytes, copying plain text and
     * handing each specifier to Java's String.format or a direct byte write. Arguments come from a
     * sequence in order or from a single atom used once. Hash, floor, math and rand take atoms
     * directly and recurse element by element into sequences. The only shared state here is one random
     * generator used by every rand call.
     */
    /**
    * Register-based virtual machine that executes {@link Bytecode.RoutineProto} bytecode.
    */

    // =========================================================================
    //  printf() and sprintf() — Euphoria format specifiers
    // =========================================================================
    private byte[] formatEuphoriaPrintf(String fmt, Value argsVal,
                                        CallFrame frame, boolean[] ok) {
        // The return value is an empty array both on error and for an empty result, so callers
        // must read ok[0] to tell them apart.
        ok[0] = true;
        ByteArrayOutputStream out = new ByteArrayOutputStream(fmt.length() + 32);
        // Encode the format string to UTF-8-bytes upfront so per-specifier slices go directly to the output stream without
        // re-encoding.
        byte[] fmtBytes = fmt.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // A one-element array lets the lambda below advance the index even though captured locals
        // must be effectively final.
        int[] argIdx = {0};

        // Missing arguments become 0: with args {5,7} and "%d %d %d" the output is "5 7 0"; a
        // non-sequence argument fills only the first specifier.
        Supplier<Value> getNextArg = () -> {
            if (argsVal.isSeq()) {
                Sequence seq = argsVal.asSeq();
                if (argIdx[0] < seq.size()) return seq.get(argIdx[0]++);
                return Value.fromInt(0);
            } else {
                if (argIdx[0] == 0) { argIdx[0]++; return argsVal; }
                return Value.fromInt(0);
            }
        };

        // Walk the pre-encoded byte array once.  Plain text bytes are copied directly; specifier bytes are sliced from
        // the same array.  All format-flag characters (0-9, ., +, -) and conversion chars (d,x,e,f,…)
        // are ASCII so the byte arithmetic is exact.
        for (int i = 0; i < fmtBytes.length; i++) {
            byte b = fmtBytes[i];
            // Non-ASCII text passes through as its original UTF-8 bytes, because only the byte '%'
            // is special.
            if (b != '%') { out.write(b); continue; }

            // '%%' escape — single literal percent
            if (i + 1 < fmtBytes.length && fmtBytes[i + 1] == '%') {
                out.write('%');
                i++;
                continue;
            }

            // Build a sub-format: %[flags][width][.prec]conv
            int specStart = i;
            i++; // skip '%'
            // Only '-', '+', '.' and digits count as flags, width or precision; any other byte
            // ends the scan and is taken as the conversion character.
            while (i < fmtBytes.length && (fmtBytes[i] == '-' || fmtBytes[i] == '+' || fmtBytes[i] == '0'
                   || fmtBytes[i] == '.' || (fmtBytes[i] >= '0' && fmtBytes[i] <= '9'))) i++;
            // A format ending inside a specifier, such as "abc%" or "%5", reaches this branch and
            // stops formatting entirely.
            if (i >= fmtBytes.length) {
                runtimeError(frame, "Unvollständiger Format-Specifier in printf/sprintf");
                ok[0] = false;
                return new byte[0];
            }
            // Masking keeps the byte unsigned before it becomes a char.
            char conv = (char) (fmtBytes[i] & 0xFF);
            // Pure-ASCII slice for Java String.format
            String subFmt = new String(fmtBytes, specStart, i - specStart + 1,
                                       java.nio.charset.StandardCharsets.US_ASCII);

            // Post-process sub-format for Euphoria quirks:
            // .d/.e/.f/.x with zero precision → .0d etc.
            if (subFmt.indexOf('.') >= 0)
                subFmt = subFmt.replaceAll("\\.([a-zA-Z])", ".0$1");

            // Every specifier, including unknown ones and %c, consumes one argument before the
            // conversion is examined.
            Value arg = getNextArg.get();
            switch (conv) {
                case 'd','x','o','X' -> {
                    // The argument is coerced to an integer before formatting, so "%x" with 255
                    // gives "ff".
                    int dot = subFmt.indexOf('.');
                    String s = String.format(Locale.ROOT, dot < 0 ? subFmt : "%" + (subFmt.indexOf('+') >= 0 ? "+" : "") + conv, arg.toIntCoerce());
                    if (dot >= 0) {
                        // Java's formatter takes no precision on integers. As in C it is the least
                        // number of digits, and the width then pads with spaces: "%5.3d" of 7
                        // gives "  007".
                        int sign = s.startsWith("-") || s.startsWith("+") ? 1 : 0;
                        int prec = Integer.parseInt(subFmt.substring(dot + 1, subFmt.length() - 1));
                        s = s.substring(0, sign) + "0".repeat(Math.max(0, prec + sign - s.length())) + s.substring(sign);
                        String width = subFmt.substring(1, dot).replaceFirst("^[-+0]+", "");
                        if (!width.isEmpty()) s = String.format(Locale.ROOT, "%" + (subFmt.indexOf('-') >= 0 ? "-" : "") + width + "s", s);
                    }
                    byte[] ba = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                    out.write(ba, 0, ba.length);
                }
                case 'c' -> {
                    // Only the low byte is written: 321 & 0xFF is 65, which writes 'A'.
                    out.write((int) (arg.toIntCoerce() & 0xFF));
                }
                case 'f','e','g','E','G' -> {
                    String s;
                    // Only the bare "%g" uses Value.formatG; any width, flag or precision goes
                    // through String.format.
                    if ("%g".equals(subFmt)) {
                        // Plain %g uses Value's own %g formatter
                        s = Value.formatG(arg.asF64());
                    } else {
                        s = String.format(Locale.ROOT, subFmt, arg.asF64());
                        // If 'g'/'G' conversion without '#' flag, Java keeps trailing
                        // zeros in the mantissa.
                        // Strip trailing mantissa zeros while preserving the exponent.
                        if ((conv == 'g' || conv == 'G') && !subFmt.contains("#")) {
                            // Trace: "%.3g" of 0.00001 formats as "1.00e-05", giving mantissa
                            // "1.00" and exponent "e-05", and ends as "1e-05".
                            int eIdx = s.indexOf('e');
                            if (eIdx < 0) eIdx = s.indexOf('E');
                            String mantissa = (eIdx >= 0) ? s.substring(0, eIdx) : s;
                            String exp = (eIdx >= 0) ? s.substring(eIdx) : "";
                            // A mantissa with no decimal point, such as "100", keeps its zeros
                            // because they belong to the integer part.
                            if (mantissa.indexOf('.') >= 0) {
                                // Strip trailing zeros after decimal point
                                int end = mantissa.length();
                                while (end > 0 && mantissa.charAt(end - 1) == '0') end--;
                                // If we stopped right after '.', remove the '.' too
                                if (end > 0 && mantissa.charAt(end - 1) == '.') end--;
                                mantissa = mantissa.substring(0, end);
                            }
                            s = mantissa + exp;
                        }
                    }
                    // Numeric formatting output is ASCII-only.
                    byte[] ba = s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
                    out.write(ba, 0, ba.length);
                }
                case 's' -> {
                    byte[] raw = arg.toRawBytes();
                    // Non-flag %s: direct byte write (binary-safe, no charset overhead).
                    if ("%s".equals(subFmt)) { out.write(raw, 0, raw.length); break; }
                    // Flag/width %s: convert bytes→UTF-8-String for char-based String.format.
                    String s = new String(raw, java.nio.charset.StandardCharsets.UTF_8);
                    byte[] ba = String.format(Locale.ROOT, subFmt, s)
                        .getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    out.write(ba, 0, ba.length);
                }
                default -> {
                    // Unknown specifier — pass through the raw characters
                    byte[] raw = subFmt.getBytes(java.nio.charset.StandardCharsets.UTF_8);
                    out.write(raw, 0, raw.length);
                }
            }
        }
        return out.toByteArray();
    }

    // =========================================================================
    //  compute_euphoria_hash(data, algo)
    //  Sequences: algo=-6 → 30-bit, otherwise 32-bit
    // =========================================================================
    private static long computeEuphoriaHash(Value v, double algo) {
        // Integers always use a 30-bit mask, whatever algo is.
        if (v.isInt()) {
            long x = v.asInt();
            // Knuth multiplicative hash
            return (x * 2654435761L) & 0x3FFFFFFFL;
        }
        if (v.isF64()) {
            // The double's raw bit pattern is folded, XORing its high 32 bits into its low 32,
            // before the same multiply and 30-bit mask.
            long x = v.rawBits();
            return ((x ^ (x >>> 32)) * 2654435761L) & 0x3FFFFFFFL;
        }
        if (v.isSeq()) {
            Sequence s = v.asSeq();
            // The seed adds the length, so sequences with different lengths start from different
            // values; an empty sequence returns the seed under the chosen mask.
            long h = 305419896L + s.size();
            for (int i = 0; i < s.size(); i++) {
                h = (h * 33) ^ computeEuphoriaHash(s.get(i), algo);
            }
            // Only algo exactly -6.0 selects the 30-bit mask; the same algo is passed down to
            // nested elements.
            return (algo == -6.0) ? (h & 0x3FFFFFFFL) : (h & 0xFFFFFFFFL);
        }
        // Any other kind of Value hashes to 0.
        return 0;
    }

    // =========================================================================
    //  floor()
    // =========================================================================
    private Value applyFloor(Value v) {
        // Integers are already whole and are returned unchanged.
        if (v.isInt()) return v;
        if (v.isF64()) {
            double fl = Math.floor(v.asF64Raw());
            // Results inside this range come back as integers, so 2.7 gives int 2 and -2.5 gives
            // int -3; results outside it stay doubles.
            if (fl >= Value.INT48_MIN && fl <= Value.INT48_MAX) return Value.fromInt((long) fl);
            return Value.fromF64(fl);
        }
        // Anything that is neither int nor double is treated as a sequence and floored element by
        // element, recursing through nested sequences.
        Sequence s = v.asSeq();
        Sequence out = new Sequence(s.size());
        for (int i = 0; i < s.size(); i++)
            out.setElement(i, applyFloor(s.get(i)));
        return Value.fromSeq(out);
    }

    // =========================================================================
    //  math routines (single-arg)
    // =========================================================================
    private Value applyMath(Bytecode.BuiltinId id, Value v) {
        // Integers are widened to doubles, so sqrt(4) yields the double 2.0; an id not listed
        // returns the atom unchanged.
        if (v.isAtom()) {
            double x = v.asF64();
            return switch (id) {
                case Sqrt  -> Value.fromF64(Math.sqrt(x));
                case Sin   -> Value.fromF64(Math.sin(x));
                case Cos   -> Value.fromF64(Math.cos(x));
                case Tan   -> Value.fromF64(Math.tan(x));
                case Arctan -> Value.fromF64(Math.atan(x));
                case Log   -> Value.fromF64(Math.log(x));
                default   -> v;
            };
        }
        // Sequences map element by element, preserving nesting and length.
        Sequence s = v.asSeq();
        Sequence out = new Sequence(s.size());
        for (int i = 0; i < s.size(); i++)
            out.setElement(i, applyMath(id, s.get(i)));
        return Value.fromSeq(out);
    }

    // =========================================================================
    //  misc math builtins
    // =========================================================================
    /**
     * Euphoria rand(N): returns random integer in [1, N].
     * {@code rng.nextLong()} returns a signed 64-bit value; the unsigned remainder {@code %mod}
     * maps it into [0, mod-1]. The result is always >= 1.
     */
    private Value applyRand(Value v) {
        if (v.isAtom()) {
            // Limits below 1 clamp to 1, so rand(0) and rand(-5) both return 1.
            long mod = Math.max(1L, v.toIntCoerce());
            // The unsigned remainder keeps a negative nextLong from giving a negative result: with
            // mod 6 the remainder is 0..5, and adding 1 gives 1..6.
            long r = Long.remainderUnsigned(rng.nextLong(), mod) + 1;
            return Value.fromInt(r);
        }
        // Each element gets its own independent draw, taken in index order.
        Sequence s = v.asSeq();
        Sequence out = new Sequence(s.size());
        for (int i = 0; i < s.size(); i++)
            out.setElement(i, applyRand(s.get(i)));
        return Value.fromSeq(out);
    }

    /*
     * Executes one built-in call for a register-based interpreter. The caller passes the frame's
     * register base, the destination slot and the argument count, and the arguments sit in consecutive
     * registers just after the destination. Each case reads its arguments through getReg and writes
     * exactly one result into base + dest through setReg, then returns true; on bad input it calls
     * runtimeError and returns false. Built-ins that run bytecode routines (call_func, delete
     * cleanups, callbacks) write no result themselves: they fill the argument registers of a new frame
     * above the current one and push it. Between calls the VM keeps several tables: open file handles
     * and locks, cleanup lists, registered C routines, environment overrides and cooperative tasks.
     */

    // Runs built-in `id`; its arguments start in the register right after the destination register.
    private boolean execBuiltin(Bytecode.BuiltinId id, int base, int dest, int argc, CallFrame frame) {
        // Absolute index of the first argument. Example: base 100 and dest 3 put the result in
        // register 103 and the arguments in 104, 105, and so on.
        int argsIdx = base + dest + 1;

        switch (id) {
            // All six single-argument math built-ins share the arity check and delegate to
            // applyMath, which chooses the function from id.
            case Sqrt: case Sin: case Cos: case Tan: case Arctan: case Log: {
                if (argc != 1) { runtimeError(frame, "Mathematische Funktion erwartet 1 Argument"); return false; }
                setReg(base + dest, applyMath(id, getReg(argsIdx)));
                break;
            }
            case Power: case AndBits: case OrBits: case XorBits: case Remainder: {
                if (argc != 2) { runtimeError(frame, "Funktion erwartet 2 Argumente"); return false; }
                // Only the five ids in the enclosing case can reach this switch, so the default
                // arm can only be Remainder.
                Value.BinOp op = switch (id) {
                    case Power -> Value.BinOp.Power;
                    case AndBits -> Value.BinOp.AndBits;
                    case OrBits -> Value.BinOp.OrBits;
                    case XorBits -> Value.BinOp.XorBits;
                    default -> Value.BinOp.Remainder;
                };
                // evalBinop reports failure through this one-element out parameter instead of
                // throwing; a non-null entry becomes a runtime error and nothing is written to
                // dest.
                String[] err = new String[1];
                Value res = Value.evalBinop(op, getReg(argsIdx), getReg(argsIdx + 1), err);
                if (err[0] != null) { runtimeError(frame, err[0]); return false; }
                setReg(base + dest, res);
                break;
            }
            // The argument is either a plain address, which reads one value, or a sequence
            // {address, count}, which reads count consecutive elements into a new sequence. A
            // sequence with fewer than two elements keeps address 0 and count 1. A negative count
            // is raised to 0, giving an empty result.
            case Peek, Peeks, Peek2s, Peek2u, Peek4s, Peek4u, Peek8s, Peek8u, PeekPointer: {
                Value a0 = getReg(argsIdx);
                boolean isSeqArg = a0.isSeq();
                long addr = 0;
                int count = 1;
                if (isSeqArg) {
                    Sequence s = a0.asSeq();
                    if (s.size() >= 2) {
                        addr = s.get(0).toIntCoerce();
                        count = (int) Math.max(0, s.get(1).toIntCoerce());
                    }
                } else {
                    addr = a0.toIntCoerce();
                }

                // Element width in bytes. The default arm covers Peek8s, Peek8u and PeekPointer.
                int elemSize = switch (id) {
                    case Peek, Peeks -> 1;
                    case Peek2s, Peek2u -> 2;
                    case Peek4s, Peek4u -> 4;
                    default -> 8;
                };

                // The raw address is widened to a segment that covers every element read. The long
                // cast keeps count * elemSize from overflowing int, and at least one element is
                // always covered. Example: Peek4u with {addr, 3} gives a 12-byte segment.
                MemorySegment seg = MemorySegment.ofAddress(addr).reinterpret((long) Math.max(1, count) * elemSize);
                if (!isSeqArg) {
                    setReg(base + dest, readNativeMemory(seg, id, 0));
                } else {
                    Sequence out = new Sequence(count);
                    // readNativeMemory gets the element index, not a byte offset, and derives the
                    // width and signedness from id.
                    for (int i = 0; i < count; i++) {
                        out.setElement(i, readNativeMemory(seg, id, i));
                    }
                    setReg(base + dest, Value.fromSeq(out));
                }
                break;
            }
            // Writes one atom or every element of a sequence, starting at the given address. Each
            // value goes through valToU64 and is stored at the width chosen by id. A value that is
            // neither atom nor sequence writes nothing. The result is always 0.
            case Poke, Poke2, Poke4, Poke8, PokePointer: {
                long addr = getReg(argsIdx).toIntCoerce();
                Value val = getReg(argsIdx + 1);
                int elemSize = switch (id) {
                    case Poke -> 1;
                    case Poke2 -> 2;
                    case Poke4 -> 4;
                    default -> 8;
                };
                // A sequence of n elements needs n * elemSize bytes; example: Poke4 with five
                // elements gives 20 bytes. An atom, or an empty sequence after the max, still
                // covers one element.
                int count = val.isSeq() ? val.asSeq().size() : 1;
                MemorySegment seg = MemorySegment.ofAddress(addr).reinterpret((long) Math.max(1, count) * elemSize);
                if (val.isAtom()) {
                    writeNativeMemory(seg, id, 0, valToU64(val));
                } else if (val.isSeq()) {
                    Sequence s = val.asSeq();
                    for (int i = 0; i < s.size(); i++) {
                        writeNativeMemory(seg, id, i, valToU64(s.get(i)));
                    }
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case Length: {
                Value a0 = getReg(argsIdx);
                // An atom counts as length 1; any other kind of value, or a wrong argument count,
                // is a runtime error.
                if (argc == 1 && (a0.isSeq() || a0.isAtom())) {
                    setReg(base + dest, Value.fromInt(a0.isSeq() ? a0.asSeq().size() : 1));
                } else {
                    runtimeError(frame, "length(s) erwartet genau 1 Sequenz oder Atom"); return false;
                }
                break;
            }
            case Append: {
                Value a0 = getReg(argsIdx);
                if (argc == 2 && a0.isSeq()) {
                    Value elem = getReg(argsIdx + 1);
                    // The element holds an extra reference while registers are reassigned below,
                    // so clearing or overwriting a register cannot drop it. The matching release
                    // comes after the insertion.
                    elem.retain();
                    setReg(base + dest, a0);  // Register residency
                    setReg(argsIdx, Value.NONE);                     // 1x Release via setReg!
                    // At this point the destination is the only argument-side register that refers
                    // to the sequence, and ensureUniqueReg hands back the Sequence stored there
                    // for in-place modification.
                    Sequence s = ensureUniqueReg(base + dest);
                    s.addElement(elem);
                    elem.release();
                } else {
                    runtimeError(frame, "append(seq, x) erwartet eine Sequenz als 1. Argument"); return false;
                }
                break;
            }
            // Same register handoff as append, but the element goes to index 0.
            case Prepend: {
                Value a0 = getReg(argsIdx);
                if (argc == 2 && a0.isSeq()) {
                    Value elem = getReg(argsIdx + 1);
                    elem.retain();
                    setReg(base + dest, a0);  // Register residency
                    setReg(argsIdx, Value.NONE);                     // 1x Release via setReg!
                    Sequence s = ensureUniqueReg(base + dest);
                    s.insertElement(0, elem);
                    elem.release();
                } else {
                    runtimeError(frame, "prepend(seq, x) erwartet eine Sequenz als 1. Argument"); return false;
                }
                break;
            }
            // The count must be an atom and not negative. Every slot gets the same item a0;
            // example: repeat(7, 3) gives {7,7,7}, and a count of 0 gives an empty sequence.
            case Repeat: {
                Value a0 = getReg(argsIdx), a1 = getReg(argsIdx + 1);
                if (argc == 2 && a1.isAtom()) {
                    long count = a1.toIntCoerce();
                    if (count < 0) {
                        runtimeError(frame, "repeat() Anzahl darf nicht negativ sein"); return false;
                    }
                    Sequence seq = new Sequence((int) count, a0);
                    setReg(base + dest, Value.fromSeq(seq));
                } else {
                    runtimeError(frame, "repeat(item, count) erwartet Anzahl als 2. Argument");
                    return false;
                }
                break;
            }
            case Head: {
                Value a0 = getReg(argsIdx);
                if (argc >= 1 && argc <= 2 && a0.isSeq()) {
                    Sequence s = a0.asSeq();
                    // A second argument that is absent or NONE means 1. A negative n is raised to
                    // 0 and a larger n is cut to the size. Example: head({10,20,30}, 5) returns
                    // all three elements.
                    int n = (argc == 2 && !getReg(argsIdx + 1).isNone()) ? (int) Math.max(0, getReg(argsIdx + 1).toIntCoerce()) : 1;
                    n = Math.min(n, s.size());
                    Sequence out = new Sequence(n);
                    for (int i = 0; i < n; i++) out.setElement(i, s.get(i));
                    setReg(base + dest, Value.fromSeq(out));
                } else {
                    runtimeError(frame, "head(seq [, n]) erwartet eine Sequenz"); return false;
                }
                break;
            }
            case Tail: {
                Value a0 = getReg(argsIdx);
                if (argc >= 1 && argc <= 2 && a0.isSeq()) {
                    Sequence s = a0.asSeq();
                    int len = s.size();
                    // When n is omitted it defaults to all but the first element. The last n
                    // elements are copied, starting at index len - n. Example: len 4 gives n 3,
                    // which copies indices 1..3.
                    int n = (argc == 2 && !getReg(argsIdx + 1).isNone()) ? (int) Math.max(0, getReg(argsIdx + 1).toIntCoerce()) : (len > 0 ? len - 1 : 0);
                    n = Math.min(n, len);
                    Sequence out = new Sequence(n);
                    for (int i = 0; i < n; i++) out.setElement(i, s.get(len - n + i));
                    setReg(base + dest, Value.fromSeq(out));
                } else {
                    runtimeError(frame, "tail(seq [, n]) erwartet eine Sequenz"); return false;
                }
                break;
            }
            case Remove: {
                Value a0 = getReg(argsIdx);
                // start and stop are 1-based and inclusive, and stop defaults to start. They
                // become the half-open range [start-1, stop) for removeRange. Example: remove(s,
                // 2, 3) on five elements drops indices 1 and 2. An out-of-range span leaves the
                // sequence unchanged, but it is still moved to dest.
                if (argc >= 2 && argc <= 3 && a0.isSeq()) {
                    long start = getReg(argsIdx + 1).toIntCoerce();
                    long stop = (argc == 3 && !getReg(argsIdx + 2).isNone()) ? getReg(argsIdx + 2).toIntCoerce() : start;
                    setReg(base + dest, a0);
                    setReg(argsIdx, Value.NONE);                     // 1x Release via setReg!
                    Sequence s = ensureUniqueReg(base + dest);
                    if (start >= 1 && stop >= start && stop <= s.size()) s.removeRange((int) (start - 1), (int) stop);
                } else {
                    runtimeError(frame, "remove(seq, start [, stop]) erwartet eine Sequenz"); return false;
                }
                break;
            }
            case Replace: {
                Value a0 = getReg(argsIdx);
                if (argc >= 3 && argc <= 4 && a0.isSeq()) {
                    Value repVal = getReg(argsIdx + 1);
                    // The replacement holds an extra reference across the register moves and the
                    // edit; it is released after the edit.
                    repVal.retain();
                    long start = getReg(argsIdx + 2).toIntCoerce();
                    long stop = (argc == 4 && !getReg(argsIdx + 3).isNone()) ? getReg(argsIdx + 3).toIntCoerce() : start;
                    setReg(base + dest, a0);
                    setReg(argsIdx, Value.NONE);                     // 1x Release via setReg!
                    Sequence s = ensureUniqueReg(base + dest);
                    // stop may be start - 1, which is an empty range, so the replacement is
                    // inserted at start without removing anything. Example: start 2, stop 1 gives
                    // [1,1). A sequence replacement goes to replaceRange. An atom replacement
                    // removes the range and then inserts the atom as a single element at start -
                    // 1.
                    if (start >= 1 && stop >= start - 1 && stop <= s.size()) {
                        if (repVal.isSeq()) {
                            s.replaceRange((int) (start - 1), (int) stop, repVal.asSeq());
                        } else {
                            s.removeRange((int) (start - 1), (int) stop);
                            s.insertElement((int) (start - 1), repVal);
                        }
                    }
                    repVal.release();
                } else {
                    runtimeError(frame, "replace(target, replacement, start [, stop]) erwartet eine Sequenz"); return false;
                }
                break;
            }
            case Insert: {
                Value a0 = getReg(argsIdx);
                // Inserts what as a single element even when it is a sequence, so the length grows
                // by exactly one.
                if (argc == 3 && a0.isSeq()) {
                    Value what = getReg(argsIdx + 1);
                    what.retain();
                    long rawIdx = getReg(argsIdx + 2).toIntCoerce();
                    setReg(base + dest, a0);
                    setReg(argsIdx, Value.NONE);                     // 1x Release via setReg!
                    Sequence s = ensureUniqueReg(base + dest);
                    // The index is clamped to 1..size+1. Zero or a negative index inserts at the
                    // front, and anything past the end appends. Example: index 9 on three elements
                    // becomes 4, which gives position 3.
                    int idx = (int) Math.clamp(rawIdx, 1, s.size() + 1);
                    s.insertElement(idx - 1, what);
                    what.release();
                } else {
                    runtimeError(frame, "insert(seq, what, index) erwartet 3 Argumente"); return false;
                }
                break;
            }
            // Like insert, but a sequence argument has its elements inserted one by one through
            // insertAll; example: splice({1,2}, {7,8}, 2) inserts 7 and 8 at position 1. An atom
            // is inserted as one element.
            case Splice: {
                Value a0 = getReg(argsIdx);
                if (argc == 3 && a0.isSeq()) {
                    Value what = getReg(argsIdx + 1);
                    what.retain();
                    long rawIdx = getReg(argsIdx + 2).toIntCoerce();
                    setReg(base + dest, a0);
                    setReg(argsIdx, Value.NONE);                     // 1x Release via setReg!
                    Sequence s = ensureUniqueReg(base + dest);
                    int idx = (int) Math.clamp(rawIdx, 1, s.size() + 1);
                    if (what.isSeq()) {
                        s.insertAll(idx - 1, what.asSeq());
                    } else {
                        s.insertElement(idx - 1, what);
                    }
                    what.release();
                } else {
                    runtimeError(frame, "splice(seq, what, index) erwartet 3 Argumente"); return false;
                }
                break;
            }
            case Compare: {
                if (argc != 2) { runtimeError(frame, "compare(a, b) erwartet 2 Argumente"); return false; }
                // Value.compare gives the ordering, and its int result is boxed as is.
                setReg(base + dest, Value.fromInt(Value.compare(getReg(argsIdx), getReg(argsIdx + 1))));
                break;
            }
            case Equal: {
                if (argc != 2) { runtimeError(frame, "equal(a, b) erwartet 2 Argumente"); return false; }
                // The boolean from Value.equal becomes 1 or 0.
                setReg(base + dest, Value.fromInt(Value.equal(getReg(argsIdx), getReg(argsIdx + 1)) ? 1 : 0));
                break;
            }
            case Find: {
                // Returns the 1-based position of the first element equal to needle, or 0 when
                // there is none. The optional start is raised to at least 1, and a start past the
                // end gives 0 without a search.
                Value needle = getReg(argsIdx), hayVal = getReg(argsIdx + 1);
                if (argc >= 2 && argc <= 3 && hayVal.isSeq()) {
                    Sequence hay = hayVal.asSeq();
                    int start = (argc == 3 && !getReg(argsIdx + 2).isNone()) ? (int) Math.max(1, getReg(argsIdx + 2).toIntCoerce()) : 1;
                    long found = 0;
                    for (int i = start; i <= hay.size(); i++) {
                        if (Value.equal(needle, hay.get(i - 1))) { found = i; break; }
                    }
                    setReg(base + dest, Value.fromInt(found));
                } else {
                    runtimeError(frame, "find(needle, haystack [, start]) erwartet eine Sequenz als 2. Argument"); return false;
                }
                break;
            }
            case Match: {
                Value needleVal = getReg(argsIdx), hayVal = getReg(argsIdx + 1);
                // Both arguments must be sequences. An empty needle, or a needle longer than the
                // haystack, returns 0 at once. limit is the last 1-based start where the needle
                // still fits; example: haystack 5 and needle 2 give limit 4. Each candidate is
                // compared element by element with Value.equal.
                if (argc >= 2 && argc <= 3 && needleVal.isSeq() && hayVal.isSeq()) {
                    Sequence needle = needleVal.asSeq(), hay = hayVal.asSeq();
                    if (needle.size() == 0 || needle.size() > hay.size()) {
                        setReg(base + dest, Value.fromInt(0));
                    } else {
                        int start = (argc == 3 && !getReg(argsIdx + 2).isNone()) ? (int) Math.max(1, getReg(argsIdx + 2).toIntCoerce()) : 1;
                        long found = 0;
                        int limit = hay.size() - needle.size() + 1;
                        for (int i = start; i <= limit; i++) {
                            boolean ok = true;
                            for (int j = 0; j < needle.size(); j++) {
                                if (!Value.equal(needle.get(j), hay.get(i - 1 + j))) { ok = false; break; }
                            }
                            if (ok) { found = i; break; }
                        }
                        setReg(base + dest, Value.fromInt(found));
                    }
                } else {
                    runtimeError(frame, "match(needle, haystack [, start]) erwartet zwei Sequenzen"); return false;
                }
                break;
            }
            case Hash: {
                if (argc != 2) { runtimeError(frame, "hash(source, algo) erwartet 2 Argumente"); return false; }
                // The second argument is read as a double with asF64 and passed to
                // computeEuphoriaHash together with the source value.
                long h = computeEuphoriaHash(getReg(argsIdx), getReg(argsIdx + 1).asF64());
                setReg(base + dest, Value.fromInt(h));
                break;
            }
            // These type tests do no arity check; each answers 1 or 0 for the value in the first
            // argument register.
            case Atom: setReg(base + dest, Value.fromInt(getReg(argsIdx).isAtom() ? 1 : 0)); break;
            case Integer: setReg(base + dest, Value.fromInt(getReg(argsIdx).isEuphoriaInteger() ? 1 : 0)); break;
            case Sequence: setReg(base + dest, Value.fromInt(getReg(argsIdx).isSeq() ? 1 : 0)); break;
            // Classifies the value: 0 for NONE, 1 for an integer, 2 for any other atom, and 3 for
            // anything else.
            case Object: {
                Value a0 = getReg(argsIdx);
                if (a0.isNone()) setReg(base + dest, Value.fromInt(0));
                else if (a0.isEuphoriaInteger()) setReg(base + dest, Value.fromInt(1));
                else if (a0.isAtom()) setReg(base + dest, Value.fromInt(2));
                else setReg(base + dest, Value.fromInt(3));
                break;
            }
            case Floor: {
                if (argc != 1) { runtimeError(frame, "floor(x) erwartet 1 Argument"); return false; }
                // applyFloor decides how atoms and sequences are floored.
                setReg(base + dest, applyFloor(getReg(argsIdx)));
                break;
            }
            case NotBits: {
                if (argc != 1) { runtimeError(frame, "not_bits(a) erwartet 1 Argument"); return false; }
                String[] err = new String[1];
                // Same out-parameter error convention as the binary operators: evalUnary reports
                // failure by filling err[0].
                Value res = Value.evalUnary(Value.UnaryOp.NotBits, getReg(argsIdx), err);
                if (err[0] != null) { runtimeError(frame, err[0]); return false; }
                setReg(base + dest, res);
                break;
            }
            case Rand: {
                if (argc != 1) { runtimeError(frame, "rand(max) erwartet 1 Argument"); return false; }
                // applyRand works out the random result from the max argument.
                setReg(base + dest, applyRand(getReg(argsIdx)));
                break;
            }
            case Puts: {
                if (argc != 2) { runtimeError(frame, "puts(fn, text) erwartet 2 Argumente"); return false; }
                // writeCharsToHandle returns false for a handle it cannot write to, and that
                // becomes a runtime error.
                long handle = getReg(argsIdx).toIntCoerce();
                if (!writeCharsToHandle(handle, getReg(argsIdx + 1))) {
                    runtimeError(frame, "Ungültiges Datei-Handle in puts()"); return false;
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case Print: {
                if (argc != 2) { runtimeError(frame, "print(fn, x) erwartet 2 Argumente"); return false; }
                // Same handle check as puts, but the value is written through writePrettyToHandle.
                long handle = getReg(argsIdx).toIntCoerce();
                if (!writePrettyToHandle(handle, getReg(argsIdx + 1))) {
                    runtimeError(frame, "Ungültiges Datei-Handle in print()"); return false;
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case Printf: {
                // The argument list is optional and defaults to an empty sequence.
                // formatEuphoriaPrintf gets the frame and reports success through ok[0]; when that
                // is false the builtin returns false without adding a message of its own. The
                // formatted bytes are written raw.
                if (argc >= 2 && argc <= 3) {
                    long handle = getReg(argsIdx).toIntCoerce();
                    String fmt = getReg(argsIdx + 1).toUtf8String();
                    Value fmtArgs = argc == 3 ? getReg(argsIdx + 2) : Value.emptySeq();
                    boolean[] ok = new boolean[1];
                    byte[] formatted = formatEuphoriaPrintf(fmt, fmtArgs, frame, ok);
                    if (!ok[0]) return false;
                    if (!writeRawBytesToHandle(handle, formatted)) {
                        runtimeError(frame, "Ungültiges Datei-Handle in printf()"); return false;
                    }
                    setReg(base + dest, Value.fromInt(0));
                } else { runtimeError(frame, "printf(fn, fmt, args) erwartet 2 oder 3 Argumente"); return false; }
                break;
            }
            case Sprintf: {
                // Formats like printf, but the bytes become the result as a raw-byte sequence
                // instead of being written to a handle.
                if (argc != 2) { runtimeError(frame, "sprintf(fmt, args) erwartet 2 Argumente"); return false; }
                String fmt = getReg(argsIdx).toUtf8String();
                boolean[] ok = new boolean[1];
                byte[] formatted = formatEuphoriaPrintf(fmt, getReg(argsIdx + 1), frame, ok);
                if (!ok[0]) return false;
                setReg(base + dest, Value.fromRawBytes(formatted));
                break;
            }
            case Open: {
                // Maps the mode string to a RandomAccessFile mode. The checks run in order: r
                // without + needs an existing non-directory file and opens it read-only ("r").
                // w truncates and a seeks to the end. u or any + needs an existing file.
                // Any other mode opens read-only. Example: "r+" skips the first arm, reaches the +
                // arm and gives -1 for a missing file.
                if (argc >= 2 && argc <= 3) {
                    String path = getReg(argsIdx).toUtf8String();
                    String mode = getReg(argsIdx + 1).toUtf8String();
                    try {
                        File file = resolvePath(path).toFile();
                        String rafMode;
                        boolean truncate = false, append = false;
                        if (mode.startsWith("r") && !mode.contains("+")) {
                            // Returning true here reports the -1 result without going on to open
                            // the file.
                            if (!file.exists() || file.isDirectory()) { setReg(base + dest, Value.fromInt(-1)); return true; }
                            rafMode = "r";
                        } else if (mode.startsWith("w")) { rafMode = "rw"; truncate = true; }
                        else if (mode.startsWith("a")) { rafMode = "rw"; append = true; }
                        else if (mode.startsWith("u") || mode.contains("+")) {
                            if (!file.exists()) { setReg(base + dest, Value.fromInt(-1)); return true; }
                            rafMode = "rw";
                        } else rafMode = "r";
                        RandomAccessFile raf = new RandomAccessFile(file, rafMode);
                        try {
                            if (truncate) raf.setLength(0);
                            else if (append) raf.seek(raf.length());
                        } catch (java.io.IOException e) { raf.close(); throw e; }
                        // Handles come from the shared atomic counter, so each successful open
                        // gets a fresh handle. Any IOException, including one from truncate or
                        // seek, gives -1 instead of a runtime error.
                        long h = nextFileHandle.getAndIncrement();
                        openFiles.put(h, raf);
                        setReg(base + dest, Value.fromInt(h));
                    } catch (java.io.IOException e) { setReg(base + dest, Value.fromInt(-1)); }
                } else { runtimeError(frame, "open(path, mode [, cleanup]) erwartet 2 oder 3 Argumente"); return false; }
                break;
            }
            case Close: {
                // The lock on the handle, if any, is released before the file is closed. Errors
                // from either step are ignored, and an unknown handle still returns 0.
                if (argc != 1) { runtimeError(frame, "close(fn) erwartet 1 Argument"); return false; }
                long h = getReg(argsIdx).toIntCoerce();
                java.nio.channels.FileLock fl = fileLocks.remove(h);
                if (fl != null) { try { fl.release(); } catch (java.io.IOException ignored) {} }
                RandomAccessFile raf = openFiles.remove(h);
                if (raf != null) { try { raf.close(); } catch (java.io.IOException ignored) {} }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case Getc: {
                // Handle 0 reads from standard input. The result is a byte from 0 to 255, or -1 at
                // end of input, for an unknown handle, or on an IOException.
                if (argc != 1) { runtimeError(frame, "getc(fn) erwartet 1 Argument"); return false; }
                long h = getReg(argsIdx).toIntCoerce();
                try {
                    if (h == 0) {
                        int c = System.in.read();
                        setReg(base + dest, Value.fromInt(c < 0 ? -1 : c));
                    } else {
                        RandomAccessFile raf = openFiles.get(h);
                        if (raf == null) setReg(base + dest, Value.fromInt(-1));
                        else { int c = raf.read(); setReg(base + dest, Value.fromInt(c < 0 ? -1 : c)); }
                    }
                } catch (java.io.IOException e) { setReg(base + dest, Value.fromInt(-1)); }
                break;
            }
            case Gets: {
                // Reads bytes up to and including the first newline (10). The result is -1 only
                // when nothing was read before end of input. A final line without a newline gets
                // one appended, so "abc" at end of file becomes "abc\n". An unknown handle or an
                // IOException also gives -1.
                if (argc != 1) { runtimeError(frame, "gets(fn) erwartet 1 Argument"); return false; }
                long h = getReg(argsIdx).toIntCoerce();
                try {
                    ByteArrayOutputStream line = new ByteArrayOutputStream(64);
                    int c = -1;
                    if (h == 0) {
                        while ((c = System.in.read()) != -1) { line.write(c); if (c == 10) break; }
                    } else {
                        RandomAccessFile raf = openFiles.get(h);
                        if (raf == null) { setReg(base + dest, Value.fromInt(-1)); return true; }
                        while ((c = raf.read()) != -1) { line.write(c); if (c == 10) break; }
                    }
                    
                    // c == -1 tells end of input apart from a read that stopped on a newline,
                    // since a read that stopped on a newline always has at least one byte.
                    if (line.size() == 0 && c == -1) {
                        setReg(base + dest, Value.fromInt(-1));
                    } else {
                        byte[] bytes = line.toByteArray();
                        if (bytes.length > 0 && bytes[bytes.length - 1] != 10) {
                            byte[] withNl = new byte[bytes.length + 1];
                            System.arraycopy(bytes, 0, withNl, 0, bytes.length);
                            withNl[bytes.length] = 10;
                            bytes = withNl;
                        }
                        setReg(base + dest, Value.fromRawBytes(bytes));
                    }
                } catch (java.io.IOException e) { setReg(base + dest, Value.fromInt(-1)); }
                break;
            }
            // No keyboard polling here; get_key always answers -1.
            case GetKey: setReg(base + dest, Value.fromInt(-1)); break;
            case Position: {
                if (argc == 2) {
                    // Emits the ANSI cursor-position sequence with row then column. With any
                    // argument count other than 2 nothing is printed, but 0 is still returned.
                    System.out.printf("\033[%d;%dH", getReg(argsIdx).toIntCoerce(), getReg(argsIdx + 1).toIntCoerce());
                    System.out.flush();
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case ClearScreen: {
                // ANSI erase-display followed by cursor-home; the flush makes it show before any
                // later output.
                System.out.print("\033[2J\033[H");
                System.out.flush();
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case Time: {
                // nanoTime is monotonic, so the difference from startTimeNanos is elapsed time
                // since the VM was created, converted to seconds. Example: 3.14159 s is floored to
                // 3.14.
                double elapsed = (System.nanoTime() - startTimeNanos) / 1_000_000_000.0;
                // time(): Sekunden seit Programmstart, auf 0.01s abgerundet.
                elapsed = Math.floor(elapsed * 100.0) / 100.0;
                setReg(base + dest, Value.fromF64(elapsed));
                break;
            }
            case Date: {
                // Eight fields in local time: year minus 1900, month 1..12, day of month, hour,
                // minute, second, weekday, and day of year.
                ZonedDateTime now = ZonedDateTime.now();
                Sequence seq = new Sequence(8);
                seq.setElement(0, Value.fromInt(now.getYear() - 1900));
                seq.setElement(1, Value.fromInt(now.getMonthValue()));
                seq.setElement(2, Value.fromInt(now.getDayOfMonth()));
                seq.setElement(3, Value.fromInt(now.getHour()));
                seq.setElement(4, Value.fromInt(now.getMinute()));
                seq.setElement(5, Value.fromInt(now.getSecond()));
                int dow = now.getDayOfWeek().getValue();
                // java.time numbers Monday as 1 through Sunday as 7. The remap gives Sunday (7 %
                // 7) + 1 = 1, Monday 2 and Saturday 7.
                dow = (dow % 7) + 1;
                seq.setElement(6, Value.fromInt(dow));
                seq.setElement(7, Value.fromInt(now.getDayOfYear()));
                setReg(base + dest, Value.fromSeq(seq));
                break;
            }
            case Getenv: {
                String varName = getReg(argsIdx).toUtf8String();
                String val;
                if (envUnset.contains(varName)) {
                    val = null;
                } else if (envOverrides.containsKey(varName)) {
                    val = envOverrides.get(varName);
                } else {
                    val = System.getenv(varName);
                }
                // A missing or unset variable gives the atom -1, not an empty sequence.
                if (val == null) setReg(base + dest, Value.fromInt(-1));
                else setReg(base + dest, Value.fromString(val));
                break;
            }
            case Platform: {
                // Chooses the code from the lowercased os.name property: 2 when it contains "win",
                // 5 for "mac" or "darwin", and 3 otherwise. A missing property falls back to the
                // empty string and so to 3.
                String osName = System.getProperty("os.name", "").toLowerCase();
                int plat;
                if (osName.contains("win")) {
                    plat = 2;
                } else if (osName.contains("mac") || osName.contains("darwin")) {
                    plat = 5;
                } else {
                    plat = 3;
                }
                setReg(base + dest, Value.fromInt(plat));
                break;
            }
            case CommandLine: {
                Sequence seq = new Sequence();
                // With no recorded arguments the result is always two entries, both the string
                // "eui". Otherwise each argument becomes one string element, in order.
                if (prog.cliArgs.isEmpty()) {
                    seq.addElement(Value.fromString("eui"));
                    seq.addElement(Value.fromString("eui"));
                } else {
                    for (String s : prog.cliArgs) seq.addElement(Value.fromString(s));
                }
                setReg(base + dest, Value.fromSeq(seq));
                break;
            }
            case System: {
                // system discards the command's status and always returns 0, while system_exec
                // below returns the status from runShellCommand.
                String cmd = getReg(argsIdx).toUtf8String();
                runShellCommand(cmd);
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case SystemExec: {
                String cmd = getReg(argsIdx).toUtf8String();
                int rc = runShellCommand(cmd);
                setReg(base + dest, Value.fromInt(rc));
                break;
            }
            case Abort: {
                // Defaults to exit code 0 when no argument is given. Throwing leaves the
                // interpreter at once, so nothing is written to dest.
                int code = argc >= 1 ? (int) getReg(argsIdx).toIntCoerce() : 0;
                throw new VmAbortException(code);
            }
            // These built-ins have fixed answers: empty sequences for the option and include
            // lists, and 0 for warning, trace and profile.
            case OptionSwitches: setReg(base + dest, Value.emptySeq()); break;
            case IncludePaths: setReg(base + dest, Value.emptySeq()); break;
            case Warning: case Trace: case Profile: setReg(base + dest, Value.fromInt(0)); break;
            case RoutineId: {
                Value a0 = getReg(argsIdx);
                if (argc == 1 && a0.isSeq()) {
                    // A name of the form ns:name is split at the first colon, and without a colon
                    // any namespace matches. The search starts at routine index 1, so slot 0 is
                    // never returned. The first match wins, and -1 means not found. Example:
                    // "m:foo" matches only a routine named foo in namespace m.
                    String rname = a0.toUtf8String();
                    int colon = rname.indexOf(':');
                    String nsPart = colon >= 0 ? rname.substring(0, colon) : "";
                    String fnPart = colon >= 0 ? rname.substring(colon + 1) : rname;
                    long foundId = -1;
                    for (int i = 1; i < prog.routines.size(); i++) {
                        Bytecode.RoutineProto rp = prog.routines.get(i);
                        if (rp.name.equals(fnPart) && (nsPart.isEmpty() || rp.ns.equals(nsPart))) {
                            foundId = i;
                            break;
                        }
                    }
                    setReg(base + dest, Value.fromInt(foundId));
                } else {
                    runtimeError(frame, "routine_id(name) erwartet einen String (Sequenz)"); return false;
                }
                break;
            }
            case CallFunc: case CallProc: {
                Value a0 = getReg(argsIdx);
                if (argc >= 1 && argc <= 2 && a0.isAtom()) {
                    // The id must be an atom. The optional arguments must form a sequence, and
                    // omitted or NONE means empty. The count must lie between the target's
                    // minArity and arity. Slots for optional parameters that were not supplied are
                    // filled with NONE.
                    Value argSeqVal = (argc == 2 && !getReg(argsIdx + 1).isNone()) ? getReg(argsIdx + 1) : Value.emptySeq();
                    if (!argSeqVal.isSeq()) { runtimeError(frame, "call_func/call_proc erwartet eine Sequenz als 2. Argument"); return false; }
                    long rid = a0.toIntCoerce();
                    if (rid < 1 || rid >= prog.routines.size()) { runtimeError(frame, "Ungültige Routine-ID in call_func/call_proc: " + rid); return false; }
                    Bytecode.RoutineProto target = prog.routines.get((int) rid);
                    Sequence argSeq = argSeqVal.asSeq();
                    int provided = argSeq.size();
                    if (provided < target.minArity || provided > target.arity) { runtimeError(frame, "Falsche Argumentanzahl bei dynamischem Aufruf von '" + target.name + "'"); return false; }
                    
                    // The callee's registers start two slots past the caller's window, and the
                    // combined top must stay below 65536. Example: baseReg 0 with maxRegs 10 gives
                    // newBase 12, so a target with 20 registers reaches 32.
                    int newBase = frame.baseReg + frame.routine.maxRegs + 2;
                    if (newBase + target.maxRegs >= REGISTER_STACK_SIZE) { runtimeError(frame, "Register-Stack-Überlauf in call_func/call_proc"); return false; }
                    for (int i = 0; i < target.arity; i++) {
                        Value aval = (i < provided) ? argSeq.get(i) : Value.NONE;
                        setReg(newBase + i, aval);
                    }
                    // Nothing is written to dest here. The absolute destination goes to the new
                    // frame as its callerRetReg, and returning true lets the pushed frame run
                    // next.
                    int retReg = frame.baseReg + dest;
                    pushFrame(target, 0, newBase, retReg);
                    return true;
                } else {
                    runtimeError(frame, "call_func/call_proc(id [, args_seq]) erwartet eine Routine-ID"); return false;
                }
            }
            case DeleteRoutine: {
                // Attaches a cleanup routine id to the first argument and returns that argument
                // unchanged. For a sequence the id is stored on the Sequence object itself. For an
                // atom it goes into atomCleanups under the atom's integer value, so equal atoms
                // share one list. Other values get no registration.
                Value a0 = getReg(argsIdx), a1 = getReg(argsIdx + 1);
                if (argc == 2 && a1.isAtom()) {
                    int rid = (int) a1.toIntCoerce();
                    if (a0.isSeq()) {
                        Sequence s = a0.asSeq();
                        if (s.cleanupRids == null) s.cleanupRids = new java.util.ArrayList<>(2);
                        s.cleanupRids.add(rid);
                        setReg(base + dest, a0);
                    } else if (a0.isAtom()) {
                        atomCleanups.computeIfAbsent(a0.toIntCoerce(), k -> java.util.Collections.synchronizedList(new java.util.ArrayList<>())).add(rid);
                        setReg(base + dest, a0);
                    } else {
                        setReg(base + dest, a0);
                    }
                } else {
                    runtimeError(frame, "delete_routine(x, rid) erwartet 2 Argumente"); return false;
                }
                break;
            }
            case Delete: {
                if (argc != 1) { runtimeError(frame, "delete(x) erwartet 1 Argument"); return false; }
                Value a0 = getReg(argsIdx);
                // Takes the most recently registered cleanup id, so calling delete twice runs the
                // one before it next. The id stays -1 when nothing is registered.
                int rid = -1;
                if (a0.isSeq()) {
                    java.util.List<Integer> rids = a0.asSeq().cleanupRids;
                    if (rids != null && !rids.isEmpty()) rid = rids.remove(rids.size() - 1);
                } else if (a0.isAtom()) {
                    java.util.List<Integer> rids = atomCleanups.get(a0.toIntCoerce());
                    if (rids != null && !rids.isEmpty()) rid = rids.remove(rids.size() - 1);
                }
                // The deleted value holds an extra reference while dest is overwritten and the
                // value is copied into the cleanup frame. The reference is released at the end.
                a0.retain();
                setReg(base + dest, Value.fromInt(0));
                // Only an id inside the routine table starts cleanup. The value becomes the
                // routine's first argument, the other parameters are set to NONE, and dest is
                // given as the return register. The pushed frame runs after this builtin returns.
                if (rid >= 1 && rid < prog.routines.size()) {
                    Bytecode.RoutineProto target = prog.routines.get(rid);
                    int newBase = frame.baseReg + frame.routine.maxRegs + 2;
                    setReg(newBase, a0);
                    for (int i = 1; i < target.arity; i++) setReg(newBase + i, Value.NONE);
                    int retReg = frame.baseReg + dest;
                    pushFrame(target, 0, newBase, retReg);
                }
                a0.release();
                break;
            }
            case MachineFunc, MachineProc: {
                // Reads the machine function id. The argument value defaults to an empty sequence
                // when absent or NONE. execMachine gets the absolute destination register and may
                // replace res[0], whose default 0 becomes the result when it succeeds.
                long fid = getReg(argsIdx).toIntCoerce();
                Value argV = (argc >= 2 && !getReg(argsIdx + 1).isNone()) ? getReg(argsIdx + 1) : Value.emptySeq();
                Value[] res = new Value[] { Value.fromInt(0) };
                if (!execMachine(fid, argV, res, frame, base + dest)) return false;
                setReg(base + dest, res[0]);
                break;
            }
            case Sizeof: {
                // Uses the low 32 bits of the type code. The listed codes give sizes of 1, 2 or 4
                // bytes, and every other code gives 8.
                long tc = getReg(argsIdx).toIntCoerce() & 0xFFFFFFFFL;
                long sz = 8;
                if (tc == 0x01000001L || tc == 0x02000001L || tc == 0x00000001L) sz = 1;
                else if (tc == 0x01000002L || tc == 0x02000002L || tc == 0x00000002L) sz = 2;
                else if (tc == 0x01000004L || tc == 0x02000004L || tc == 0x03000004L || tc == 0x00000004L) sz = 4;
                setReg(base + dest, Value.fromInt(sz));
                break;
            }
            case MemCopy: {
                // Copies only with exactly three arguments, both addresses non-zero and a positive
                // length; a negative length is raised to 0 and so copies nothing. The result is 0
                // in every case.
                if (argc == 3) {
                    long dstAddr = getReg(argsIdx).toIntCoerce();
                    long srcAddr = getReg(argsIdx + 1).toIntCoerce();
                    long len = Math.max(0, getReg(argsIdx + 2).toIntCoerce());
                    if (dstAddr != 0 && srcAddr != 0 && len > 0) {
                        MemorySegment dstSeg = MemorySegment.ofAddress(dstAddr).reinterpret(len);
                        MemorySegment srcSeg = MemorySegment.ofAddress(srcAddr).reinterpret(len);
                        MemorySegment.copy(srcSeg, 0, dstSeg, 0, len);
                    }
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case MemSet: {
                if (argc == 3) {
                    long dstAddr = getReg(argsIdx).toIntCoerce();
                    // Only the low 8 bits of the value are used; example: 0x1FF fills with 0xFF.
                    // The fill uses the same argc, zero-address and length rules as mem_copy.
                    byte byteV = (byte) (getReg(argsIdx + 1).toIntCoerce() & 0xFF);
                    long len = Math.max(0, getReg(argsIdx + 2).toIntCoerce());
                    if (dstAddr != 0 && len > 0) {
                        MemorySegment.ofAddress(dstAddr).reinterpret(len).fill(byteV);
                    }
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case PeekString: {
                long addr = getReg(argsIdx).toIntCoerce();
                if (addr != 0) {
                    // The segment is given a 16777216-byte length so the byte loop may read that
                    // far. The loop stops at the first zero byte, which is not included. Address 0
                    // gives an empty sequence without reading.
                    MemorySegment seg = MemorySegment.ofAddress(addr).reinterpret(16777216L);
                    ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
                    long off = 0;
                    while (true) {
                        byte b = seg.get(ValueLayout.JAVA_BYTE, off++);
                        if (b == 0) break;
                        bos.write(b);
                    }
                    setReg(base + dest, Value.fromRawBytes(bos.toByteArray()));
                } else {
                    setReg(base + dest, Value.emptySeq());
                }
                break;
            }
            case CFunc, CProc: {
                // C routine ids are 1-based indexes into cRoutines. The argument list is used only
                // when it is a sequence; otherwise s is null and no arguments are passed.
                long cid = getReg(argsIdx).toIntCoerce();
                if (cid < 1 || cid > cRoutines.size()) {
                    runtimeError(frame, "Ungültige C-Routine-ID in c_func/c_proc: " + cid); return false;
                }
                CFuncDef def = cRoutines.get((int) (cid - 1));
                Value cArgsVal = (argc >= 2 && !getReg(argsIdx + 1).isNone()) ? getReg(argsIdx + 1) : Value.emptySeq();
                Sequence s = cArgsVal.isSeq() ? cArgsVal.asSeq() : null;
                
                long fnAddr = (def.fnPtr == null) ? 0 : def.fnPtr.address();
                // An address whose bits 24 to 31 equal 0xCB is handled as a callback into
                // bytecode, with the low 24 bits as the routine index; example: 0xCB000007 selects
                // routine 7. Arguments are copied from s and padded with NONE, and the frame is
                // pushed as call_func does. An index outside the table, or a frame that does not
                // fit, goes on to the native call below.
                if ((fnAddr & 0xFF000000L) == 0xCB000000L) {
                    int cbRid = (int) (fnAddr & 0x00FFFFFF);
                    if (cbRid >= 0 && cbRid < prog.routines.size()) {
                        Bytecode.RoutineProto target = prog.routines.get(cbRid);
                        int provided = s != null ? s.size() : 0;
                        int newBase = frame.baseReg + frame.routine.maxRegs + 2;
                        if (newBase + target.maxRegs < REGISTER_STACK_SIZE) {
                            for (int i = 0; i < target.arity; i++) {
                                setReg(newBase + i, (s != null && i < provided) ? s.get(i) : Value.NONE);
                            }
                            int retReg = frame.baseReg + dest;
                            frame = pushFrame(target, 0, newBase, retReg);
                            return true;
                        }
                    }
                }
                
                try {
                    // invokeNativeCFunc gets the CProc flag so it can tell a procedure from a
                    // function. Any Throwable becomes a runtime error that includes its message.
                    Value res = invokeNativeCFunc(def, s, id == Bytecode.BuiltinId.CProc);
                    setReg(base + dest, res);
                } catch (Throwable t) {
                    runtimeError(frame, "Fehler beim C-FFI Aufruf: " + t.getMessage());
                    return false;
                }
                break;
            }
            case Call: {
                long addr = getReg(argsIdx).toIntCoerce();
                // Uses the same tagged-address test as c_func. A callback routine runs with every
                // parameter set to NONE. Any other non-zero address is called as a native function
                // with no arguments and no result, and any Throwable from it is ignored. In those
                // paths, and for address 0, the result is 0.
                if ((addr & 0xFF000000L) == 0xCB000000L) {
                    int cbRid = (int) (addr & 0x00FFFFFF);
                    if (cbRid >= 0 && cbRid < prog.routines.size()) {
                        Bytecode.RoutineProto target = prog.routines.get(cbRid);
                        int newBase = frame.baseReg + frame.routine.maxRegs + 2;
                        if (newBase + target.maxRegs < REGISTER_STACK_SIZE) {
                            for (int i = 0; i < target.arity; i++) setReg(newBase + i, Value.NONE);
                            int retReg = frame.baseReg + dest;
                            frame = pushFrame(target, 0, newBase, retReg);
                            return true;
                        }
                    }
                } else if (addr != 0) {
                    try {
                        MethodHandle mh = NATIVE_LINKER.downcallHandle(MemorySegment.ofAddress(addr), FunctionDescriptor.ofVoid());
                        mh.invokeExact();
                    } catch (Throwable ignored) {}
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            }
            case TaskCreate: {
                if (argc < 1) { runtimeError(frame, "task_create(rid, args) erwartet mindestens ein Argument"); return false; }
                // Task ids come from nextTaskId, so they rise from 1. The argument sequence is
                // retained because the TaskInfo keeps it after the register that held it changes.
                // A new task stays SUSPENDED until task_schedule, and the id is recorded in
                // taskIdsOrder for task_list.
                long rid = getReg(argsIdx).toIntCoerce();
                Value taskArgs = argc > 1 ? getReg(argsIdx + 1) : Value.EMPTY_SEQ;
                long tid = nextTaskId++;
                TaskInfo t = new TaskInfo();
                t.id = tid;
                t.routineId = rid;
                t.args = taskArgs;
                t.args.retain();
                t.state = TaskState.SUSPENDED;
                tasks.put(tid, t);
                taskIdsOrder.add(tid);
                setReg(base + dest, Value.fromInt(tid));
                break;
            }
            case TaskSchedule:
                // Marks a known, non-terminated task READY and, with a second argument, stores it
                // as the task's schedule. Unknown or terminated ids are ignored, and 0 is returned
                // in every case.
                if (argc >= 1) {
                    long tid = getReg(argsIdx).toIntCoerce();
                    TaskInfo t = tasks.get(tid);
                    if (t != null && t.state != TaskState.TERMINATED) {
                        t.state = TaskState.READY;
                        if (argc >= 2) {
                            t.schedule = getReg(argsIdx + 1);
                            t.schedule.retain();
                        }
                    }
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            case TaskYield: {
                // The result is written first; then the Java thread yields and control goes to
                // switchToNextTask.
                setReg(base + dest, Value.fromInt(0));
                Thread.yield();
                switchToNextTask();
                break;
            }
            case TaskSelf: setReg(base + dest, Value.fromInt(currentTaskId)); break;
            case TaskStatus:
                // Answers 1 for READY and 0 for SUSPENDED. A terminated task, an unknown id or a
                // missing argument gives -1.
                if (argc >= 1) {
                    long tid = getReg(argsIdx).toIntCoerce();
                    TaskInfo t = tasks.get(tid);
                    if (t != null && t.state != TaskState.TERMINATED) {
                        if (t.state == TaskState.SUSPENDED) setReg(base + dest, Value.fromInt(0));
                        else setReg(base + dest, Value.fromInt(1));
                    } else setReg(base + dest, Value.fromInt(-1));
                } else setReg(base + dest, Value.fromInt(-1));
                break;
            case TaskList: {
                // Lists ids in creation order from taskIdsOrder and skips terminated tasks, along
                // with any id not found in the tasks map.
                java.util.List<Value> ids = new java.util.ArrayList<>();
                for (Long tid : taskIdsOrder) {
                    TaskInfo t = tasks.get(tid);
                    if (t != null && t.state != TaskState.TERMINATED) ids.add(Value.fromInt(tid));
                }
                Sequence s = new Sequence(ids.size(), Value.fromInt(0));
                for (int i = 0; i < ids.size(); i++) s.setElement(i, ids.get(i));
                setReg(base + dest, Value.fromSeq(s));
                break;
            }
            case TaskSuspend:
                // Any known, non-terminated task is marked SUSPENDED. Only when it is the current
                // task does control pass to switchToNextTask. The inner break leaves the switch
                // directly, after the result 0 has been written.
                if (argc >= 1) {
                    long tid = getReg(argsIdx).toIntCoerce();
                    TaskInfo t = tasks.get(tid);
                    if (t != null && t.state != TaskState.TERMINATED) {
                        t.state = TaskState.SUSPENDED;
                        if (tid == currentTaskId) {
                            setReg(base + dest, Value.fromInt(0));
                            switchToNextTask();
                            break;
                        }
                    }
                }
                setReg(base + dest, Value.fromInt(0));
                break;
            // The task clock built-ins change nothing and return 0.
            case TaskClockStart:
                setReg(base + dest, Value.fromInt(0));
                break;
            case TaskClockStop:
                setReg(base + dest, Value.fromInt(0));
                break;
            // An id with no case here returns false without calling runtimeError, so the caller
            // gets no message from this method.
            default: return false;
        }
        return true;
    }

    /*
     * Private helpers that run a bytecode interpreter's built-in operations: reading and writing typed
     * values in native memory, calling C functions through the foreign linker, writing values to
     * output handles, running shell commands, building directory-listing entries and rewriting POSIX
     * character classes into Java regex syntax. Handles 1 and 2 always mean standard output and
     * standard error, and any other handle is looked up in the open-file table. The shell runner takes
     * its child-process environment from the unset set and the override map. The native-memory readers
     * and writers use the builtin id to pick the element width, and that width also scales the index.
     */

    /**
     * Except for the single-byte peeks, the index counts elements, not bytes. For example, Peek2s
     * with index 3 reads bytes 6 and 7. Unsigned variants mask off sign extension, so a byte of
     * 0xFF gives 255 under Peek and -1 under Peeks.
     */
    private static Value readNativeMemory(MemorySegment seg, Bytecode.BuiltinId id, int index) {
        return switch (id) {
            case Peek -> Value.fromInt(seg.get(ValueLayout.JAVA_BYTE, index) & 0xFFL);
            case Peeks -> Value.fromInt(seg.get(ValueLayout.JAVA_BYTE, index));
            case Peek2s -> Value.fromInt(seg.get(ValueLayout.JAVA_SHORT_UNALIGNED, (long) index * 2));
            case Peek2u -> Value.fromInt(seg.get(ValueLayout.JAVA_SHORT_UNALIGNED, (long) index * 2) & 0xFFFFL);
            case Peek4s -> Value.fromInt(seg.get(ValueLayout.JAVA_INT_UNALIGNED, (long) index * 4));
            case Peek4u -> Value.fromInt(seg.get(ValueLayout.JAVA_INT_UNALIGNED, (long) index * 4) & 0xFFFFFFFFL);
            // A 64-bit value with the top bit set cannot fit a non-negative long, so it becomes a
            // double of 2^63 plus the low 63 bits. All ones gives about 1.8446744073709552E19.
            case Peek8u -> Value.fromUnsigned64(seg.get(ValueLayout.JAVA_LONG_UNALIGNED, (long) index * 8));
            default -> Value.fromInt(seg.get(ValueLayout.JAVA_LONG_UNALIGNED, (long) index * 8));
        };
    }

    /**
     * Reverses the Peek8u encoding. A double of at least 2^63 has 2^63 subtracted, is truncated,
     * and then gets the top bit set. For example, 2^63 + 4096 becomes 0x8000000000001000.
     */
    private static long valToU64(Value v) {
        if (v.isInt()) return v.asInt();
        double d = v.asF64();
        if (d >= 9223372036854775808.0) {
            return ((long) (d - 9223372036854775808.0)) | 0x8000000000000000L;
        }
        return (long) d;
    }

    /**
     * Index scaling matches readNativeMemory. Narrow pokes store only the low bytes of val, so
     * Poke with 0x1234 writes 0x34.
     */
    private static void writeNativeMemory(MemorySegment seg, Bytecode.BuiltinId id, int index, long val) {
        switch (id) {
            case Poke -> seg.set(ValueLayout.JAVA_BYTE, index, (byte) (val & 0xFFL));
            case Poke2 -> seg.set(ValueLayout.JAVA_SHORT_UNALIGNED, (long) index * 2, (short) (val & 0xFFFFL));
            case Poke4 -> seg.set(ValueLayout.JAVA_INT_UNALIGNED, (long) index * 4, (int) (val & 0xFFFFFFFFL));
            default -> seg.set(ValueLayout.JAVA_LONG_UNALIGNED, (long) index * 8, val);
        }
    }

    /**
     * Arguments missing from argsSeq are passed as 0. Extra arguments in argsSeq are ignored,
     * because the count comes only from argTypes.
     */
    private static Value invokeNativeCFunc(CFuncDef def, Sequence argsSeq, boolean isProc) throws Throwable {
        if (def.cachedHandle == null) {
            if (def.isCompatXstat) {
                MethodHandle statMh = NATIVE_LINKER.downcallHandle(def.fnPtr,
                    FunctionDescriptor.of(ValueLayout.JAVA_INT,
                        ValueLayout.JAVA_LONG, ValueLayout.JAVA_LONG));
                // dropArguments adds an ignored leading long parameter. The handle therefore
                // accepts three longs, and only the last two reach the two-argument native
                // function.
                def.cachedHandle = MethodHandles.dropArguments(statMh, 0, long.class);
            } else {
                MemoryLayout[] paramLayouts = new MemoryLayout[def.argTypes.length];
                for (int i = 0; i < def.argTypes.length; i++) {
                    // Only the low 32 bits of a type code are compared. Codes 0x03000008 and
                    // 0x03000004 get double and float layouts, and every other code is passed as a
                    // 64-bit long.
                    long at = def.argTypes[i] & 0xFFFFFFFFL;
                    if (at == 0x03000008L) paramLayouts[i] = ValueLayout.JAVA_DOUBLE;
                    else if (at == 0x03000004L) paramLayouts[i] = ValueLayout.JAVA_FLOAT;
                    else paramLayouts[i] = ValueLayout.JAVA_LONG;
                }
                long rt = def.retType & 0xFFFFFFFFL;
                FunctionDescriptor fd;
                // A procedure call, or a return code of 0, builds a void descriptor whatever else
                // retType holds.
                if (isProc || rt == 0L) {
                    fd = FunctionDescriptor.ofVoid(paramLayouts);
                } else if (rt == 0x03000008L) {
                    fd = FunctionDescriptor.of(ValueLayout.JAVA_DOUBLE, paramLayouts);
                } else if (rt == 0x03000004L) {
                    fd = FunctionDescriptor.of(ValueLayout.JAVA_FLOAT, paramLayouts);
                } else {
                    fd = FunctionDescriptor.of(ValueLayout.JAVA_LONG, paramLayouts);
                }
                def.cachedHandle = NATIVE_LINKER.downcallHandle(def.fnPtr, fd);
            }
        }
        int n = def.argTypes.length;
        Object[] callArgs = new Object[n];
        for (int i = 0; i < n; i++) {
            Value v = (argsSeq != null && i < argsSeq.size()) ? argsSeq.get(i) : Value.fromInt(0L);
            long at = def.argTypes[i] & 0xFFFFFFFFL;
            // Floating conversion is skipped for the compat stat path, which declares only long
            // parameters.
            if (!def.isCompatXstat && at == 0x03000008L) callArgs[i] = v.asF64();
            else if (!def.isCompatXstat && at == 0x03000004L) callArgs[i] = (float) v.asF64();
            else callArgs[i] = v.toIntCoerce();
        }
        Object resObj = def.cachedHandle.invokeWithArguments(callArgs);
        long rt = def.retType & 0xFFFFFFFFL;
        // Void calls and null results give 0 to the caller rather than an absent value.
        if (isProc || rt == 0L || resObj == null) return Value.fromInt(0L);
        if (resObj instanceof Double d) return Value.fromF64(d);
        if (resObj instanceof Float f) return Value.fromF64(f.doubleValue());
        long rawRet = ((Number) resObj).longValue();
        // The 0x01 codes sign-extend the low 1, 2 or 4 bytes and the 0x02 codes zero-extend them.
        // A raw 0xFF becomes -1 under 0x01000001 and 255 under 0x02000001.
        return switch ((int) rt) {
            case 0x01000001 -> Value.fromInt((long) (byte) (rawRet & 0xFFL));
            case 0x01000002 -> Value.fromInt((long) (short) (rawRet & 0xFFFFL));
            case 0x01000004 -> Value.fromInt((long) (int) (rawRet & 0xFFFFFFFFL));
            case 0x02000001 -> Value.fromInt(rawRet & 0xFFL);
            case 0x02000002 -> Value.fromInt(rawRet & 0xFFFFL);
            case 0x02000004 -> Value.fromInt(rawRet & 0xFFFFFFFFL);
            default -> Value.fromInt(rawRet);
        };
    }

    /**
     * Returns false when the handle is unknown or the write throws IOException. For files, the
     * characters are collected into a buffer and written with one RandomAccessFile.write at the
     * current file position.
     */
    private boolean writeCharsToHandle(long handle, Value v) {
        try {
            if (handle == 1L) {
                v.printChars(System.out);
                System.out.flush();
                return true;
            } else if (handle == 2L) {
                v.printChars(System.err);
                System.err.flush();
                return true;
            } else {
                RandomAccessFile raf = openFiles.get(handle);
                if (raf == null) return false;
                ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
                v.printChars(bos);
                raf.write(bos.toByteArray());
                return true;
            }
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Same handle routing as writeCharsToHandle. The file case wraps the buffer in a UTF-8
     * PrintStream so printPretty can write to it, and that stream is flushed before the bytes are
     * copied out.
     */
    private boolean writePrettyToHandle(long handle, Value v) {
        if (handle == 1L) {
            v.printPretty(System.out);
            System.out.flush();
            return true;
        } else if (handle == 2L) {
            v.printPretty(System.err);
            System.err.flush();
            return true;
        } else {
            RandomAccessFile raf = openFiles.get(handle);
            if (raf == null) return false;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(64);
            PrintStream ps = new PrintStream(bos, true, StandardCharsets.UTF_8);
            v.printPretty(ps);
            ps.flush();
            try {
                raf.write(bos.toByteArray());
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    /**
     * Writes the bytes unchanged. Console writes are flushed at once so they interleave correctly
     * with other console output.
     */
    private boolean writeRawBytesToHandle(long handle, byte[] bytes) {
        if (handle == 1L) {
            System.out.write(bytes, 0, bytes.length);
            System.out.flush();
            return true;
        } else if (handle == 2L) {
            System.err.write(bytes, 0, bytes.length);
            System.err.flush();
            return true;
        } else {
            RandomAccessFile raf = openFiles.get(handle);
            if (raf == null) return false;
            try {
                raf.write(bytes);
                return true;
            } catch (IOException e) {
                return false;
            }
        }
    }

    private int runShellCommand(String cmd) {
        try {
            // A missing os.name property counts as non-Windows, so the command goes to /bin/sh -c.
            boolean isWin = System.getProperty("os.name", "").toLowerCase().contains("win");
            ProcessBuilder pb = isWin
                ? new ProcessBuilder("cmd.exe", "/c", cmd)
                : new ProcessBuilder("/bin/sh", "-c", cmd);
            // The child shares this process's stdin, stdout and stderr, so its output is not
            // captured; it starts in the folder that request 63 set.
            pb.inheritIO().directory(currentWorkingDir.toFile());
            Map<String, String> env = pb.environment();
            // Removals run before overrides, so a name that is both unset and overridden ends up
            // with its override value.
            for (String u : envUnset) env.remove(u);
            env.putAll(envOverrides);
            Process p = pb.start();
            // Blocks until the child exits and returns its exit status. Any failure to start it,
            // or an interruption while waiting, returns -1 instead.
            return p.waitFor();
        } catch (Exception e) {
            return -1;
        }
    }

    private static Value makeDirEntry(Path p) {
        // getFileName is null for a root path, so the whole path string is used as the name.
        String name = p.getFileName() != null ? p.getFileName().toString() : p.toString();
        return makeDirEntryWithName(p, name);
    }

    /**
     * If reading the attributes fails, the entry still has eleven slots. Attributes are empty,
     * size is 0, and the time is midnight 1970-01-01 in the system default zone.
     */
    private static Value makeDirEntryWithName(Path p, String name) {
        StringBuilder attrs = new StringBuilder();
        long size = 0;
        ZonedDateTime mtime = ZonedDateTime.of(1970, 1, 1, 0, 0, 0, 0, ZoneId.systemDefault());
        try {
            BasicFileAttributes bfa = Files.readAttributes(p, BasicFileAttributes.class);
            // The attribute string holds 'd' for a directory and 'r' when the path is not
            // writable, so a read-only directory gives "dr".
            if (bfa.isDirectory()) attrs.append('d');
            if (!Files.isWritable(p)) attrs.append('r');
            size = bfa.size();
            mtime = bfa.lastModifiedTime().toInstant().atZone(ZoneId.systemDefault());
        } catch (IOException ignored) {}
        Sequence entry = new Sequence(11);
        entry.setElement(0, Value.fromString(name));
        entry.setElement(1, Value.fromString(attrs.toString()));
        entry.setElement(2, Value.fromInt(size));
        // Slots 3 to 8 hold the year, month, day, hour, minute and second of the local
        // modification time. Slots 9 and 10 are always 0.
        entry.setElement(3, Value.fromInt(mtime.getYear()));
        entry.setElement(4, Value.fromInt(mtime.getMonthValue()));
        entry.setElement(5, Value.fromInt(mtime.getDayOfMonth()));
        entry.setElement(6, Value.fromInt(mtime.getHour()));
        entry.setElement(7, Value.fromInt(mtime.getMinute()));
        entry.setElement(8, Value.fromInt(mtime.getSecond()));
        entry.setElement(9, Value.fromInt(0L));
        entry.setElement(10, Value.fromInt(0L));
        return Value.fromSeq(entry);
    }

    /**
     * Replaces a POSIX class only when it directly follows an opening bracket. "[[:digit:]]"
     * becomes "[0-9]": the nine class characters are skipped, then the loop's increment moves past
     * the last of them, so the closing bracket is copied. Other classes and a class inside
     * "[a[:digit:]]" are copied unchanged.
     */
    private static String translatePosixRegex(String rawPat) {
        StringBuilder sb = new StringBuilder(rawPat.length() + 8);
        for (int i = 0; i < rawPat.length(); i++) {
            char c = rawPat.charAt(i);
            if (c == '[' && i + 1 < rawPat.length()) {
                if (rawPat.startsWith("[:space:]", i + 1)) { sb.append("[\\s"); i += 9; continue; }
                if (rawPat.startsWith("[:digit:]", i + 1)) { sb.append("[0-9"); i += 9; continue; }
                if (rawPat.startsWith("[:alpha:]", i + 1)) { sb.append("[A-Za-z"); i += 9; continue; }
                if (rawPat.startsWith("[:alnum:]", i + 1)) { sb.append("[A-Za-z0-9"); i += 9; continue; }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /*
     * Runs bytecode routines through a stack of call frames and answers the program's host requests in
     * execMachine, which maps a numeric request id and one argument Value to one result Value. The VM
     * keeps tables of host resources: open files and their locks, native libraries and bound C
     * functions, compiled regexes, sockets, worker and virtual threads, async jobs and channels. Each
     * entry is keyed by a long id or a list position that the VM hands to the program and expects back
     * on later calls, so a resource must be opened before it is used or closed. Failures come back as
     * 0, -1 or a negative code, not as exceptions. Threads started from the dispatch share these
     * tables, so the id counters are atomic and some fields are volatile.
     */
    /**
    * One interpreter instance: the frame stack that tracks nested routine calls, plus every table of
    * host resources that execMachine reads and writes on the program's behalf.
    */

    /**
     * Services one host request: funcId picks the operation, arg carries its single argument (a
     * sequence when several values are needed), and the answer goes into outRes[0]. frame is used
     * only for error reporting, and destAbsReg only when a worker VM is created. The method
     * returns false only for request 67, after a runtime error has been raised; every other id,
     * including unknown ones, returns true.
     */
    private boolean execMachine(long funcId, Value arg, Value[] outRes, CallFrame frame, int destAbsReg) {
        // Preset so that any case that sets nothing, or that leaves its argument check early,
        // answers the integer 0.
        outRes[0] = Value.fromInt(0);
        switch ((int) funcId) {
            // The kind value selects a fixed table. Kinds 1 and 2 give short integer sequences.
            // Kind 3 gives 59 entries prefilled with -9999, of which only the first 17 are set.
            // Any other kind answers -1.
            case 4 -> {
                long kind = arg.toIntCoerce();
                if (kind == 1) {
                    Sequence seq = new Sequence(6);
                    seq.setElement(0, Value.fromInt(1L));
                    seq.setElement(1, Value.fromInt(2L));
                    seq.setElement(2, Value.fromInt(10L));
                    seq.setElement(3, Value.fromInt(5L));
                    seq.setElement(4, Value.fromInt(-9999L));
                    seq.setElement(5, Value.fromInt(0L));
                    outRes[0] = Value.fromSeq(seq);
                } else if (kind == 2) {
                    Sequence seq = new Sequence(5);
                    seq.setElement(0, Value.fromInt(1L));
                    seq.setElement(1, Value.fromInt(2L));
                    seq.setElement(2, Value.fromInt(3L));
                    seq.setElement(3, Value.fromInt(4L));
                    seq.setElement(4, Value.fromInt(5L));
                    outRes[0] = Value.fromSeq(seq);
                } else if (kind == 3) {
                    // This constructor fills all 59 slots with the given value, so indices 17 to
                    // 58 keep -9999.
                    Sequence seq = new Sequence(59, Value.fromInt(-9999L));
                    seq.setElement(0, Value.fromInt(1L));
                    seq.setElement(1, Value.fromInt(1L));
                    seq.setElement(2, Value.fromInt(30L));
                    seq.setElement(3, Value.fromInt(2L));
                    seq.setElement(4, Value.fromInt(9L));
                    seq.setElement(5, Value.fromInt(5L));
                    seq.setElement(6, Value.fromInt(6L));
                    seq.setElement(7, Value.fromInt(13L));
                    seq.setElement(8, Value.fromInt(7L));
                    seq.setElement(9, Value.fromInt(8L));
                    seq.setElement(10, Value.fromInt(19L));
                    seq.setElement(11, Value.fromInt(18L));
                    seq.setElement(12, Value.fromInt(21L));
                    seq.setElement(13, Value.fromInt(20L));
                    seq.setElement(14, Value.fromInt(4L));
                    seq.setElement(15, Value.fromInt(3L));
                    seq.setElement(16, Value.fromInt(10L));
                    outRes[0] = Value.fromSeq(seq);
                } else {
                    outRes[0] = Value.fromInt(-1);
                }
            }
            // These ids are accepted and keep the preset 0.
            case 6, 7, 8, 9, 10 -> { }
            case 12 -> { outRes[0] = Value.fromInt(25); }
            // Eight entries that default to 0; only indices 0 to 3 and 7 get other values.
            case 13 -> {
                Sequence seq = new Sequence(8, Value.fromInt(0));
                seq.setElement(0, Value.fromInt(1));
                seq.setElement(1, Value.fromInt(3));
                seq.setElement(2, Value.fromInt(25));
                seq.setElement(3, Value.fromInt(80));
                seq.setElement(7, Value.fromInt(1));
                outRes[0] = Value.fromSeq(seq);
            }
            // The size is clamped to at least 1, so a request of 0 or a negative size still yields
            // a distinct zero-filled block from calloc(1, sz). Only non-null pointers are
            // recorded, and any failure answers 0.
            case 16 -> {
                long sz = Math.max(1L, arg.toIntCoerce());
                try {
                    long ptr = (long) MH_CALLOC.invokeExact(1L, sz);
                    if (ptr != 0L) allocatedPtrs.add(ptr);
                    outRes[0] = Value.fromInt(ptr);
                } catch (Throwable t) { outRes[0] = Value.fromInt(0L); }
            }
            case 17 -> {
                long ptr = arg.toIntCoerce();
                // remove() succeeds once per recorded pointer, which makes a repeated free of the
                // same address a no-op.
                if (ptr != 0L && allocatedPtrs.remove(ptr)) {
                    try { MH_FREE.invokeExact(ptr); } catch (Throwable ignored) {}
                }
            }
            // Takes {file number, position}; a position of -1 seeks to the current length, for
            // example 100 on a 100-byte file. Answers 0 on success and 1 for a bad argument, an
            // unknown file or an IOException.
            case 19 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    long fn = arg.asSeq().get(0).toIntCoerce();
                    long pos = arg.asSeq().get(1).toIntCoerce();
                    RandomAccessFile raf = openFiles.get(fn);
                    if (raf != null) {
                        try {
                            if (pos == -1) raf.seek(raf.length());
                            else raf.seek(pos);
                            outRes[0] = Value.fromInt(0L); return true;
                        } catch (IOException ignored) {}
                    }
                }
                outRes[0] = Value.fromInt(1L);
            }
            case 20 -> {
                // Answers the current byte offset of the open file, or -1 when the number is
                // unknown or the query fails.
                RandomAccessFile raf = openFiles.get(arg.toIntCoerce());
                if (raf != null) {
                    try { outRes[0] = Value.fromInt(raf.getFilePointer()); return true; } catch (IOException ignored) {}
                }
                outRes[0] = Value.fromInt(-1L);
            }
            // An empty path means the working directory. A missing path answers -1; a plain file
            // answers a one-entry list for itself.
            case 22 -> {
                String pathStr = arg.toUtf8String();
                if (pathStr.isEmpty()) pathStr = ".";
                Path p = resolvePath(pathStr);
                if (!Files.exists(p)) { outRes[0] = Value.fromInt(-1L); return true; }
                if (Files.isDirectory(p)) {
                    Sequence list = new Sequence();
                    // "." and ".." come first. ".." is built from the absolute parent, or from the
                    // directory itself at the filesystem root where there is no parent.
                    list.addElement(makeDirEntryWithName(p, "."));
                    Path parent = p.toAbsolutePath().getParent();
                    list.addElement(makeDirEntryWithName(parent != null ? parent : p, ".."));
                    // Children follow in the order the directory stream yields them, which is not
                    // sorted. An IOException while listing throws away the partial list and
                    // answers -1.
                    try (java.nio.file.DirectoryStream<Path> ds = Files.newDirectoryStream(p)) {
                        for (Path child : ds) list.addElement(makeDirEntry(child));
                    } catch (IOException e) { outRes[0] = Value.fromInt(-1L); return true; }
                    outRes[0] = Value.fromSeq(list);
                } else {
                    Sequence list = new Sequence(1); list.setElement(0, makeDirEntry(p));
                    outRes[0] = Value.fromSeq(list);
                }
            }
            case 23 -> { outRes[0] = Value.fromString(currentWorkingDir.toString()); }
            // Fixed pair {1, 1}; the argument is not read.
            case 25 -> { Sequence seq = new Sequence(2); seq.setElement(0, Value.fromInt(1L)); seq.setElement(1, Value.fromInt(1L)); outRes[0] = Value.fromSeq(seq); }
            // Blocks until one byte arrives on standard input; end of input or an IOException both
            // answer 27, so callers cannot tell them apart.
            case 26 -> { try { int c = System.in.read(); outRes[0] = Value.fromInt(c < 0 ? 27L : c); } catch (IOException e) { outRes[0] = Value.fromInt(27L); } }
            // Two argument shapes. A sequence whose first element is itself a sequence means
            // {path, mode?, make-parents?}; anything else is taken as the path alone. Mode -1
            // leaves permissions as created, and parents are made unless the third element is 0.
            case 27 -> {
                int mode = -1; boolean mkparent = true;
                if (arg.isSeq() && arg.asSeq().size() > 0 && arg.asSeq().get(0).isSeq()) {
                    String pathStr = arg.asSeq().get(0).toUtf8String();
                    if (arg.asSeq().size() >= 2 && arg.asSeq().get(1).isAtom()) mode = (int) arg.asSeq().get(1).toIntCoerce();
                    if (arg.asSeq().size() >= 3 && arg.asSeq().get(2).isAtom()) mkparent = arg.asSeq().get(2).toIntCoerce() != 0L;
                    // Empty, "." and ".." paths, and paths ending in "/." or "/..", answer 0
                    // before the filesystem is touched.
                    if (pathStr.isEmpty() || pathStr.equals(".") || pathStr.equals("..") || pathStr.endsWith("/..") || pathStr.endsWith("/.")) { outRes[0] = Value.fromInt(0L); return true; }
                    try {
                        Path p = resolvePath(pathStr);
                        // createDirectories also succeeds when the directory already exists.
                        // createDirectory throws in that case, so with make-parents set to 0 an
                        // existing directory answers 0.
                        if (mkparent) Files.createDirectories(p); else Files.createDirectory(p);
                        // The low nine mode bits map to owner, group and others
                        // read/write/execute; for example 0x1ED (octal 755) gives rwxr-xr-x. A
                        // filesystem without POSIX permissions skips this step and still answers
                        // 1, but an IOException here reaches the outer catch and answers 0 even
                        // though the directory exists.
                        if (mode != -1) {
                            try {
                                java.util.Set<PosixFilePermission> perms = new HashSet<>();
                                if ((mode & 0x100) != 0) perms.add(PosixFilePermission.OWNER_READ); if ((mode & 0x80) != 0) perms.add(PosixFilePermission.OWNER_WRITE); if ((mode & 0x40) != 0) perms.add(PosixFilePermission.OWNER_EXECUTE);
                                if ((mode & 0x20) != 0) perms.add(PosixFilePermission.GROUP_READ); if ((mode & 0x10) != 0) perms.add(PosixFilePermission.GROUP_WRITE); if ((mode & 0x08) != 0) perms.add(PosixFilePermission.GROUP_EXECUTE);
                                if ((mode & 0x04) != 0) perms.add(PosixFilePermission.OTHERS_READ); if ((mode & 0x02) != 0) perms.add(PosixFilePermission.OTHERS_WRITE); if ((mode & 0x01) != 0) perms.add(PosixFilePermission.OTHERS_EXECUTE);
                                Files.setPosixFilePermissions(p, perms);
                            } catch (UnsupportedOperationException | SecurityException ignored) {}
                        }
                        outRes[0] = Value.fromInt(1L);
                    } catch (Exception e) { outRes[0] = Value.fromInt(0L); }
                } else {
                    // The plain-path form always creates missing parents.
                    String pathStr = arg.toUtf8String();
                    if (pathStr.isEmpty() || pathStr.equals(".") || pathStr.equals("..") || pathStr.endsWith("/..") || pathStr.endsWith("/.")) { outRes[0] = Value.fromInt(0L); return true; }
                    try { Files.createDirectories(resolvePath(pathStr)); outRes[0] = Value.fromInt(1L); } catch (Exception e) { outRes[0] = Value.fromInt(0L); }
                }
            }
            // Removes only directories: a missing path or a non-directory answers 0. A non-empty
            // directory makes delete throw, which is caught and answers 0.
            case 28 -> {
                String pathStr = arg.toUtf8String();
                try {
                    Path p = resolvePath(pathStr);
                    if (Files.isDirectory(p)) {
                        // On AccessDeniedException, the directory itself is made writable and
                        // deletion is tried exactly once more; if that also fails the answer is 0.
                        try { Files.delete(p); outRes[0] = Value.fromInt(1L); return true; }
                        catch (AccessDeniedException e) {
                            // Retry once after making the directory writable
                            try { p.toFile().setWritable(true); Files.delete(p); outRes[0] = Value.fromInt(1L); return true; } catch (Exception ignored) {}
                        }
                    }
                } catch (Exception ignored) {}
                outRes[0] = Value.fromInt(0L);
            }
            // deleteIfExists answers 0 for a missing path. It also removes an empty directory,
            // since it does not check the file type.
            case 29 -> {
                String pathStr = arg.toUtf8String();
                try {
                    Path p = resolvePath(pathStr);
                    try { boolean deleted = Files.deleteIfExists(p); outRes[0] = Value.fromInt(deleted ? 1L : 0L); return true; }
                    catch (AccessDeniedException e) {
                        // Retry once after making the file writable
                        try { p.toFile().setWritable(true); boolean deleted = Files.deleteIfExists(p); outRes[0] = Value.fromInt(deleted ? 1L : 0L); return true; } catch (Exception ignored) {}
                    }
                } catch (Exception ignored) {}
                outRes[0] = Value.fromInt(0L);
            }
            // Takes {source, destination, overwrite?}; replacing happens only when the third
            // element is present and nonzero. A missing source, or an existing destination without
            // overwrite, answers 0 before any move is tried.
            case 30 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    String src = arg.asSeq().get(0).toUtf8String();
                    String dst = arg.asSeq().get(1).toUtf8String();
                    boolean overwrite = arg.asSeq().size() > 2 && arg.asSeq().get(2).toIntCoerce() != 0L;
                    try {
                        Path srcP = resolvePath(src); Path dstP = resolvePath(dst);
                        if (!Files.exists(srcP)) { outRes[0] = Value.fromInt(0L); return true; }
                        if (Files.exists(dstP) && !overwrite) { outRes[0] = Value.fromInt(0L); return true; }
                        if (overwrite) Files.move(srcP, dstP, java.nio.file.StandardCopyOption.REPLACE_EXISTING); else Files.move(srcP, dstP);
                        outRes[0] = Value.fromInt(1L);
                    } catch (Exception e) { outRes[0] = Value.fromInt(0L); }
                } else outRes[0] = Value.fromInt(0L);
            }
            // Copies regular files only, with the same argument shape and overwrite rule as
            // rename. A directory source answers 0.
            case 31 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    String src = arg.asSeq().get(0).toUtf8String();
                    String dst = arg.asSeq().get(1).toUtf8String();
                    boolean overwrite = arg.asSeq().size() > 2 && arg.asSeq().get(2).toIntCoerce() != 0L;
                    try {
                        Path srcP = resolvePath(src); Path dstP = resolvePath(dst);
                        if (!Files.exists(srcP) || Files.isDirectory(srcP)) { outRes[0] = Value.fromInt(0L); return true; }
                        // A destination parent that exists but is not writable is refused up
                        // front. A missing parent passes this check and makes the copy throw,
                        // which also answers 0.
                        Path parent = dstP.getParent(); if (parent != null && Files.exists(parent) && !Files.isWritable(parent)) { outRes[0] = Value.fromInt(0L); return true; }
                        if (Files.exists(dstP) && !overwrite) { outRes[0] = Value.fromInt(0L); return true; }
                        if (overwrite) Files.copy(srcP, dstP, java.nio.file.StandardCopyOption.REPLACE_EXISTING); else Files.copy(srcP, dstP);
                        outRes[0] = Value.fromInt(1L);
                    } catch (Exception e) { outRes[0] = Value.fromInt(0L); }
                } else outRes[0] = Value.fromInt(0L);
            }
            case 32 -> {
                String pathStr = arg.toUtf8String();
                // Answers 1 if the resolved path exists, 0 otherwise.
                outRes[0] = Value.fromInt(Files.exists(resolvePath(pathStr)) ? 1L : 0L);
            }
            // Wall-clock time in UTC, not the local zone: {year, month 1-12, day, hour, minute,
            // second}.
            case 33 -> {
                ZonedDateTime utc = Instant.now().atZone(ZoneOffset.UTC);
                Sequence s = new Sequence(6);
                s.setElement(0, Value.fromInt(utc.getYear()));
                s.setElement(1, Value.fromInt(utc.getMonthValue()));
                s.setElement(2, Value.fromInt(utc.getDayOfMonth()));
                s.setElement(3, Value.fromInt(utc.getHour()));
                s.setElement(4, Value.fromInt(utc.getMinute()));
                s.setElement(5, Value.fromInt(utc.getSecond()));
                outRes[0] = Value.fromSeq(s);
            }
            // Answers {total, used, free} bytes for the store holding the path, where an empty
            // path means the working directory. used = total - usable, clamped to 0; for example
            // total 100 and usable 30 give used 70. Any failure answers three zeros.
            case 34 -> {
                String pathStr = arg.toUtf8String();
                if (pathStr.isEmpty()) pathStr = ".";
                try {
                    Path p = resolvePath(pathStr); FileStore fs = Files.getFileStore(p);
                    long total = fs.getTotalSpace(), free = fs.getUsableSpace(), used = Math.max(0, total - free);
                    Sequence s = new Sequence(3); s.setElement(0, Value.fromInt(total)); s.setElement(1, Value.fromInt(used)); s.setElement(2, Value.fromInt(free)); outRes[0] = Value.fromSeq(s);
                } catch (Exception e) {
                    Sequence s = new Sequence(3); s.setElement(0, Value.fromInt(0L)); s.setElement(1, Value.fromInt(0L)); s.setElement(2, Value.fromInt(0L)); outRes[0] = Value.fromSeq(s);
                }
            }
            // An atom seeds the generator directly. A pair is packed as s1 XOR (s2 << 32), so
            // seeds 5 and 1 give 0x100000005, and any high bits of s1 are XOR-ed in as well. Other
            // shapes leave the generator unchanged.
            case 35 -> {
                if (arg.isAtom()) rng.setSeed(arg.toIntCoerce());
                else if (arg.isSeq() && arg.asSeq().size() >= 2) { long s1 = arg.asSeq().get(0).toIntCoerce(), s2 = arg.asSeq().get(1).toIntCoerce(); rng.setSeed(s1 ^ (s2 << 32)); }
            }
            // Only stores the message; nothing is printed and execution goes on.
            case 37 -> { crashMsg = arg.toUtf8String(); }
            // Splits the raw IEEE-754 bits of a double into 8 bytes, least significant first, so
            // NaN payloads survive; 1.0 (bits 0x3FF0000000000000) gives {0,0,0,0,0,0,0xF0,0x3F}.
            case 46 -> { long bits = Double.doubleToRawLongBits(arg.asF64()); Sequence seq = new Sequence(8); for (int i = 0; i < 8; i++) seq.setElement(i, Value.fromInt((bits >>> (i * 8)) & 0xFFL)); outRes[0] = Value.fromSeq(seq); }
            // The inverse of 46: each element is masked to its low 8 bits and placed
            // little-endian. Fewer than 8 elements leave the preset integer 0 instead of a float.
            case 47 -> { if (arg.isSeq() && arg.asSeq().size() >= 8) { long bits = 0; for (int i = 0; i < 8; i++) bits |= ((arg.asSeq().get(i).toIntCoerce() & 0xFFL) << (i * 8)); outRes[0] = Value.fromF64(Double.longBitsToDouble(bits)); } }
            // The value is narrowed to float first, so precision beyond single is lost; 1.0 gives
            // the bits 0x3F800000, that is {0,0,0x80,0x3F}.
            case 48 -> { int bits = Float.floatToRawIntBits((float) arg.asF64()); Sequence seq = new Sequence(4); for (int i = 0; i < 4; i++) seq.setElement(i, Value.fromInt((bits >>> (i * 8)) & 0xFFL)); outRes[0] = Value.fromSeq(seq); }
            // Rebuilds a float from 4 little-endian bytes and widens it to double, which is exact.
            // Fewer than 4 elements leave the integer 0.
            case 49 -> { if (arg.isSeq() && arg.asSeq().size() >= 4) { int bits = 0; for (int i = 0; i < 4; i++) bits |= ((int) (arg.asSeq().get(i).toIntCoerce() & 0xFFL) << (i * 8)); outRes[0] = Value.fromF64(Float.intBitsToFloat(bits)); } }

            case 50 -> {
                String path = arg.toUtf8String();
                // A path ending in ".jar", in any letter case, goes to JavaInterop instead of the
                // native linker and answers 1 or 0.
                if (path.toLowerCase().endsWith(".jar")) {
                    boolean ok = JavaInterop.loadJar(path);
                    outRes[0] = Value.fromInt(ok ? 1L : 0L);
                    return true;
                }
                // Empty and libc names reuse the default lookup. Each call appends a new entry
                // even for a name loaded before, so one library can end up with several ids. The
                // answer is the new 1-based id, or 0 when the library cannot be loaded.
                if (path.isEmpty() || path.equals("libc.so") || path.equals("libc.so.6") || path.equals("libc.so.7")) { dllLookups.add(DEFAULT_LOOKUP); outRes[0] = Value.fromInt(dllLookups.size()); } else {
                    try { SymbolLookup lib = SymbolLookup.libraryLookup(path, Arena.global()); dllLookups.add(lib); outRes[0] = Value.fromInt(dllLookups.size()); } catch (IllegalArgumentException e) { outRes[0] = Value.fromInt(0L); }
                }
            }
            // Takes {library id, name, argument types, return type}. A name given as an atom is
            // used as a raw function address; a name given as a string is a symbol with any
            // leading '+' dropped. The answer is the 1-based definition id, or -1 when nothing
            // resolves.
            case 51 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 4) {
                    Sequence s = arg.asSeq(); Value libV = s.get(0), nameV = s.get(1), argsV = s.get(2), retV = s.get(3);
                    MemorySegment fnPtr = null; boolean isCompatXstat = false;
                    if (nameV.isAtom()) { long addr = nameV.toIntCoerce(); if (addr != 0L) fnPtr = MemorySegment.ofAddress(addr); }
                    else if (nameV.isSeq()) {
                        String symName = nameV.toUtf8String();
                        if (!symName.isEmpty() && symName.charAt(0) == '+') symName = symName.substring(1);
                        long libId = libV.isAtom() ? libV.toIntCoerce() : 0L;

                        // Symbol lookup order is the chosen library (only when its id is in
                        // range), then the default lookup; a library id of 0 or one out of range
                        // goes straight to the default.
                        if (libId >= 1 && libId <= dllLookups.size()) fnPtr = dllLookups.get((int) (libId - 1)).find(symName).orElse(null);
                        if (fnPtr == null) fnPtr = DEFAULT_LOOKUP.find(symName).orElse(null);

                        // When "__xstat" is absent, "stat" is bound instead and flagged, so the
                        // call path can tell that the arguments are meant for the "__xstat" form.
                        if (fnPtr == null && symName.equals("__xstat")) {
                            fnPtr = DEFAULT_LOOKUP.find("stat").orElse(null);
                            isCompatXstat = fnPtr != null;
                        }
                    }
                    if (fnPtr == null) { outRes[0] = Value.fromInt(-1L); return true; }
                    // An argument list that is not a sequence means the function takes no
                    // arguments. The type codes are stored unchecked.
                    long[] argTypes; if (argsV.isSeq()) { Sequence as = argsV.asSeq(); argTypes = new long[as.size()]; for (int i = 0; i < as.size(); i++) argTypes[i] = as.get(i).toIntCoerce(); } else argTypes = new long[0];
                    CFuncDef def = new CFuncDef(fnPtr, argTypes, retV.toIntCoerce(), isCompatXstat); cRoutines.add(def); outRes[0] = Value.fromInt(cRoutines.size());
                } else outRes[0] = Value.fromInt(-1L);
            }
            // rid comes from an atom, or from the second element of a sequence; any other shape
            // leaves rid 0. The answer is the fixed base 0xCB000000 plus rid.
            case 52 -> { long rid = 0L; if (arg.isAtom()) rid = arg.toIntCoerce(); else if (arg.isSeq() && arg.asSeq().size() >= 2) rid = arg.asSeq().get(1).toIntCoerce(); outRes[0] = Value.fromInt(0xCB000000L + rid); }

            // The process id of the running JVM, not the pid counter used for workers.
            case 55 -> { outRes[0] = Value.fromInt(ProcessHandle.current().pid()); }
            // Finds the address of a named variable, taking {library id, name}, with the same '+'
            // stripping and lookup order as request 51 but no "__xstat" fallback. It answers -1
            // when the symbol is not found.
            case 56 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    Sequence s = arg.asSeq();
                    long libId = s.get(0).isAtom() ? s.get(0).toIntCoerce() : 0L;
                    String vname = s.get(1).toUtf8String();
                    if (!vname.isEmpty() && vname.charAt(0) == '+') vname = vname.substring(1);

                    MemorySegment seg = null;
                    if (libId >= 1 && libId <= dllLookups.size()) seg = dllLookups.get((int)(libId-1)).find(vname).orElse(null);
                    if (seg == null) seg = DEFAULT_LOOKUP.find(vname).orElse(null);
                    outRes[0] = Value.fromInt(seg != null ? seg.address() : -1L);
                } else outRes[0] = Value.fromInt(-1L);
            }

            case 57, 66, 72 -> { outRes[0] = Value.fromInt(0L); }
            // Handle 1 flushes standard output and handle 2 standard error; any other handle
            // forces an open file's data to the storage device. Unknown handles and sync errors
            // are ignored.
            case 60 -> {
                long h = arg.toIntCoerce();
                if (h == 1) System.out.flush();
                else if (h == 2) System.err.flush();
                else {
                    RandomAccessFile raf = openFiles.get(h);
                    if (raf != null) {
                        try { raf.getFD().sync(); } catch (IOException ignored) {}
                    }
                }
            }
            // Takes {file number, lock type}; type 1 asks for a shared lock and anything else for
            // an exclusive one, covering the whole file. tryLock never blocks: a lock held by
            // another process gives null, and an overlapping lock in this JVM throws, both
            // answering 0.
            case 61 -> {
                if (arg.isSeq() && arg.asSeq().length() >= 2) {
                    long fn = arg.asSeq().get(0).toIntCoerce();
                    long ltype = arg.asSeq().get(1).toIntCoerce();
                    RandomAccessFile raf = openFiles.get(fn);
                    if (raf != null) {
                        try {
                            boolean shared = (ltype == 1);
                            FileLock fl = raf.getChannel().tryLock(0, Long.MAX_VALUE, shared);
                            if (fl != null) {
                                fileLocks.put(fn, fl);
                                outRes[0] = Value.fromInt(1L);
                                return true;
                            }
                        } catch (Exception ignored) {}
                    }
                }
                outRes[0] = Value.fromInt(0L); 
            }
            // Accepts {file number} or a bare number. It always answers 1, even when no lock was
            // held.
            case 62 -> {
                long fn = -1L;
                if (arg.isSeq() && arg.asSeq().length() >= 1) {
                    fn = arg.asSeq().get(0).toIntCoerce();
                } else if (arg.isAtom()) {
                    fn = arg.toIntCoerce();
                }
                if (fn >= 0) {
                    FileLock fl = fileLocks.remove(fn);
                    if (fl != null) {
                        try { fl.release(); } catch (Exception ignored) {}
                    }
                }
                outRes[0] = Value.fromInt(1L);
            }
            // Changes only the VM's own working directory. The process working directory stays as
            // it is, and a path that is not a directory answers 0.
            case 63 -> {
                Path p = resolvePath(arg.toUtf8String());
                if (Files.isDirectory(p)) { currentWorkingDir = p; outRes[0] = Value.fromInt(1L); }
                else outRes[0] = Value.fromInt(0L);
            }
            // The time is in seconds and may be fractional; 0.25 sleeps 250 ms and values of 0 or
            // below return at once. An interrupt cuts the sleep short and sets the thread's
            // interrupt flag again.
            case 64 -> { double secs = arg.asF64(); if (secs > 0) { try { Thread.sleep((long)(secs * 1000.0)); } catch (InterruptedException e) { Thread.currentThread().interrupt(); } } }
            // The only request that returns false, telling the caller that a runtime error has
            // been raised.
            case 67 -> { runtimeError(frame, "crash(): " + arg.toUtf8String()); return false; }
            // Takes {pattern, options}. The pattern is converted to Java syntax by
            // translatePosixRegex before compiling. Option bits map as 1 case-insensitive, 2
            // multiline, 4 dot matches newline and 8 comments, so options 5 give CASE_INSENSITIVE
            // and DOTALL.
            case 68 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    // Read byte for byte like the subject in request 70, so non-ASCII text matches.
                    String rawPat = new String(arg.asSeq().get(0).toRawBytes(), StandardCharsets.ISO_8859_1);
                    String translated = translatePosixRegex(rawPat);
                    long opts = arg.asSeq().get(1).toIntCoerce();
                    int flags = 0;
                    if ((opts & 0x01) != 0) flags |= Pattern.CASE_INSENSITIVE;
                    if ((opts & 0x02) != 0) flags |= Pattern.MULTILINE;
                    if ((opts & 0x04) != 0) flags |= Pattern.DOTALL;
                    if ((opts & 0x08) != 0) flags |= Pattern.COMMENTS;
                    try {
                        Pattern pat = Pattern.compile(translated, flags);
                        lastRegexError = "";
                        CompiledRegex cr = new CompiledRegex(translated, pat);
                        compiledRegexes.add(cr);
                        // The index is taken after add, so it is 0-based; it is written into the
                        // returned string's metadata rather than answered as an integer.
                        int reId = compiledRegexes.size() - 1;
                        Value seqV = Value.fromString(translated);
                        seqV.asSeq().regexId = reId;   // stash engine id in the seq metadata
                        outRes[0] = seqV;
                    } catch (Exception e) {
                        // A failed compile records its message for request 95 and answers 0; a
                        // later successful compile clears it.
                        lastRegexError = e.getMessage() != null ? e.getMessage() : "Regex compile error";
                        outRes[0] = Value.fromInt(0L);
                    }
                } else outRes[0] = Value.fromInt(0L);
            }


            // Takes at least six elements: {regex, subject, length, unused, start, unused}. It
            // answers -4 for a regex that is not a compiled handle, and -1 for no match, a null
            // subject address or a start beyond the end.
            case 70 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 6) {
                    Sequence s = arg.asSeq();
                    if (!s.get(0).isSeq()) { outRes[0] = Value.fromInt(-4L); return true; }
                    int reId = s.get(0).asSeq().regexId;
                    if (reId < 0 || reId >= compiledRegexes.size()) { outRes[0] = Value.fromInt(-4L); return true; }
                    CompiledRegex cr = compiledRegexes.get(reId);

                    byte[] subjectBytes;
                    if (s.get(1).isSeq()) {
                        // A sequence subject is matched as its raw bytes; an atom is read as an
                        // address holding length bytes of native memory.
                        subjectBytes = s.get(1).toRawBytes();
                    } else {
                        long addr = s.get(1).toIntCoerce();
                        int len = (int) Math.max(0, s.get(2).toIntCoerce());
                        if (addr == 0L) { outRes[0] = Value.fromInt(-1L); return true; }
                        // A negative length is clamped to 0; the bytes are copied out of native
                        // memory before matching.
                        subjectBytes = MemorySegment.ofAddress(addr).reinterpret(len)
                                                   .toArray(java.lang.foreign.ValueLayout.JAVA_BYTE);
                    }

                    // Starts of 1 or less all begin at offset 0.
                    int startFrom = (int) Math.max(1, s.get(4).toIntCoerce()) - 1;   // 1-based → 0-based
                    // A start equal to the length is allowed, so a pattern that can match empty
                    // still matches at the very end.
                    if (startFrom > subjectBytes.length) { outRes[0] = Value.fromInt(-1L); return true; }

                    // ISO-8859-1 turns each byte into exactly one char, so char offsets equal byte
                    // offsets; a multibyte UTF-8 character is seen as separate chars.
                    String hayIso = new String(subjectBytes, StandardCharsets.ISO_8859_1);
                    Matcher m = cr.pattern.matcher(hayIso);
                    if (!m.find(startFrom)) { outRes[0] = Value.fromInt(-1L); return true; }

                    // Each group gives {1-based start, end}. The exclusive 0-based end equals the
                    // inclusive 1-based end, so matching "b" in "abc" gives {2,2}; an empty match
                    // at offset 0 gives {1,0}, and a group that took no part gives {0,0}.
                    int nmatch = m.groupCount() + 1;   // group 0 = whole match + group 1..N
                    Sequence matches = new Sequence(nmatch);
                    for (int i = 0; i < nmatch; i++) {
                        Sequence pair = new Sequence(2);
                        int st = m.start(i);          // -1 when group did not participate
                        int en = m.end(i);
                        if (st >= 0) {
                            pair.setElement(0, Value.fromInt(st + 1));   // 0-based → 1-based
                            pair.setElement(1, Value.fromInt(en));
                        } else {
                            pair.setElement(0, Value.fromInt(0L));
                            pair.setElement(1, Value.fromInt(0L));
                        }
                        matches.setElement(i, Value.fromSeq(pair));
                    }
                    outRes[0] = Value.fromSeq(matches);
                } else outRes[0] = Value.fromInt(-1L);
            }

            // Takes {regex, text, replacement, unused, start, limit}; a limit of 0 or below means
            // replace every match. Text before the start is copied unchanged, and a bad handle
            // answers 0.
            case 71 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 6) {
                    Sequence s = arg.asSeq();
                    if (!s.get(0).isSeq()) { outRes[0] = Value.fromInt(0L); return true; }
                    int reId = s.get(0).asSeq().regexId;
                    if (reId < 0 || reId >= compiledRegexes.size()) { outRes[0] = Value.fromInt(0L); return true; }
                    CompiledRegex cr = compiledRegexes.get(reId);

                    String str = new String(s.get(1).toRawBytes(), StandardCharsets.ISO_8859_1);
                    String rep = new String(s.get(2).toRawBytes(), StandardCharsets.ISO_8859_1);
                    int pos = (int) Math.max(1, s.get(4).toIntCoerce()) - 1;   // 1-based → 0-based
                    long limit = s.get(5).toIntCoerce();
                    if (limit <= 0) limit = Long.MAX_VALUE;

                    StringBuilder out = new StringBuilder(str.length() + 16);
                    // Math.min keeps a start past the end from overrunning the copy.
                    out.append(str, 0, Math.min(pos, str.length()));
                    Matcher m = cr.pattern.matcher(str);
                    // Each pass copies the text between the last position and this match, then the
                    // expanded replacement, until the text, the limit or the matches run out.
                    while (pos <= str.length() && limit > 0 && m.find(pos)) {
                        out.append(str, pos, m.start());
                        int nmatch = m.groupCount() + 1;
                        // "\\" followed by one digit inserts that group (a group that took no part
                        // adds nothing), "\\n", "\\r" and "\\t" insert control characters, any
                        // other escaped char is inserted as itself, and a final lone backslash is
                        // copied as is. With pattern "(a)" and replacement "<\\1>", "xay" becomes
                        // "x<a>y".
                        for (int ri = 0; ri < rep.length(); ri++) {
                            char c = rep.charAt(ri);
                            if (c == '\\' && ri + 1 < rep.length()) {
                                ri++; char nc = rep.charAt(ri);
                                if (nc >= '0' && nc <= '9') {
                                    int g = nc - '0';
                                    if (g < nmatch && m.start(g) >= 0)
                                        out.append(str, m.start(g), m.end(g));
                                } else if (nc == 'n') out.append('\n');
                                else if (nc == 'r') out.append('\r');
                                else if (nc == 't') out.append('\t');
                                else out.append(nc);
                            } else out.append(c);
                        }
                        int nextPos = m.end();
                        // An empty match would find the same spot forever, so one source char is
                        // copied and the position moves on past it. Pattern "x*" with replacement
                        // "-" turns "ab" into "-a-b-", and "$" turns "ab" into "ab-".
                        if (nextPos == m.start()) {
                            if (nextPos < str.length()) out.append(str.charAt(nextPos));
                            pos = nextPos + 1;
                        } else {
                            pos = nextPos;
                        }
                        limit--;
                    }
                    // Appends whatever text follows the last match.
                    if (pos < str.length()) out.append(str.substring(pos));
                    // Converted back through ISO-8859-1, so every byte survives the round trip
                    // unchanged.
                    outRes[0] = Value.fromRawBytes(out.toString().getBytes(StandardCharsets.ISO_8859_1));
                } else outRes[0] = Value.fromInt(0L);
            }


            // Takes {name, value, overwrite?}, where overwrite defaults to 1. When overwrite is 0
            // and the name already exists (present in the overrides or the process environment and
            // not marked unset), nothing changes and the answer is still 1.
            case 73 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    String k = arg.asSeq().get(0).toUtf8String();
                    String v = arg.asSeq().get(1).toUtf8String();
                    int ov = arg.asSeq().size() >= 3 ? (int) arg.asSeq().get(2).toIntCoerce() : 1;
                    boolean exists = !envUnset.contains(k)
                            && (envOverrides.containsKey(k) || System.getenv(k) != null);
                    if (ov != 0 || !exists) {
                        envUnset.remove(k);
                        envOverrides.put(k, v);
                        if (MH_SETENV != null) {
                            // The confined arena frees the two C strings when the block exits,
                            // after the native setenv call has returned; native failures are
                            // ignored because the Java-side override already holds the value.
                            try (Arena arena = Arena.ofConfined()) {
                                MH_SETENV.invokeExact(arena.allocateFrom(k), arena.allocateFrom(v), ov);
                            } catch (Throwable ignored) {}
                        }
                    }
                    // A bad argument shape skips this assignment and keeps the preset 0.
                    outRes[0] = Value.fromInt(1L);
                }
            }

            case 74 -> {

                // A sequence whose first element is a string is read as {name, ...}; anything
                // else, including a bare string, is the name itself.
                Value kVal = (arg.isSeq() && arg.asSeq().size() > 0 && arg.asSeq().get(0).isSeq()) ? arg.asSeq().get(0) : arg;
                String k = kVal.toUtf8String();
                envOverrides.remove(k);
                // The unset mark makes the name count as absent even though System.getenv may
                // still report it; the answer is always 1.
                envUnset.add(k);
                if (MH_UNSETENV != null) {
                    try (Arena arena = Arena.ofConfined()) {
                        MH_UNSETENV.invokeExact(arena.allocateFrom(k));
                    } catch (Throwable ignored) {}
                }
                outRes[0] = Value.fromInt(1L);
            }
            case 75 -> {
                // A fixed eight-element record of integers, strings and a float; the argument is
                // not read.
                Sequence seq = new Sequence(8);
                seq.setElement(0, Value.fromInt(4L));
                seq.setElement(1, Value.fromInt(1L));
                seq.setElement(2, Value.fromInt(0L));
                seq.setElement(3, Value.fromString("release"));
                seq.setElement(4, Value.fromString("intpret-jdk25"));
                seq.setElement(5, Value.fromInt(1L));
                seq.setElement(6, Value.fromString("2026-11-07"));
                seq.setElement(7, Value.fromF64(0.0));
                outRes[0] = Value.fromSeq(seq);
            }
            case 76 -> {
                // Answers {system name, host name, OS version, label, architecture, empty}. The
                // host name falls back to "localhost" when lookup fails, and version and
                // architecture come from system properties with defaults.
                Sequence seq = new Sequence(6);
                seq.setElement(0, Value.fromString("Linux"));
                String host = "localhost";
                try { host = java.net.InetAddress.getLocalHost().getHostName(); } catch (Exception ignored) {}
                seq.setElement(1, Value.fromString(host));
                seq.setElement(2, Value.fromString(System.getProperty("os.version", "6.0")));
                seq.setElement(3, Value.fromString("#1 SMP"));
                seq.setElement(4, Value.fromString(System.getProperty("os.arch", "x86_64")));
                seq.setElement(5, Value.fromString(""));
                outRes[0] = Value.fromSeq(seq);
            }
            case 77 -> {
                // Looks up a service name, taking {name, protocol?}, in a small built-in table
                // without regard to case. It answers -15 for a bad argument and -28 for an unknown
                // name; the protocol is echoed back, defaults to "tcp", and does not affect the
                // port.
                if (!arg.isSeq() || arg.asSeq().size() == 0 || !arg.asSeq().get(0).isSeq()) { outRes[0] = Value.fromInt(-15L); return true; }
                Sequence s = arg.asSeq();
                String name = s.get(0).toUtf8String();
                String proto = s.size() >= 2 && s.get(1).isSeq() ? s.get(1).toUtf8String() : "tcp";
                int port = switch (name.toLowerCase(java.util.Locale.ROOT)) {
                    case "http" -> 80; case "https" -> 443; case "ssh" -> 22; case "ftp" -> 21; case "smtp" -> 25;
                    case "dns", "domain" -> 53; case "telnet" -> 23; case "echo" -> 7;
                    case "postgresql", "postgres" -> 5432;
                    default -> -1;
                };
                if (port < 0) { outRes[0] = Value.fromInt(-28L); return true; }
                Sequence res = new Sequence(3);
                res.setElement(0, Value.fromString(name));
                res.setElement(1, Value.fromString(proto.isEmpty() ? "tcp" : proto));
                res.setElement(2, Value.fromInt(port));
                outRes[0] = Value.fromSeq(res);
            }
            // The reverse of request 77. Port 53 gives "domain", although both "dns" and "domain"
            // map forward to 53.
            case 78 -> {
                if (!arg.isSeq() || arg.asSeq().size() == 0) { outRes[0] = Value.fromInt(-15L); return true; }
                Sequence s = arg.asSeq();
                int port = (int) s.get(0).toIntCoerce();
                String proto = s.size() >= 2 && s.get(1).isSeq() ? s.get(1).toUtf8String() : "tcp";
                String name = switch (port) {
                    case 80 -> "http"; case 443 -> "https"; case 22 -> "ssh"; case 21 -> "ftp"; case 25 -> "smtp";
                    case 53 -> "domain"; case 23 -> "telnet"; case 7 -> "echo"; case 5432 -> "postgresql";
                    default -> "";
                };
                if (name.isEmpty()) { outRes[0] = Value.fromInt(-28L); return true; }
                Sequence res = new Sequence(3);
                res.setElement(0, Value.fromString(name));
                res.setElement(1, Value.fromString(proto.isEmpty() ? "tcp" : proto));
                res.setElement(2, Value.fromInt(port));
                outRes[0] = Value.fromSeq(res);
            }
            // Both ids resolve a host to {canonical name, empty aliases, distinct IP strings in
            // resolver order, family}. The family is 10 when the first address is IPv6 and 2
            // otherwise. Duplicate addresses are listed once, -11 means a bad argument and -12 an
            // unknown host.
            case 79, 80 -> {
                if (!arg.isSeq() || arg.asSeq().size() == 0 || !arg.asSeq().get(0).isSeq()) { outRes[0] = Value.fromInt(-11L); return true; }
                String host = arg.asSeq().get(0).toUtf8String();
                try {
                    java.net.InetAddress[] addrs = java.net.InetAddress.getAllByName(host);
                    if (addrs == null || addrs.length == 0) { outRes[0] = Value.fromInt(-12L); return true; }
                    // getCanonicalHostName may do a reverse lookup, so this step can block on name
                    // resolution.
                    String canon = addrs[0].getCanonicalHostName();
                    int addrType = addrs[0] instanceof java.net.Inet6Address ? 10 : 2;
                    Sequence ips = new Sequence();
                    java.util.Set<String> seen = new java.util.HashSet<>();
                    for (java.net.InetAddress ia : addrs) {
                        String ip = ia.getHostAddress();
                        if (seen.add(ip)) ips.addElement(Value.fromString(ip));
                    }
                    Sequence res = new Sequence(4);
                    res.setElement(0, Value.fromString(canon));
                    res.setElement(1, Value.emptySeq());
                    res.setElement(2, Value.fromSeq(ips));
                    res.setElement(3, Value.fromInt(addrType));
                    outRes[0] = Value.fromSeq(res);
                } catch (java.net.UnknownHostException uhe) {
                    outRes[0] = Value.fromInt(-12L);
                }
            }

            // Takes {family, type, protocol}; fewer than three elements return with the preset 0.
            // The answer is the handle {id, 0}, and later socket requests read the id from element
            // 0 of that handle.
            case 81 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 3) return true;
                Sequence s = arg.asSeq();
                int af = (int) s.get(0).toIntCoerce();     // 2 = IPv4, 10 = IPv6
                int type = (int) s.get(1).toIntCoerce();  // SOCK_STREAM=1, SOCK_DGRAM=2
                // The id is taken before the channel opens, so a failed open still uses up an id.
                long sockId = nextSocketId.getAndIncrement();
                ManagedSocket ms = new ManagedSocket(sockId, af, type);
                try {
                    java.net.ProtocolFamily pf = (af == 10)
                        ? java.net.StandardProtocolFamily.INET6
                        : java.net.StandardProtocolFamily.INET;
                    if (type == 2) { // SOCK_DGRAM -> UDP
                        ms.udpChan = java.nio.channels.DatagramChannel.open(pf);
                        ms.udpChan.configureBlocking(true);
                    } else {         // SOCK_STREAM -> TCP (client default)
                        // Any type other than 2 opens a TCP client channel; request 87 later swaps
                        // it for a server channel when a TCP socket is bound.
                        ms.tcpClient = java.nio.channels.SocketChannel.open(pf);
                        ms.tcpClient.configureBlocking(true);
                    }
                    openSockets.put(sockId, ms);
                    Sequence res = new Sequence(2);
                    res.setElement(0, Value.fromInt(sockId));
                    res.setElement(1, Value.fromInt(0L));
                    outRes[0] = Value.fromSeq(res);
                } catch (IOException e) {
                    outRes[0] = Value.fromInt(-15L); // -errno
                }
            }
            // Removes and closes the socket; an unknown id still answers 0.
            case 82 -> {
                if (arg.isSeq() && arg.asSeq().size() > 0 && arg.asSeq().get(0).isSeq()) {
                    long sockId = arg.asSeq().get(0).asSeq().get(0).toIntCoerce();
                    ManagedSocket ms = openSockets.remove(sockId);
                    if (ms != null) ms.closeQuietly();
                    outRes[0] = Value.fromInt(0L); // 0 success
                }
            }
            // Takes {socket, how}: 0 shuts input, 1 output, 2 both. It applies only to TCP client
            // channels, ignores errors and answers 0.
            case 83 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2 && arg.asSeq().get(0).isSeq()) {
                    long sockId = arg.asSeq().get(0).asSeq().get(0).toIntCoerce();
                    int how = (int) arg.asSeq().get(1).toIntCoerce();
                    ManagedSocket ms = openSockets.get(sockId);
                    if (ms != null && ms.tcpClient != null) {
                        try {
                            if (how == 0 || how == 2) ms.tcpClient.shutdownInput();
                            if (how == 1 || how == 2) ms.tcpClient.shutdownOutput();
                        } catch (IOException ignored) {}
                    }
                    outRes[0] = Value.fromInt(0L);
                }
            }
            // Takes {socket, host, port}; an empty host means the loopback address of the socket's
            // family. It answers 0 on success, -32 for an unknown socket and -8 when the address
            // or the connect fails.
            case 84 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 3 || !arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                Sequence s = arg.asSeq();
                long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                String host = s.get(1).toUtf8String();
                int port = (int) s.get(2).toIntCoerce();
                ManagedSocket ms = openSockets.get(sockId);
                if (ms == null) { outRes[0] = Value.fromInt(-32L); return true; } // EPIPE
                try {
                    if (host.isEmpty()) host = (ms.family == 10) ? "::1" : "127.0.0.1";
                    java.net.InetSocketAddress isa = new java.net.InetSocketAddress(
                        java.net.InetAddress.getByName(host), port);
                    if (ms.tcpClient != null) {
                        // Reopen a closed channel before connecting
                        if (!ms.tcpClient.isOpen()) {
                            java.net.ProtocolFamily pf = ms.family == 10
                                ? java.net.StandardProtocolFamily.INET6
                                : java.net.StandardProtocolFamily.INET;
                            ms.tcpClient = java.nio.channels.SocketChannel.open(pf);
                            ms.tcpClient.configureBlocking(true);
                        }
                        ms.tcpClient.connect(isa);
                    } else if (ms.udpChan != null) {
                        // For UDP, connect only fixes the default peer; no handshake takes place.
                        ms.udpChan.connect(isa);
                    }
                    outRes[0] = Value.fromInt(0L); // Success
                } catch (IOException e) {
                    // Reset channel so the next connect attempt starts fresh
                    try {
                        // A failed connect leaves the channel closed, or open when the host did
                        // not resolve, so it is closed and a new one is opened now; the next
                        // connect has a usable channel.
                        if (ms.tcpClient != null) {
                            ms.tcpClient.close();
                            java.net.ProtocolFamily pf = ms.family == 10
                                ? java.net.StandardProtocolFamily.INET6
                                : java.net.StandardProtocolFamily.INET;
                            ms.tcpClient = java.nio.channels.SocketChannel.open(pf);
                            ms.tcpClient.configureBlocking(true);
                        }
                    } catch (IOException ignored) {}
                    outRes[0] = Value.fromInt(-8L);
                }
            }
            // Takes {socket, data, flags} on TCP client sockets only. It writes until the buffer
            // is empty or a write makes no progress, and answers the byte count; -32 means no such
            // TCP client and -9 an I/O error.
            case 85 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 3 || !arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                Sequence s = arg.asSeq();
                long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                byte[] data = s.get(1).toRawBytes();
                ManagedSocket ms = openSockets.get(sockId);
                if (ms == null || ms.tcpClient == null) { outRes[0] = Value.fromInt(-32L); return true; }
                try {
                    java.nio.ByteBuffer buf = java.nio.ByteBuffer.wrap(data);
                    int total = 0;
                    while (buf.hasRemaining()) {
                        int n = ms.tcpClient.write(buf);
                        if (n <= 0) break;
                        total += n;
                    }
                    outRes[0] = Value.fromInt(total);
                } catch (IOException e) {
                    outRes[0] = Value.fromInt(-9L); // EBADF
                }
            }
            // One blocking read of at most 8192 bytes, which may return fewer than are waiting.
            // End of stream answers an empty sequence, and errors answer -9.
            case 86 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2 || !arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                Sequence s = arg.asSeq();
                long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                ManagedSocket ms = openSockets.get(sockId);
                if (ms == null || ms.tcpClient == null) { outRes[0] = Value.fromInt(-32L); return true; }
                try {
                    java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(8192);
                    int got = ms.tcpClient.read(buf);
                    if (got < 0) {
                        outRes[0] = Value.emptySeq(); // empty sequence signals EOF
                    } else {
                        byte[] bytes = new byte[got];
                        buf.flip(); buf.get(bytes);
                        outRes[0] = Value.fromRawBytes(bytes);
                    }
                } catch (IOException e) {
                    outRes[0] = Value.fromInt(-9L);
                }
            }
            // Takes {socket, host, port}; an empty host means the wildcard address. A UDP socket
            // binds in place with SO_REUSEADDR taken from reuseAddr. Any other socket drops its
            // client channel for a server channel with a backlog of 64, so afterwards it can
            // accept but no longer connect or send. Failure answers -2.
            case 87 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 3 || !arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                Sequence s = arg.asSeq();
                long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                String host = s.get(1).toUtf8String();
                int port = (int) s.get(2).toIntCoerce();
                ManagedSocket ms = openSockets.get(sockId);
                if (ms == null) { outRes[0] = Value.fromInt(-32L); return true; }
                try {
                    if (host.isEmpty()) host = (ms.family == 10) ? "::" : "0.0.0.0";
                    java.net.InetSocketAddress isa = new java.net.InetSocketAddress(
                        java.net.InetAddress.getByName(host), port);
                    if (ms.sockType == 2 && ms.udpChan != null) {
                        ms.udpChan.setOption(java.net.StandardSocketOptions.SO_REUSEADDR, ms.reuseAddr);
                        ms.udpChan.bind(isa);
                    } else {
                        if (ms.tcpClient != null) { ms.tcpClient.close(); ms.tcpClient = null; }
                        java.net.ProtocolFamily pf = ms.family == 10
                            ? java.net.StandardProtocolFamily.INET6
                            : java.net.StandardProtocolFamily.INET;
                        ms.tcpServer = java.nio.channels.ServerSocketChannel.open(pf);
                        ms.tcpServer.configureBlocking(true);
                        ms.tcpServer.setOption(java.net.StandardSocketOptions.SO_REUSEADDR, ms.reuseAddr);
                        // ServerSocketChannel.bind also starts listening, which is why request 88
                        // only checks its argument.
                        ms.tcpServer.bind(isa, 64); // Backlog
                    }
                    outRes[0] = Value.fromInt(0L);
                } catch (IOException e) {
                    outRes[0] = Value.fromInt(-2L);
                }
            }
            // Checks the argument shape only: a socket handle plus a backlog answers 0, anything
            // else -15.
            case 88 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2 && arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(0L);
                } else outRes[0] = Value.fromInt(-15L);
            }
            case 89 -> {
                if (!arg.isSeq() || arg.asSeq().size() == 0 || !arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                long srvId = arg.asSeq().get(0).asSeq().get(0).toIntCoerce();
                ManagedSocket srvMs = openSockets.get(srvId);
                if (srvMs == null || srvMs.tcpServer == null) { outRes[0] = Value.fromInt(-32L); return true; }
                try {
                    java.nio.channels.SocketChannel clientChan = srvMs.tcpServer.accept();
                    // accept returns null only in non-blocking mode, which this server channel is
                    // not in, but the check still answers -5.
                    if (clientChan == null) { outRes[0] = Value.fromInt(-5L); return true; } // EIO
                    clientChan.configureBlocking(true);
                    long clientId = nextSocketId.getAndIncrement();
                    ManagedSocket cliMs = new ManagedSocket(clientId, srvMs.family, 1);
                    cliMs.tcpClient = clientChan;
                    openSockets.put(clientId, cliMs);
                    String clientIp = "127.0.0.1";
                    if (clientChan.getRemoteAddress() instanceof java.net.InetSocketAddress raddr && raddr.getAddress() != null) {
                        clientIp = formatIpAddress(raddr.getAddress());
                    }
                    Sequence clientSock = new Sequence(2);
                    clientSock.setElement(0, Value.fromInt(clientId));
                    clientSock.setElement(1, Value.fromInt(0L));
                    Sequence res = new Sequence(2);
                    res.setElement(0, Value.fromSeq(clientSock));
                    res.setElement(1, Value.fromString(clientIp));
                    outRes[0] = Value.fromSeq(res);
                } catch (IOException e) {
                    outRes[0] = Value.fromInt(-15L);
                }
            }
            // Takes {socket, level, option, value}; the level is not read. The value is stored
            // under the option name, and reuseAddr follows the latest value whatever the option
            // name was, for bind to use. It answers 1 even for an unknown socket.
            case 90 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 4 && arg.asSeq().get(0).isSeq()) {
                    Sequence s = arg.asSeq();
                    long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                    int optname = (int) s.get(2).toIntCoerce();
                    int optval  = (int) s.get(3).toIntCoerce();
                    ManagedSocket ms = openSockets.get(sockId);
                    if (ms != null) {
                        ms.options.put(optname, optval);
                        ms.reuseAddr = (optval != 0);
                    }
                    outRes[0] = Value.fromInt(1L);
                } else outRes[0] = Value.fromInt(-15L);
            }
            // Option 3 reports the socket type; any other option gives the last stored value, or 0
            // if none was set.
            case 91 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 3 && arg.asSeq().get(0).isSeq()) {
                    Sequence s = arg.asSeq();
                    long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                    int optname = (int) s.get(2).toIntCoerce();
                    ManagedSocket ms = openSockets.get(sockId);
                    if (ms != null) {
                        // SO_TYPE = 3 returns the socket type (1 or 2)
                        if (optname == 3) outRes[0] = Value.fromInt(ms.sockType);
                        else outRes[0] = Value.fromInt(ms.options.getOrDefault(optname, 0));
                    } else outRes[0] = Value.fromInt(0L);
                } else outRes[0] = Value.fromInt(-15L);
            }
            // Takes {read list, write list, unused, sockets, usec, sec}; the timeout is sec*1000 +
            // usec/1000 ms but at least 1, so 2 s and 250000 us give 2250. With no sockets the
            // answer is empty at once; otherwise the wait lasts at most 10 ms.
            case 92 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 6) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                Sequence s = arg.asSeq();
                Sequence rList  = s.get(0).isSeq() ? s.get(0).asSeq() : null;
                Sequence wList  = s.get(1).isSeq() ? s.get(1).asSeq() : null;
                Sequence aList  = s.get(3).isSeq() ? s.get(3).asSeq() : null;
                long usec = s.get(4).toIntCoerce();
                long sec  = s.get(5).toIntCoerce();
                long timeoutMs = Math.max(1L, sec * 1000L + usec / 1000L);

                // Simulate non-blocking event loop wait time
                if (aList == null || aList.size() == 0) {
                    outRes[0] = Value.emptySeq();
                } else {
                    try { Thread.sleep(Math.min(10L, timeoutMs)); } catch (InterruptedException ignored) {}
                    // Readiness is taken from list membership alone: a socket counts as readable
                    // if it is in the read list and writable if it is in the write list, no
                    // channel is polled, and the exception flag is always 0.
                    Sequence res = new Sequence(aList.size());
                    for (int i = 0; i < aList.size(); i++) {
                        Value sockVal = aList.get(i);
                        // A malformed entry gets id -1 and is still echoed back in its result
                        // item.
                        long id = (sockVal.isSeq() && sockVal.asSeq().size() > 0)
                            ? sockVal.asSeq().get(0).toIntCoerce() : -1L;
                        boolean wantRead  = listContainsSocket(rList, id);
                        boolean wantWrite = listContainsSocket(wList, id);
                        // Returns {sockId, read_ready, write_ready, except}
                        Sequence item = new Sequence(4);
                        item.setElement(0, sockVal);
                        item.setElement(1, Value.fromInt(wantRead  ? 1L : 0L));
                        item.setElement(2, Value.fromInt(wantWrite ? 1L : 0L));
                        item.setElement(3, Value.fromInt(0L));
                        res.setElement(i, Value.fromSeq(item));
                    }
                    outRes[0] = Value.fromSeq(res);
                }
            }
            // Takes {socket, data, flags, host, port}; the flags element is not read. It works on
            // UDP sockets only, an empty host means loopback, and it answers the bytes sent, or
            // -32 or -15 on failure.
            case 93 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 5 || !arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                Sequence s = arg.asSeq();
                long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                byte[] data = s.get(1).toRawBytes();
                String host = s.get(3).toUtf8String();
                int port = (int) s.get(4).toIntCoerce();
                ManagedSocket ms = openSockets.get(sockId);
                if (ms == null || ms.udpChan == null) { outRes[0] = Value.fromInt(-32L); return true; }
                try {
                    if (host.isEmpty()) host = (ms.family == 10) ? "::1" : "127.0.0.1";
                    java.net.InetSocketAddress target = new java.net.InetSocketAddress(
                        java.net.InetAddress.getByName(host), port);
                    int sent = ms.udpChan.send(java.nio.ByteBuffer.wrap(data), target);
                    outRes[0] = Value.fromInt(sent);
                } catch (IOException e) {
                    outRes[0] = Value.fromInt(-15L);
                }
            }
            // Blocks until one datagram arrives. The buffer holds 8192 bytes and DatagramChannel
            // drops the rest of a longer datagram. The answer is {peer IP, peer port, bytes}.
            case 94 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2 || !arg.asSeq().get(0).isSeq()) {
                    outRes[0] = Value.fromInt(-15L); return true;
                }
                Sequence s = arg.asSeq();
                long sockId = s.get(0).asSeq().get(0).toIntCoerce();
                ManagedSocket ms = openSockets.get(sockId);
                if (ms == null || ms.udpChan == null) { outRes[0] = Value.fromInt(-32L); return true; }
                try {
                    java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocate(8192);
                    java.net.SocketAddress sa = ms.udpChan.receive(buf);
                    if (sa instanceof java.net.InetSocketAddress isa) {
                        buf.flip();
                        byte[] bytes = new byte[buf.remaining()];
                        buf.get(bytes);
                        String peerIp = formatIpAddress(isa.getAddress());
                        Sequence res = new Sequence(3);
                        res.setElement(0, Value.fromString(peerIp));
                        res.setElement(1, Value.fromInt(isa.getPort()));
                        res.setElement(2, Value.fromRawBytes(bytes));
                        outRes[0] = Value.fromSeq(res);
                    } else outRes[0] = Value.fromInt(-15L);
                } catch (IOException e) {
                    outRes[0] = Value.fromInt(-15L);
                }
            }
            case 95 -> {
                // Returns 0 if the last regex compile succeeded, or the error message string.
                if (lastRegexError.isEmpty()) outRes[0] = Value.fromInt(0L);
                else outRes[0] = Value.fromString(lastRegexError);
            }
            case 96 -> {
                // Returns cached socket errno.
                outRes[0] = Value.fromInt(lastSockErrno);
            }
            case 97 -> {
                // Returns the number of capturing groups in the compiled regex.
                if (arg.isSeq() && arg.asSeq().size() > 0 && arg.asSeq().get(0).isSeq()) {
                    int reId = arg.asSeq().get(0).asSeq().regexId;
                    if (reId >= 0 && reId < compiledRegexes.size()) {
                        outRes[0] = Value.fromInt(compiledRegexes.get(reId).groupCount);
                        return true;
                    }
                }
                outRes[0] = Value.fromInt(0L);
            }

            // Splits 64 random bits into {low 32, high 32}, each masked so both are non-negative.
            case 98 -> { Sequence seq = new Sequence(2); long r = rng.nextLong(); seq.setElement(0, Value.fromInt(r & 0xFFFFFFFFL)); seq.setElement(1, Value.fromInt((r >>> 32) & 0xFFFFFFFFL)); outRes[0] = Value.fromSeq(seq); }
            case 99 -> { outRes[0] = Value.fromInt(1L); }
            // Converts 10 bytes of 80-bit extended precision to a double through f80ToDouble; each
            // element is masked to a byte, and fewer than 10 elements answer 0.0.
            case 101 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 10) {
                    byte[] bytes = new byte[10]; for (int i = 0; i < 10; i++) bytes[i] = (byte)(arg.asSeq().get(i).toIntCoerce() & 0xFFL);
                    outRes[0] = Value.fromF64(f80ToDouble(bytes));
                } else outRes[0] = Value.fromF64(0.0);
            }
            case 102 -> { outRes[0] = Value.fromF64(Double.POSITIVE_INFINITY); }

            // Lists routine names from the outermost frame to the innermost. Frames without a
            // routine are skipped, so the list can be shorter than frameDepth.
            case 103 -> {
                Sequence seq = new Sequence();
                for (int fi = 0; fi < frameDepth; fi++) {
                    CallFrame cf = frameStack[fi];
                    if (cf.routine != null) seq.addElement(Value.fromString(cf.routine.name));
                }
                outRes[0] = Value.fromSeq(seq);
            }

            // The inverse of request 101: doubleToF80 gives 10 bytes, answered as unsigned values
            // from 0 to 255.
            case 105 -> {
                byte[] bytes = doubleToF80(arg.asF64());
                Sequence seq = new Sequence(10);
                for (int i = 0; i < 10; i++) seq.setElement(i, Value.fromInt(bytes[i] & 0xFFL));
                outRes[0] = Value.fromSeq(seq);
            }
            case 106 -> {
                Sequence seq = new Sequence(2); seq.setElement(0, Value.fromString("X86_64")); seq.setElement(1, Value.fromInt(0L)); outRes[0] = Value.fromSeq(seq);
            }
            // Requests 200 to 204 hand the whole argument to the HTTP helpers, which build the
            // result.
            case 200 -> { outRes[0] = execHttpRequest(arg); }
            case 201 -> { outRes[0] = execHttpServerNew(arg); }
            case 202 -> { outRes[0] = execHttpServerAccept(arg); }
            case 203 -> { outRes[0] = execHttpServerReply(arg); }
            case 204 -> { outRes[0] = execHttpServerClose(arg); }
            case 205 -> {
                // Both streams are flushed before the worker starts, so output written before the
                // split is out before the worker's own output.
                System.out.flush();
                System.err.flush();
                long pid = nextWorkerPid.getAndIncrement();
                // The child VM is built from this one plus the destination register, and resumes
                // on its own virtual thread. The caller gets the worker pid at once, without
                // waiting.
                VM childVm = new VM(this, destAbsReg);
                Thread t = Thread.ofVirtual().name("eui-worker-" + pid).start(childVm::resumeExecution);
                workerThreads.put(pid, t);
                outRes[0] = Value.fromInt(pid);
            }
            // Takes {pid, signal}. The worker is removed before stopping, so a pid can be handled
            // only once; a positive signal interrupts it, and any signal waits up to 1.5 s. The
            // answer is 1 when the pid was known, even if the thread is still alive, and 0
            // otherwise.
            case 206 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    long pid = arg.asSeq().get(0).toIntCoerce();
                    int sig = (int) arg.asSeq().get(1).toIntCoerce();
                    Thread t = workerThreads.remove(pid);
                    if (t != null) {
                        if (sig > 0) {
                            t.interrupt();
                        }
                        try {
                            t.join(1500);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                        }
                        outRes[0] = Value.fromInt(1L);
                    } else {
                        outRes[0] = Value.fromInt(0L);
                    }
                } else {
                    outRes[0] = Value.fromInt(0L);
                }
            }

            case 210 -> {
                outRes[0] = DataEngines.execJsonParse(arg.toUtf8String());
            }
            // Any sequence of two or more elements is read as {value, indent}, so a plain
            // two-element list passed alone has its second element taken as the indent.
            case 211 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    int indent = (int) arg.asSeq().get(1).toIntCoerce();
                    outRes[0] = DataEngines.execJsonStringify(arg.asSeq().get(0), indent);
                } else {
                    outRes[0] = DataEngines.execJsonStringify(arg, 0);
                }
            }
            // Takes {document, schema}; other shapes answer 0 without calling the engine.
            case 212 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    outRes[0] = DataEngines.execJsonSchemaValidate(arg.asSeq().get(0), arg.asSeq().get(1));
                } else {
                    outRes[0] = Value.fromInt(0L);
                }
            }
            // Takes {document, path expression} and answers an empty sequence for other shapes.
            case 213 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    outRes[0] = DataEngines.execJsonJsonpath(arg.asSeq().get(0), arg.asSeq().get(1).toUtf8String());
                } else {
                    outRes[0] = Value.emptySeq();
                }
            }

            case 220 -> {
                outRes[0] = DataEngines.execXmlParse(arg.toUtf8String());
            }
            // Same {value, indent} reading as request 211, with the same effect on a bare
            // two-element list.
            case 221 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    int indent = (int) arg.asSeq().get(1).toIntCoerce();
                    outRes[0] = DataEngines.execXmlStringify(arg.asSeq().get(0), indent);
                } else {
                    outRes[0] = DataEngines.execXmlStringify(arg, 0);
                }
            }
            // Requests 222 to 224 take {document, expression or schema text} and answer an empty
            // sequence or 0 for other shapes.
            case 222 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    outRes[0] = DataEngines.execXmlXpath(arg.asSeq().get(0), arg.asSeq().get(1).toUtf8String());
                } else {
                    outRes[0] = Value.emptySeq();
                }
            }
            case 223 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    outRes[0] = DataEngines.execXmlValidateXsd(arg.asSeq().get(0), arg.asSeq().get(1).toUtf8String());
                } else {
                    outRes[0] = Value.fromInt(0L);
                }
            }
            case 224 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    outRes[0] = DataEngines.execXmlValidateRelaxng(arg.asSeq().get(0), arg.asSeq().get(1).toUtf8String());
                } else {
                    outRes[0] = Value.fromInt(0L);
                }
            }

            // Requests 230 to 234 pass the whole argument to the SQLite helpers; 232 and 233
            // differ only in the boolean passed on.
            case 230 -> {
                outRes[0] = execSqliteOpen(arg);
            }
            case 231 -> {
                outRes[0] = execSqliteClose(arg);
            }
            case 232 -> {
                outRes[0] = execSqliteCall(arg, false);
            }
            case 233 -> {
                outRes[0] = execSqliteCall(arg, true);
            }
            case 234 -> {
                outRes[0] = execSqliteInfo(arg);
            }

            // Requests 240 to 247 treat their input as raw bytes and let DataEngines do the UTF-8
            // work; 245 and 246 differ only in the boolean flag.
            case 240 -> {
                outRes[0] = DataEngines.execUtf8Valid(arg.toRawBytes());
            }
            case 241 -> {
                outRes[0] = DataEngines.execUtf8Len(arg.toRawBytes());
            }
            // Takes {bytes, first, last} and answers an empty sequence for other shapes.
            case 242 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 3) {
                    Sequence s = arg.asSeq();
                    outRes[0] = DataEngines.execUtf8Slice(s.get(0).toRawBytes(), s.get(1).toIntCoerce(), s.get(2).toIntCoerce());
                } else {
                    outRes[0] = Value.emptySeq();
                }
            }
            case 243 -> {
                outRes[0] = DataEngines.execUtf8ToCodepoints(arg.toRawBytes());
            }
            case 244 -> {
                outRes[0] = DataEngines.execUtf8FromCodepoints(arg);
            }
            case 245 -> {
                outRes[0] = DataEngines.execUtf8Case(arg.toRawBytes(), true);
            }
            case 246 -> {
                outRes[0] = DataEngines.execUtf8Case(arg.toRawBytes(), false);
            }
            // Takes {text bytes, needle bytes, start} and answers 0 for other shapes.
            case 247 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 3) {
                    Sequence s = arg.asSeq();
                    outRes[0] = DataEngines.execUtf8Find(s.get(0).toRawBytes(), s.get(1).toRawBytes(), s.get(2).toIntCoerce());
                } else {
                    outRes[0] = Value.fromInt(0L);
                }
            }
            // Requests 250 to 255 pass the whole argument to the PostgreSQL helpers; 252 and 253
            // differ only in the boolean passed on.
            case 250 -> {
                outRes[0] = execPgOpen(arg);
            }
            case 251 -> {
                outRes[0] = execPgClose(arg);
            }
            case 252 -> {
                outRes[0] = execPgCall(arg, false);
            }
            case 253 -> {
                outRes[0] = execPgCall(arg, true);
            }
            case 254 -> {
                outRes[0] = execPgInfo(arg);
            }
            case 255 -> {
                outRes[0] = execPgEscape(arg);
            }

            // The same JAR loading that request 50 uses for ".jar" paths, answering 1 or 0.
            case 300 -> {
                String jarPath = arg.toUtf8String();
                boolean ok = JavaInterop.loadJar(jarPath);
                outRes[0] = Value.fromInt(ok ? 1L : 0L);
            }
            case 301 -> {
                String className = arg.toUtf8String();
                outRes[0] = JavaInterop.findClass(className);
            }
            // Takes {class, args?}. An atom class is passed as a Long handle and anything else as
            // a class name string, so JavaInterop can tell the two apart by type. A missing or
            // non-sequence args element gives an empty list.
            case 302 -> {
                if (!arg.isSeq() || arg.asSeq().size() == 0) {
                    outRes[0] = Value.fromInt(0L);
                    return true;
                }
                Sequence s = arg.asSeq();
                Value clsV = s.get(0);
                Object clsOrName = clsV.isAtom() ? clsV.toIntCoerce() : clsV.toUtf8String();
                List<Value> args = new ArrayList<>();
                if (s.size() > 1 && s.get(1).isSeq()) {
                    Sequence as = s.get(1).asSeq();
                    for (int i = 0; i < as.size(); i++) args.add(as.get(i));
                }
                outRes[0] = JavaInterop.newObject(clsOrName, args);
            }
            // Takes {class, method name, args?} with the same class handle or name rule as request
            // 302.
            case 303 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2) {
                    outRes[0] = Value.fromInt(0L);
                    return true;
                }
                Sequence s = arg.asSeq();
                Value clsV = s.get(0);
                Object clsOrName = clsV.isAtom() ? clsV.toIntCoerce() : clsV.toUtf8String();
                String mName = s.get(1).toUtf8String();
                List<Value> args = new ArrayList<>();
                if (s.size() > 2 && s.get(2).isSeq()) {
                    Sequence as = s.get(2).asSeq();
                    for (int i = 0; i < as.size(); i++) args.add(as.get(i));
                }
                outRes[0] = JavaInterop.callStatic(clsOrName, mName, args);
            }
            // Takes {object handle, method name, args?}; the first element is always read as a
            // handle.
            case 304 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2) {
                    outRes[0] = Value.fromInt(0L);
                    return true;
                }
                Sequence s = arg.asSeq();
                long objHandle = s.get(0).toIntCoerce();
                String mName = s.get(1).toUtf8String();
                List<Value> args = new ArrayList<>();
                if (s.size() > 2 && s.get(2).isSeq()) {
                    Sequence as = s.get(2).asSeq();
                    for (int i = 0; i < as.size(); i++) args.add(as.get(i));
                }
                outRes[0] = JavaInterop.callMethod(objHandle, mName, args);
            }
            // The target is an object or class handle when it is an atom, and a class name when it
            // is a string.
            case 305 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2) {
                    outRes[0] = Value.fromInt(0L);
                    return true;
                }
                Sequence s = arg.asSeq();
                Value targetV = s.get(0);
                Object target = targetV.isAtom() ? targetV.toIntCoerce() : targetV.toUtf8String();
                String fName = s.get(1).toUtf8String();
                outRes[0] = JavaInterop.getField(target, fName);
            }
            // Takes {target, field, value} and answers 1 when JavaInterop reports success.
            case 306 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 3) {
                    outRes[0] = Value.fromInt(0L);
                    return true;
                }
                Sequence s = arg.asSeq();
                Value targetV = s.get(0);
                Object target = targetV.isAtom() ? targetV.toIntCoerce() : targetV.toUtf8String();
                String fName = s.get(1).toUtf8String();
                Value valV = s.get(2);
                boolean ok = JavaInterop.setField(target, fName, valV);
                outRes[0] = Value.fromInt(ok ? 1L : 0L);
            }
            case 307 -> {
                long objHandle = arg.toIntCoerce();
                outRes[0] = JavaInterop.toStringVal(objHandle);
            }
            // Takes {interface, routine id}; the interface follows the same handle-or-name rule.
            case 308 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2) {
                    outRes[0] = Value.fromInt(0L);
                    return true;
                }
                Sequence s = arg.asSeq();
                Value ifaceV = s.get(0);
                Object iface = ifaceV.isAtom() ? ifaceV.toIntCoerce() : ifaceV.toUtf8String();
                int rid = (int) s.get(1).toIntCoerce();
                outRes[0] = JavaInterop.createListener(iface, rid);
            }

            // Requests 310 to 313 pass commands, descriptors and data straight to JavaInterop's
            // pipe helpers.
            case 310 -> {
                String cmd = arg.toUtf8String();
                outRes[0] = JavaInterop.pipeExec(cmd);
            }
            case 311 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    Sequence s = arg.asSeq();
                    long fd = s.get(0).toIntCoerce();
                    int count = (int) s.get(1).toIntCoerce();
                    outRes[0] = JavaInterop.pipeRead(fd, count);
                } else {
                    outRes[0] = Value.emptySeq();
                }
            }
            case 312 -> {
                if (arg.isSeq() && arg.asSeq().size() >= 2) {
                    Sequence s = arg.asSeq();
                    long fd = s.get(0).toIntCoerce();
                    Value dataV = s.get(1);
                    outRes[0] = JavaInterop.pipeWrite(fd, dataV);
                } else {
                    outRes[0] = Value.fromInt(-1L);
                }
            }
            case 313 -> {
                long fd = arg.toIntCoerce();
                outRes[0] = JavaInterop.pipeClose(fd);
            }
            // Accepts a pid or {pid, signal}; the signal defaults to 15. The answer is always 0,
            // whatever the helper did.
            case 314 -> {
                long pid = arg.isSeq() && arg.asSeq().size() > 0 ? arg.asSeq().get(0).toIntCoerce() : arg.toIntCoerce();
                int sig = arg.isSeq() && arg.asSeq().size() > 1 ? (int) arg.asSeq().get(1).toIntCoerce() : 15;
                JavaInterop.pipeKill(pid, sig);
                outRes[0] = Value.fromInt(0L);
            }

            // Takes {routine id, args?} and runs the routine on a new virtual thread, answering
            // the thread id. The routine's return value is dropped; request 321 keeps it.
            case 320 -> {
                if (!arg.isSeq() || arg.asSeq().size() == 0) { outRes[0] = Value.fromInt(0L); return true; }
                Sequence s = arg.asSeq();
                int rid = (int) s.get(0).toIntCoerce();
                // The argument list is built before the thread starts, so the thread reads its own
                // list even if the argument sequence is reused; the element values themselves are
                // shared.
                java.util.List<Value> argsList = new java.util.ArrayList<>();
                if (s.size() > 1 && s.get(1).isSeq()) {
                    Sequence as = s.get(1).asSeq();
                    for (int i = 0; i < as.size(); i++) argsList.add(as.get(i));
                }
                long tid = nextThreadId.getAndIncrement();
                // The thread's VM copies the globals and arguments here, before the caller goes on.
                java.util.function.Supplier<Value> run = prepareRoutine(rid, argsList);
                Thread t = Thread.ofVirtual().name("eui-vthread-" + tid).start(run::get);
                virtualThreads.put(tid, t);
                outRes[0] = Value.fromInt(tid);
            }
            // Like request 320, but the result lands in a future registered before the thread
            // starts. A null result or any throwable completes with 0, so an await cannot tell a
            // failure from a genuine 0.
            case 321 -> {
                if (!arg.isSeq() || arg.asSeq().size() == 0) { outRes[0] = Value.fromInt(0L); return true; }
                Sequence s = arg.asSeq();
                int rid = (int) s.get(0).toIntCoerce();
                java.util.List<Value> argsList = new java.util.ArrayList<>();
                if (s.size() > 1 && s.get(1).isSeq()) {
                    Sequence as = s.get(1).asSeq();
                    for (int i = 0; i < as.size(); i++) argsList.add(as.get(i));
                }
                long jobId = nextJobId.getAndIncrement();
                CompletableFuture<Value> future = new CompletableFuture<>();
                asyncJobs.put(jobId, future);
                java.util.function.Supplier<Value> run = prepareRoutine(rid, argsList);
                Thread.ofVirtual().name("eui-async-" + jobId).start(() -> {
                    try {
                        Value res = run.get();
                        future.complete(res != null ? res : Value.fromInt(0L));
                    } catch (Throwable thr) {
                        future.complete(Value.fromInt(0L));
                    }
                });
                outRes[0] = Value.fromInt(jobId);
            }
            // Accepts a job id or {job id, timeout seconds}; a negative or missing timeout waits
            // without limit. A timeout answers the string "TIMEOUT", and an unknown or cancelled
            // job answers -1. The job stays registered, so it can be awaited again.
            case 322 -> {
                long jobId = arg.isSeq() && arg.asSeq().size() > 0 ? arg.asSeq().get(0).toIntCoerce() : arg.toIntCoerce();
                double timeoutSec = arg.isSeq() && arg.asSeq().size() > 1 ? arg.asSeq().get(1).asDouble() : -1.0;
                CompletableFuture<Value> future = asyncJobs.get(jobId);
                if (future == null) {
                    outRes[0] = Value.fromInt(-1L);
                    return true;
                }
                try {
                    Value res;
                    if (timeoutSec < 0.0) {
                        res = future.get();
                    } else {
                        // Seconds become milliseconds with the fraction cut off: 0.25 waits 250
                        // ms, and 0 checks once without waiting.
                        long millis = (long) (timeoutSec * 1000.0);
                        res = future.get(millis, TimeUnit.MILLISECONDS);
                    }
                    outRes[0] = res != null ? res : Value.fromInt(0L);
                } catch (TimeoutException te) {
                    outRes[0] = Value.fromString("TIMEOUT");
                } catch (Exception ex) {
                    outRes[0] = Value.fromInt(-1L);
                }
            }
            // Answers 1 only for a known job that has finished, and 0 for unknown or running jobs.
            case 323 -> {
                long jobId = arg.toIntCoerce();
                CompletableFuture<Value> future = asyncJobs.get(jobId);
                outRes[0] = Value.fromInt((future != null && future.isDone()) ? 1L : 0L);
            }
            // Accepts a thread id or {thread id, timeout seconds}. Unlike await, a timeout of 0 or
            // a missing one waits without limit. The answer is 1 only when the thread has ended,
            // and the entry stays in the table.
            case 324 -> {
                long tid = arg.isSeq() && arg.asSeq().size() > 0 ? arg.asSeq().get(0).toIntCoerce() : arg.toIntCoerce();
                double timeoutSec = arg.isSeq() && arg.asSeq().size() > 1 ? arg.asSeq().get(1).asDouble() : 0.0;
                Thread t = virtualThreads.get(tid);
                if (t == null) {
                    outRes[0] = Value.fromInt(0L);
                    return true;
                }
                try {
                    if (timeoutSec <= 0.0) {
                        t.join();
                    } else {
                        t.join((long) (timeoutSec * 1000.0));
                    }
                    outRes[0] = Value.fromInt(t.isAlive() ? 0L : 1L);
                } catch (InterruptedException e) {
                    outRes[0] = Value.fromInt(0L);
                }
            }
            case 325 -> {
                // Sleeps like request 64, but an interrupt is swallowed and the interrupt flag
                // stays cleared.
                double sec = arg.asDouble();
                long millis = (long) (sec * 1000.0);
                if (millis > 0) {
                    try { Thread.sleep(millis); } catch (InterruptedException ignored) {}
                }
                outRes[0] = Value.fromInt(0L);
            }
            case 326 -> {
                outRes[0] = Value.fromInt(Thread.currentThread().threadId());
            }
            // The id is removed from both the job and the thread tables. The two counters run
            // apart, so one number can name both a job and a thread, and both are affected.
            // cancel(true) does not stop a CompletableFuture's worker, so the job's thread keeps
            // running; a later await answers -1 because the job is gone.
            case 327 -> {
                long id = arg.toIntCoerce();
                CompletableFuture<Value> future = asyncJobs.remove(id);
                if (future != null) {
                    future.cancel(true);
                }
                Thread t = virtualThreads.remove(id);
                if (t != null) {
                    t.interrupt();
                }
                outRes[0] = Value.fromInt(1L);
            }

            case 330 -> {
                // A capacity of 0 or below gives a SynchronousQueue, where each send waits for a
                // matching receive and the size stays 0. A positive capacity gives a bounded queue
                // that blocks senders when full.
                int cap = (int) arg.toIntCoerce();
                long cid = nextChannelId.getAndIncrement();
                BlockingQueue<Value> q = cap <= 0 ? new java.util.concurrent.SynchronousQueue<>() : new LinkedBlockingQueue<>(cap);
                channels.put(cid, q);
                channelClosed.put(cid, new AtomicBoolean(false));
                outRes[0] = Value.fromInt(cid);
            }
            // Takes {channel, value, timeout?}. An unknown or closed channel answers -1. A
            // negative or missing timeout blocks until there is room; otherwise it waits that many
            // seconds. It answers 1 when the value was queued and 0 on timeout or interrupt.
            case 331 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2) { outRes[0] = Value.fromInt(-1L); return true; }
                Sequence s = arg.asSeq();
                long cid = s.get(0).toIntCoerce();
                Value val = s.get(1);
                double timeoutSec = s.size() > 2 ? s.get(2).asDouble() : -1.0;
                BlockingQueue<Value> q = channels.get(cid);
                AtomicBoolean closed = channelClosed.get(cid);
                if (q == null || closed == null || closed.get()) {
                    outRes[0] = Value.fromInt(-1L);
                    return true;
                }
                // The value is deep-copied before queuing, so later changes on the sending side
                // are not seen by the receiver; the copy is retained because the queue now holds
                // it.
                Value toSend = deepCopyValue(val);
                toSend.retain();
                boolean ok = false;
                try {
                    if (timeoutSec < 0.0) {
                        q.put(toSend);
                        ok = true;
                    } else {
                        ok = q.offer(toSend, (long) (timeoutSec * 1000.0), TimeUnit.MILLISECONDS);
                    }
                } catch (InterruptedException e) {
                    ok = false;
                }
                outRes[0] = Value.fromInt(ok ? 1L : 0L);
            }
            // Accepts a channel id or {channel id, timeout}. The answer is {status, value}: 1 with
            // the value, -1 when the channel is unknown or closed and drained, 0 on timeout or
            // interrupt.
            case 332 -> {
                long cid = arg.isSeq() && arg.asSeq().size() > 0 ? arg.asSeq().get(0).toIntCoerce() : arg.toIntCoerce();
                double timeoutSec = arg.isSeq() && arg.asSeq().size() > 1 ? arg.asSeq().get(1).asDouble() : -1.0;
                BlockingQueue<Value> q = channels.get(cid);
                AtomicBoolean closed = channelClosed.get(cid);
                Sequence res = new Sequence(2);
                if (q == null) {
                    res.setElement(0, Value.fromInt(-1L)); // states closed
                    res.setElement(1, Value.fromInt(0L));
                    outRes[0] = Value.fromSeq(res);
                    return true;
                }
                try {
                    Value received = null;
                    if (timeoutSec < 0.0) {
                        // Closing wakes no waiting receiver, so a receive without a timeout polls
                        // every 50 ms and returns once the channel is closed and empty.
                        while (received == null && !(closed.get() && q.isEmpty())) {
                            received = q.poll(50, TimeUnit.MILLISECONDS);
                        }
                    } else {
                        received = q.poll((long) (timeoutSec * 1000.0), TimeUnit.MILLISECONDS);
                    }
                    if (received != null) {
                        res.setElement(0, Value.fromInt(1L));
                        res.setElement(1, received);
                    } else if (closed.get() && q.isEmpty()) {
                        res.setElement(0, Value.fromInt(-1L));
                        res.setElement(1, Value.fromInt(0L));
                    } else {
                        res.setElement(0, Value.fromInt(0L)); // not received
                        res.setElement(1, Value.fromInt(0L));
                    }
                } catch (InterruptedException e) {
                    res.setElement(0, Value.fromInt(0L));
                    res.setElement(1, Value.fromInt(0L));
                }
                outRes[0] = Value.fromSeq(res);
            }
            // The non-blocking form of request 331: offer fails, answering 0, when the queue is
            // full or, for a SynchronousQueue, when no receiver is waiting.
            case 333 -> {
                if (!arg.isSeq() || arg.asSeq().size() < 2) { outRes[0] = Value.fromInt(-1L); return true; }
                Sequence s = arg.asSeq();
                long cid = s.get(0).toIntCoerce();
                Value val = s.get(1);
                BlockingQueue<Value> q = channels.get(cid);
                AtomicBoolean closed = channelClosed.get(cid);
                if (q == null || closed == null || closed.get()) {
                    outRes[0] = Value.fromInt(-1L);
                    return true;
                }
                Value toSend = deepCopyValue(val);
                toSend.retain();
                boolean ok = q.offer(toSend);
                outRes[0] = Value.fromInt(ok ? 1L : 0L);
            }
            // The non-blocking form of request 332, with the same status codes in the answer.
            case 334 -> {
                long cid = arg.toIntCoerce();
                BlockingQueue<Value> q = channels.get(cid);
                AtomicBoolean closed = channelClosed.get(cid);
                Sequence res = new Sequence(2);
                if (q == null) {
                    res.setElement(0, Value.fromInt(-1L));
                    res.setElement(1, Value.fromInt(0L));
                    outRes[0] = Value.fromSeq(res);
                    return true;
                }
                Value received = q.poll();
                if (received != null) {
                    res.setElement(0, Value.fromInt(1L));
                    res.setElement(1, received);
                } else if (closed.get() && q.isEmpty()) {
                    res.setElement(0, Value.fromInt(-1L));
                    res.setElement(1, Value.fromInt(0L));
                } else {
                    res.setElement(0, Value.fromInt(0L));
                    res.setElement(1, Value.fromInt(0L));
                }
                outRes[0] = Value.fromSeq(res);
            }
            // Sets only the closed flag. Queued values can still be received, the tables keep the
            // channel, and an unknown id also answers 1.
            case 335 -> {
                long cid = arg.toIntCoerce();
                AtomicBoolean closed = channelClosed.get(cid);
                if (closed != null) closed.set(true);
                outRes[0] = Value.fromInt(1L);
            }
            // Answers the number of queued values, 0 for an unknown channel, and always 0 for a
            // SynchronousQueue.
            case 336 -> {
                long cid = arg.toIntCoerce();
                BlockingQueue<Value> q = channels.get(cid);
                outRes[0] = Value.fromInt(q != null ? q.size() : 0L);
            }
            case 337 -> {
                long cid = arg.toIntCoerce();
                AtomicBoolean closed = channelClosed.get(cid);
                outRes[0] = Value.fromInt((closed != null && closed.get()) ? 1L : 0L);
            }

            // Requests 340 to 347 pass the whole argument to DataEngines, which builds the result
            // itself.
            case 340 -> {
                outRes[0] = DataEngines.execExcelWrite(arg);
            }
            case 341 -> {
                outRes[0] = DataEngines.execExcelRead(arg);
            }
            case 342 -> {
                outRes[0] = DataEngines.execPdfReport(arg);
            }
            case 343 -> {
                outRes[0] = DataEngines.execCryptoHash(arg);
            }
            case 344 -> {
                outRes[0] = DataEngines.execCryptoVerify(arg);
            }
            case 345 -> {
                outRes[0] = DataEngines.execJwtCreate(arg);
            }
            case 346 -> {
                outRes[0] = DataEngines.execJwtVerify(arg);
            }
            case 347 -> {
                outRes[0] = DataEngines.execCryptoRandom(arg);
            }
            // Unknown request ids keep the preset 0 and still count as handled.
            default -> { }
        }
        return true;
    }

    // Socket and address helpers, the HTTP client (200) and the HTTP/HTTPS server (201-204).

    // True if any element of the list is a sequence whose first item equals the given id
    private static boolean listContainsSocket(Sequence list, long targetId) {
        if (list == null) return false;
        for (int i = 0; i < list.size(); i++) {
            Value item = list.get(i);
            if (item.isSeq() && item.asSeq().size() > 0 && item.asSeq().get(0).toIntCoerce() == targetId) {
                return true;
            }
        }
        return false;
    }

    private static String formatIpAddress(InetAddress addr) {
        if (addr == null) return "127.0.0.1";
        if (addr instanceof Inet6Address) {
            byte[] b = addr.getAddress();
            boolean isLoopback = true;
            for (int i = 0; i < 15; i++) {
                if (b[i] != 0) {
                    isLoopback = false;
                    break;
                }
            }
            if (isLoopback && b[15] == 1) return "::1";
        }
        // Strip an IPv6 scope id ("%eth0") if present
        String ip = addr.getHostAddress();
        int pct = ip.indexOf('%');
        return pct >= 0 ? ip.substring(0, pct) : ip;
    }

    // Used only when the caller explicitly disables certificate verification
    private static SSLContext createTrustAllSslContext() throws Exception {
        TrustManager[] trustAll = new TrustManager[]{new X509ExtendedTrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) {}

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) {}

            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {}

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }};
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, trustAll, new SecureRandom());
        return ctx;
    }

    private Value execHttpRequest(Value arg) {
        if (!arg.isSeq() || arg.asSeq().size() < 4) return Value.fromInt(-1);
        Sequence reqArgs = arg.asSeq();
        String method = reqArgs.get(0).toUtf8String();
        String url = reqArgs.get(1).toUtf8String();
        byte[] reqBody = reqArgs.get(2).toRawBytes();
        Sequence customHdrs = reqArgs.get(3).isSeq() ? reqArgs.get(3).asSeq() : null;
        long timeoutMs = reqArgs.size() >= 5 ? reqArgs.get(4).toIntCoerce() : 10000L;
        boolean verifySsl = reqArgs.size() >= 6 ? reqArgs.get(5).toIntCoerce() != 0L : true;

        try {
            HttpClient.Builder cb = HttpClient.newBuilder()
                    .version(HttpClient.Version.HTTP_1_1)
                    .followRedirects(HttpClient.Redirect.NORMAL)
                    .connectTimeout(Duration.ofMillis(timeoutMs > 0L ? timeoutMs : 10000L));
            if (!verifySsl) {
                cb.sslContext(createTrustAllSslContext());
            }
            HttpClient client = cb.build();

            HttpRequest.BodyPublisher bodyPub = reqBody.length <= 0 && !"POST".equals(method)
                    && !"PUT".equals(method) && !"PATCH".equals(method)
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofByteArray(reqBody);
            HttpRequest.Builder rb = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .timeout(Duration.ofMillis(timeoutMs > 0L ? timeoutMs : 10000L))
                    .method(method, bodyPub);

            boolean hasUserAgent = false;
            if (customHdrs != null) {
                for (int i = 0; i < customHdrs.size(); i++) {
                    Value h = customHdrs.get(i);
                    if (h.isSeq() && h.asSeq().size() >= 2) {
                        String k = h.asSeq().get(0).toUtf8String();
                        String v = h.asSeq().get(1).toUtf8String();
                        if ("user-agent".equalsIgnoreCase(k)) hasUserAgent = true;
                        rb.header(k, v);
                    }
                }
            }
            if (!hasUserAgent) {
                rb.header("User-Agent", "Euphoria-libcurl/4.1");
            }

            HttpResponse<byte[]> resp = client.send(rb.build(), HttpResponse.BodyHandlers.ofByteArray());

            // Skip HTTP/2 pseudo-headers
            Sequence respHdrs = new Sequence();
            for (Map.Entry<String, List<String>> entry : resp.headers().map().entrySet()) {
                String k = entry.getKey();
                if (k != null && !k.startsWith(":")) {
                    for (String v : entry.getValue()) {
                        Sequence kv = new Sequence(2);
                        kv.setElement(0, Value.fromString(k));
                        kv.setElement(1, Value.fromString(v));
                        respHdrs.addElement(Value.fromSeq(kv));
                    }
                }
            }

            Sequence res = new Sequence(3);
            res.setElement(0, Value.fromInt(resp.statusCode()));
            res.setElement(1, Value.fromRawBytes(resp.body()));
            res.setElement(2, Value.fromSeq(respHdrs));
            return Value.fromSeq(res);
        } catch (Exception e) {
            Sequence res = new Sequence(3);
            res.setElement(0, Value.fromInt(-7));
            String msg = e.getClass().getSimpleName() + ": "
                    + (e.getMessage() != null ? e.getMessage() : "HTTP Request Error");
            res.setElement(1, Value.fromString(msg));
            res.setElement(2, Value.emptySeq());
            return Value.fromSeq(res);
        }
    }

    private static SSLContext createServerSslContextFromPem(String certPemPath, String keyPemPath) throws Exception {
        // Every certificate of the file, leaf first, so a full-chain PEM hands on its intermediates.
        Certificate[] chain;
        try (InputStream cis = Files.newInputStream(Path.of(certPemPath))) {
            chain = CertificateFactory.getInstance("X.509").generateCertificates(cis).toArray(new Certificate[0]);
        }
        String keyPem = Files.readString(Path.of(keyPemPath), StandardCharsets.US_ASCII);
        String b64 = keyPem
                .replaceAll("-----BEGIN [A-Z0-9 ]+-----", "")
                .replaceAll("-----END [A-Z0-9 ]+-----", "")
                .replaceAll("\\s+", "");
        byte[] der = Base64.getDecoder().decode(b64);

        // If PEM is PKCS#1 (RSA PRIVATE KEY), wrap it in minimal PKCS#8 envelope header
        if (keyPem.contains("BEGIN RSA PRIVATE KEY")) {
            der = wrapPkcs1ToPkcs8(der);
        }

        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(der);
        PrivateKey privKey;
        try {
            privKey = KeyFactory.getInstance("RSA").generatePrivate(keySpec);
        } catch (Exception e) {
            privKey = KeyFactory.getInstance("EC").generatePrivate(keySpec);
        }

        java.security.KeyStore ks = java.security.KeyStore.getInstance(java.security.KeyStore.getDefaultType());
        ks.load(null, null);
        ks.setKeyEntry("server", privKey, new char[0], chain);

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, new char[0]);

        SSLContext sslCtx = SSLContext.getInstance("TLS");
        sslCtx.init(kmf.getKeyManagers(), null, new SecureRandom());
        return sslCtx;
    }

    private static byte[] wrapPkcs1ToPkcs8(byte[] pkcs1) {
        // AlgorithmIdentifier for rsaEncryption with NULL parameters:
        byte[] rsaOid = new byte[]{0x30, 0x0d, 0x06, 0x09, 0x2a, (byte)0x86, 0x48, (byte)0x86, (byte)0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        byte[] version = new byte[]{0x02, 0x01, 0x00}; // INTEGER 0
        byte[] octetStr = encodeDerTagLength((byte) 0x04, pkcs1);
        byte[] body = new byte[version.length + rsaOid.length + octetStr.length];
        System.arraycopy(version, 0, body, 0, version.length);
        System.arraycopy(rsaOid, 0, body, version.length, rsaOid.length);
        System.arraycopy(octetStr, 0, body, version.length + rsaOid.length, octetStr.length);
        return encodeDerTagLength((byte) 0x30, body);
    }

    private static byte[] encodeDerTagLength(byte tag, byte[] content) {
        int len = content.length;
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(len + 8);
        bos.write(tag);
        if (len < 128) {
            bos.write(len);
        } else if (len < 256) {
            bos.write(0x81);
            bos.write(len);
        } else {
            bos.write(0x82);
            bos.write((len >>> 8) & 0xFF);
            bos.write(len & 0xFF);
        }
        bos.write(content, 0, len);
        return bos.toByteArray();
    }

    private Value execHttpServerNew(Value arg) {
        if (!arg.isSeq() || arg.asSeq().size() < 4) return Value.fromInt(-1);
        Sequence s = arg.asSeq();
        String host = s.get(0).toUtf8String();
        int port = (int)s.get(1).toIntCoerce();
        String certPem = s.get(2).toUtf8String();
        String keyPem = s.get(3).toUtf8String();

        SSLContext sslCtx = null;
        boolean isTls = !certPem.isEmpty() && !keyPem.isEmpty();
        if (isTls) {
            try {
                sslCtx = createServerSslContextFromPem(certPem, keyPem);
            } catch (Exception e) {
                return Value.fromInt(-6); // SSL CONTEXT ERROR
            }
        }

        ServerSocket ss = null;
        try {
            if (host.isEmpty()) host = "0.0.0.0";
            ss = new ServerSocket();
            ss.setReuseAddress(true);
            ss.bind(new InetSocketAddress(InetAddress.getByName(host), port), 64);
            long srvId = nextHttpId.getAndIncrement();
            httpServers.put(srvId, new HttpServerInstance(ss, sslCtx, isTls));
            return Value.fromInt(srvId);
        } catch (IOException e) {
            if (ss != null) try { ss.close(); } catch (IOException ignored) {}
            return Value.fromInt(-4); // BIND ERROR
        }
    }

    private Value execHttpServerAccept(Value arg) {
        if (!arg.isSeq() || arg.asSeq().size() < 2) return Value.fromInt(-1);
        long srvId = arg.asSeq().get(0).toIntCoerce();
        int timeoutMs = (int) arg.asSeq().get(1).toIntCoerce();

        HttpServerInstance srv = httpServers.get(srvId);
        if (srv == null) return Value.fromInt(-1);

        Socket clientSock = null;
        int waited = 0;
        int step = Math.min(Math.max(10, timeoutMs), 100);
        
        while (waited < timeoutMs) {
            if (Thread.currentThread().isInterrupted() || srv.serverSocket.isClosed()) {
                return Value.fromInt(-1);
            }
            try {
                srv.serverSocket.setSoTimeout(step);
                clientSock = srv.serverSocket.accept();
                break;
            } catch (java.net.SocketTimeoutException ste) {
                waited += step;
            } catch (IOException e) {
                return Value.fromInt(-1);
            }
        }
        if (clientSock == null) return Value.fromInt(0); // timed out quietly

        try {
            // Read and parse HTTP header manually from raw/SSL socket
            clientSock.setSoTimeout(5000);
            Socket activeSock = clientSock;
            if (srv.isTls && srv.sslContext != null) {
                SSLSocket sslSock = (SSLSocket) srv.sslContext.getSocketFactory().createSocket(
                        clientSock, clientSock.getInetAddress().getHostAddress(), clientSock.getPort(), true);
                sslSock.setUseClientMode(false);
                sslSock.startHandshake();
                activeSock = sslSock;
            }

            InputStream in = activeSock.getInputStream();
            OutputStream out = activeSock.getOutputStream();

            java.io.ByteArrayOutputStream rawReq = new java.io.ByteArrayOutputStream(1024);
            int hdrEnd = -1;
            int contentLength = 0;
            byte[] buf = new byte[8192];
            while (true) {
                int n = in.read(buf);
                if (n <= 0) break;
                rawReq.write(buf, 0, n);
                byte[] cur = rawReq.toByteArray();
                if (hdrEnd < 0) {
                    hdrEnd = findDoubleCrlf(cur);
                    if (hdrEnd >= 0) {
                        String hdrBlock = new String(cur, 0, hdrEnd, StandardCharsets.ISO_8859_1);
                        for (String line : hdrBlock.split("\r\n")) {
                            int col = line.indexOf(':');
                            if (col > 0) {
                                String k = line.substring(0, col).trim();
                                if ("content-length".equalsIgnoreCase(k)) {
                                    try { contentLength = Math.max(0, Integer.parseInt(line.substring(col + 1).trim())); } catch (NumberFormatException nfe) {}
                                }
                            }
                        }
                    }
                }
                if (hdrEnd >= 0 && cur.length >= hdrEnd + 4 + contentLength) {
                    break;
                }
                // A request past the limit, read or declared, is refused like a broken one.
                if (cur.length > MAX_HTTP_REQUEST_BYTES || (hdrEnd >= 0 && hdrEnd + 4L + contentLength > MAX_HTTP_REQUEST_BYTES)) {
                    throw new IOException("HTTP-Anfrage zu groß");
                }
            }

            byte[] allBytes = rawReq.toByteArray();
            String hdrPart = (hdrEnd >= 0) ? new String(allBytes, 0, hdrEnd, StandardCharsets.UTF_8) : new String(allBytes, StandardCharsets.UTF_8);
            byte[] bodyBytes = (hdrEnd >= 0 && allBytes.length >= hdrEnd + 4) 
                    ? java.util.Arrays.copyOfRange(allBytes, hdrEnd + 4, Math.min(allBytes.length, hdrEnd + 4 + contentLength)) 
                    : new byte[0];

            String method = "GET";
            String fullTarget = "/";
            int firstNl = hdrPart.indexOf("\r\n");
            String reqLine = firstNl >= 0 ? hdrPart.substring(0, firstNl) : hdrPart;
            int sp1 = reqLine.indexOf(' ');
            if (sp1 >= 0) {
                method = reqLine.substring(0, sp1);
                int sp2 = reqLine.indexOf(' ', sp1 + 1);
                fullTarget = sp2 >= 0 ? reqLine.substring(sp1 + 1, sp2) : reqLine.substring(sp1 + 1);
            }

            String path = fullTarget;
            String query = "";
            int qpos = fullTarget.indexOf('?');
            if (qpos >= 0) {
                path = fullTarget.substring(0, qpos);
                query = fullTarget.substring(qpos + 1);
            }

            Sequence hdrSeq = new Sequence();
            if (firstNl >= 0) {
                String[] lines = hdrPart.substring(firstNl + 2).split("\r\n");
                for (String line : lines) {
                    int col = line.indexOf(':');
                    if (col > 0) {
                        String k = line.substring(0, col);
                        String v = line.substring(col + 1).stripLeading();
                        Sequence kv = new Sequence(2);
                        kv.setElement(0, Value.fromString(k));
                        kv.setElement(1, Value.fromString(v));
                        hdrSeq.addElement(Value.fromSeq(kv));
                    }
                }
            }

            String clientIp = formatIpAddress(clientSock.getInetAddress());
            long connId = nextHttpId.getAndIncrement();
            httpConns.put(connId, new HttpConnInstance(activeSock, in, out));

            Sequence res = new Sequence(7);
            res.setElement(0, Value.fromInt(connId));
            res.setElement(1, Value.fromString(method));
            res.setElement(2, Value.fromString(path));
            res.setElement(3, Value.fromString(query));
            res.setElement(4, Value.fromRawBytes(bodyBytes));
            res.setElement(5, Value.fromSeq(hdrSeq));
            res.setElement(6, Value.fromString(clientIp));
            return Value.fromSeq(res);
        } catch (Exception e) {
            try { clientSock.close(); } catch (IOException e1) {}
            return Value.fromInt(0);
        }
    }

    private static int findDoubleCrlf(byte[] b) {
        for (int i = 0; i + 3 < b.length; i++) {
            if (b[i] == '\r' && b[i+1] == '\n' && b[i+2] == '\r' && b[i+3] == '\n') return i;
        }
        return -1;
    }

    private Value execHttpServerReply(Value arg) {
        if (!arg.isSeq() || arg.asSeq().size() < 4) return Value.fromInt(-1);
        Sequence s = arg.asSeq();
        long connId = s.get(0).toIntCoerce();
        int status = (int) s.get(1).toIntCoerce();
        byte[] body = s.get(2).toRawBytes();
        String ctype = s.get(3).toUtf8String();
        Sequence extra = s.size() >= 5 && s.get(4).isSeq() ? s.get(4).asSeq() : null;

        HttpConnInstance conn = httpConns.remove(connId);
        if (conn == null) return Value.fromInt(-1);

        String reason = switch (status) {
            case 200 -> "OK"; case 201 -> "Created"; case 204 -> "No Content";
            case 301 -> "Moved Permanently"; case 302 -> "Found";
            case 400 -> "Bad Request"; case 401 -> "Unauthorized"; case 403 -> "Forbidden"; case 404 -> "Not Found";
            case 500 -> "Internal Server Error"; default -> "";
        };

        StringBuilder wire = new StringBuilder(256);
        wire.append("HTTP/1.1 ").append(status).append(' ').append(reason).append("\r\n");
        wire.append("Content-Type: ").append(ctype.isEmpty() ? "text/plain; charset=utf-8" : ctype).append("\r\n");
        wire.append("Content-Length: ").append(body.length).append("\r\n");
        wire.append("Connection: close\r\n");
        if (extra != null) {
            for (int i = 0; i < extra.size(); i++) {
                Value h = extra.get(i);
                if (h.isSeq() && h.asSeq().size() >= 2) {
                    wire.append(h.asSeq().get(0).toUtf8String()).append(": ").append(h.asSeq().get(1).toUtf8String()).append("\r\n");
                }
            }
        }
        wire.append("\r\n");
        try {
            conn.out.write(wire.toString().getBytes(StandardCharsets.UTF_8));
            conn.out.write(body);
            conn.out.flush();
            return Value.fromInt(1);
        } catch (IOException e) {
            return Value.fromInt(0);
        } finally {
            try { conn.socket.close(); } catch (IOException e) {}
        }
    }

    private Value execHttpServerClose(Value arg) {
        long srvId = arg.isSeq() && arg.asSeq().size() > 0 ? arg.asSeq().get(0).toIntCoerce() : arg.toIntCoerce();
        HttpServerInstance srv = httpServers.remove(srvId);
        if (srv != null) {
            try { srv.serverSocket.close(); } catch (IOException e) {}
            return Value.fromInt(1);
        }
        return Value.fromInt(0);
    }

    /*
     * Wraps SQLite connections behind numeric handles and adds helpers that turn PostgreSQL connection
     * strings, parameterised SQL and big-endian wire integers into usable forms. A script value goes
     * to open, which stores a JDBC connection under a new id. That id is then passed with SQL and
     * optional parameters to the call and info methods. Close removes the handle and closes its
     * connection. One error string is shared by every handle; each call overwrites it, so it describes
     * the most recent call on any database. The PostgreSQL helpers only rewrite text and bytes; none
     * of them opens a socket here.
     */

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
                   (ps.size()==2&&ps.get(0).isInt()&&ps.get(0).asInt()==DataEngines.TAG_NULL)){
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
                                            Sequence nullTag=new Sequence(2); nullTag.setElement(0,Value.fromInt(DataEngines.TAG_NULL)); nullTag.setElement(1,Value.fromInt(0));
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

    /** Undoes the percent-encoding of a URI's user or password; text with a broken escape stays as it is. */
    private static String pgUriDecode(String s){
        try{return java.net.URLDecoder.decode(s.replace("+","%2B"),StandardCharsets.UTF_8);}catch(IllegalArgumentException e){return s;}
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
                if(col>=0){p.user=pgUriDecode(up.substring(0,col));p.pass=pgUriDecode(up.substring(col+1));}
                else p.user=pgUriDecode(up);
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
     * "a=(5) AND b='x''y'". Rendering follows the same tag rules as bindJdbcParameters.
     */
    private static String substitutePgParamsForWire(String rawSql,Sequence params){
        if(params==null||params.size()==0)return rawSql;
        String sql=translatePgPlaceholders(rawSql);
        String[] rendered=new String[params.size()];
        for(int i=0;i<params.size();i++){
            Value pv=params.get(i);
            // Numbers go in parentheses, so a negative one after a minus sign does not start a
            // comment: "10-?" with -5 gives "10-(-5)".
            if(pv.isInt())rendered[i]="("+pv.asInt()+")";
            else if(pv.isF64())rendered[i]="("+pv.asF64()+")";
            else if(pv.isSeq()){
                Sequence ps=pv.asSeq();
                if((ps.size()==1&&ps.get(0).isInt()&&ps.get(0).asInt()==0)||
                   (ps.size()==2&&ps.get(0).isInt()&&ps.get(0).asInt()==DataEngines.TAG_NULL))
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
            Socket sock = null;
            try {
                // Native PostgreSQL protocol v3 handshake
                InetAddress targetAddr = InetAddress.getByName(cp.host);

                sock = new Socket(targetAddr, cp.port);
                // The ten-second read timeout makes a silent server surface as an IOException in
                // the catch below instead of blocking the VM; it is cleared once the connection is
                // ready, so later queries may run longer.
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
                        sock.setSoTimeout(0);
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
                // back to JDBC; the socket is closed.
                if (sock != null) try { sock.close(); } catch (IOException ignored) {}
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
                            nullTag.setElement(0, Value.fromInt(DataEngines.TAG_NULL));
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
                    inst.closeQuietly();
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
                            nullTag.setElement(0, Value.fromInt(DataEngines.TAG_NULL));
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
            inst.closeQuietly();
            return makePgError(isQuery, "Verbindungsabbruch beim Lesen der PostgreSQL-Antwort");
        } catch (IOException e) {
            // A reply broken off part-way would be read by the next call, so the connection ends.
            inst.closeQuietly();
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
