/*
 * Private helpers that run a bytecode interpreter's built-in operations: reading and writing typed
 * values in native memory, calling C functions through the foreign linker, writing values to
 * output handles, running shell commands, building directory-listing entries and rewriting POSIX
 * character classes into Java regex syntax. Handles 1 and 2 always mean standard output and
 * standard error, and any other handle is looked up in the open-file table. The shell runner takes
 * its child-process environment from the unset set and the override map. The native-memory readers
 * and writers use the builtin id to pick the element width, and that width also scales the index.
 */
package eu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemoryLayout;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;

public final class VM {

    /**
     * A C function pointer together with its argument and return type codes. The code compares
     * these codes to decide how each value is marshalled.
     */
    private static final class CFuncDef {
        final MemorySegment fnPtr;
        final long[] argTypes;
        final long retType;
        final boolean isCompatXstat;
        /**
         * Built on the first call by invokeNativeCFunc and reused after that, so the linker runs
         * once per definition.
         */
        MethodHandle cachedHandle;

        CFuncDef(MemorySegment fnPtr, long[] argTypes, long retType, boolean isCompatXstat) {
            this.fnPtr = fnPtr;
            this.argTypes = argTypes;
            this.retType = retType;
            this.isCompatXstat = isCompatXstat;
        }
    }

    private static final Linker NATIVE_LINKER = Linker.nativeLinker();
    /**
     * Maps file handles, other than 1 and 2, to open files for the write helpers. A handle that is
     * not in the map makes those helpers return false.
     */
    private final Map<Long, RandomAccessFile> openFiles;
    private final Map<String, String> envOverrides;
    private final Set<String> envUnset;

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
            case Peek8u -> {
                long v = seg.get(ValueLayout.JAVA_LONG_UNALIGNED, (long) index * 8);
                yield v < 0
                    ? Value.fromFloat((double) (v & Long.MAX_VALUE) + 9223372036854775808.0)
                    : Value.fromInt(v);
            }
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
            // captured.
            pb.inheritIO();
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
}
