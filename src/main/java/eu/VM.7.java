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
package eu;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.invoke.MethodHandle;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One interpreter instance: the frame stack that tracks nested routine calls, plus every table of
 * host resources that execMachine reads and writes on the program's behalf.
 */
public final class VM {

    /**
     * Activation record for one routine call: the routine, its code, the next instruction index,
     * the first register of its window in the shared register space, and the register index stored
     * as callerRetReg.
     */
    public static final class CallFrame {
        public Bytecode.RoutineProto routine;
        public int[] code;
        public int ip;
        public int baseReg;
        public int callerRetReg;
        
        public CallFrame(Bytecode.RoutineProto routine, int ip, int baseReg, int callerRetReg) {
            this.routine = routine;
            // The code array is fetched once here, so assigning a new value to routine later does
            // not refresh code; build a new frame instead. A null routine leaves code null, and
            // case 103 skips such frames when it lists routine names.
            this.code = routine != null ? routine.fastCode() : null;
            this.ip = ip;
            this.baseReg = baseReg;
            this.callerRetReg = callerRetReg;
        }
        
        /**
         * Builds a fresh frame from the same routine, ip, base register and return register, so
         * advancing the copy's ip does not move the original. The code array is fetched again
         * through fastCode rather than taken from this frame.
         */
        public CallFrame copy() {
            return new CallFrame(this.routine, this.ip, this.baseReg, this.callerRetReg);
        }
    }

    /**
     * A C function bound by request 51: its entry address, the argument and return type codes
     * exactly as the program passed them, and isCompatXstat, which is true only when "__xstat"
     * could not be found and "stat" was bound in its place.
     */
    private static final class CFuncDef {
        final MemorySegment fnPtr;
        final long[] argTypes;
        final long retType;
        final boolean isCompatXstat;
        /**
         * Not final, so a built call handle can be stored on the definition; the constructor
         * leaves it null.
         */
        MethodHandle cachedHandle;
        CFuncDef(MemorySegment fnPtr, long[] argTypes, long retType, boolean isCompatXstat) {
            this.fnPtr = fnPtr; this.argTypes = argTypes; this.retType = retType; this.isCompatXstat = isCompatXstat;
        }
    }

    /**
     * A regex compiled by request 68. The list index of this record is the handle that matching,
     * replacing and group counting read back through the sequence's regexId.
     */
    private static final class CompiledRegex {
        final String rawPattern;
        final Pattern pattern;
        final int groupCount;
        CompiledRegex(String rawPattern, Pattern pattern) {
            this.rawPattern = rawPattern;
            this.pattern = pattern;
            // Matcher.groupCount depends only on the pattern, so an empty input is enough to read
            // it once here; request 97 then answers without building another matcher.
            this.groupCount = pattern.matcher("").groupCount();
        }
    }

    /**
     * Symbol source for the default platform libraries. Request 50 adds it for an empty or libc
     * name, and requests 51 and 56 fall back to it when the chosen library lacks the symbol.
     */
    private static final SymbolLookup DEFAULT_LOOKUP = NATIVE_LINKER.defaultLookup();

    /**
     * Native entry points for allocation and environment changes. The setenv and unsetenv handles
     * are checked for null before each use, so environment edits still land in the Java-side maps
     * when those entry points are absent.
     */
    private static final MethodHandle MH_CALLOC;
    private static final MethodHandle MH_FREE;
    private static final MethodHandle MH_SETENV;
    private static final MethodHandle MH_UNSETENV;

    /**
     * Fixed room for 2048 nested calls. Only slots below frameDepth hold live frames; request 103
     * reads exactly those, bottom first.
     */
    private final CallFrame[] frameStack = new CallFrame[2048];
    private int frameDepth = 0;
    /**
     * Message stored by request 37; it starts empty and the dispatch never prints it.
     */
    private String crashMsg = "";

    /**
     * Shared generator: request 35 reseeds it and request 98 draws 64 bits from it, so a given
     * seed always gives the same sequence of draws.
     */
    private final Random rng;
    /**
     * Open files keyed by the program's file number; seek, tell, sync and locking look up the
     * handle here and report failure when the number is absent.
     */
    private final java.util.Map<Long, RandomAccessFile> openFiles;
    /**
     * At most one lock per file number: request 61 stores the lock it obtains and request 62
     * removes and releases it.
     */
    private final java.util.Map<Long, FileLock> fileLocks;
    /**
     * Native library lookups. A library id is its 1-based position in this list; requests 50 and
     * 51 only append, so an id once returned keeps naming the same lookup.
     */
    private final List<SymbolLookup> dllLookups;
    /**
     * C function definitions; request 51 returns the new 1-based size as the function's id.
     */
    private final List<CFuncDef> cRoutines;
    /**
     * Compiled regexes indexed from 0. The index travels inside the returned pattern string's
     * regexId rather than as a plain integer.
     */
    private final List<CompiledRegex> compiledRegexes;
    /**
     * Empty after a successful compile, otherwise the last compile error message; request 95
     * reports it.
     */
    private volatile String lastRegexError = "";

    /**
     * Environment changes kept on the Java side, because System.getenv does not see later native
     * changes. Requests 73 and 74 keep a name in at most one of the two: setting it clears the
     * unset mark, and unsetting it drops the override.
     */
    private final java.util.Map<String, String> envOverrides;
    private final java.util.Set<String> envUnset;

    /**
     * Sockets keyed by id. nextSocketId serves both new sockets and accepted clients, so ids from
     * the two sources never collide.
     */
    private final java.util.Map<Long, ManagedSocket> openSockets;
    private final AtomicLong nextSocketId;
    private volatile int lastSockErrno = 0;

    /**
     * Worker threads started by request 205, keyed by a pid counted separately from the process
     * id; request 206 removes an entry when it stops the worker.
     */
    private final java.util.Map<Long, Thread> workerThreads;
    private final AtomicLong nextWorkerPid;

    /**
     * Threads started by request 320. Entries stay after the thread finishes until request 327
     * removes them.
     */
    private final java.util.Map<Long, Thread> virtualThreads;
    private final AtomicLong nextThreadId;

    /**
     * Futures for request 321 jobs. The future is stored before its thread starts, so await and
     * poll can find a job the moment its id is returned.
     */
    private final java.util.Map<Long, CompletableFuture<Value>> asyncJobs;
    private final AtomicLong nextJobId;

    /**
     * Channel queues and their closed flags share one id. Closing only sets the flag and keeps the
     * queue, so values already sent can still be received.
     */
    private final java.util.Map<Long, BlockingQueue<Value>> channels;
    private final java.util.Map<Long, AtomicBoolean> channelClosed;
    private final AtomicLong nextChannelId;

    /**
     * Pointers handed out by request 16. Request 17 frees a pointer only if it removes it from
     * this set, so a second free or a pointer from elsewhere is ignored; the set is concurrent
     * because worker threads may allocate too.
     */
    private final java.util.Set<Long> allocatedPtrs = ConcurrentHashMap.newKeySet();
    /**
     * The program's working directory, tracked by the VM apart from the process directory; request
     * 63 changes it and request 23 reports it.
     */
    private volatile Path currentWorkingDir;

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
            case 26 -> { try { int c = System.in.read(); outRes[0] = Value.fromInt(c < 0 ? 27L : (long) c); } catch (IOException e) { outRes[0] = Value.fromInt(27L); } }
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
                    String rawPat = arg.asSeq().get(0).toUtf8String();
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
                        // copied and the position moves on. Pattern "x*" with replacement "-"
                        // turns "ab" into "-a-b-".
                        if (nextPos == pos) {
                            if (pos < str.length()) out.append(str.charAt(pos));
                            pos++;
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
                        // A failed connect leaves the channel closed, so a new one is opened now
                        // and the next connect has a usable channel.
                        if (ms.tcpClient != null) {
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
                Object clsOrName = clsV.isAtom() ? (Object) clsV.toIntCoerce() : (Object) clsV.toUtf8String();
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
                Object clsOrName = clsV.isAtom() ? (Object) clsV.toIntCoerce() : (Object) clsV.toUtf8String();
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
                Object target = targetV.isAtom() ? (Object) targetV.toIntCoerce() : (Object) targetV.toUtf8String();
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
                Object target = targetV.isAtom() ? (Object) targetV.toIntCoerce() : (Object) targetV.toUtf8String();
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
                Object iface = ifaceV.isAtom() ? (Object) ifaceV.toIntCoerce() : (Object) ifaceV.toUtf8String();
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
                Thread t = Thread.ofVirtual().name("eui-vthread-" + tid).start(() -> {
                    runRoutineDirectly(rid, argsList);
                });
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
                Thread.ofVirtual().name("eui-async-" + jobId).start(() -> {
                    try {
                        Value res = runRoutineDirectly(rid, argsList);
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

}
