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
package eu;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Map;

public final class VM {

    /**
     * Thrown by abort() to unwind out of the interpreter with an exit code. The super call turns
     * off the stack trace, so creating one does not capture the call stack.
     */
    private static final class VmAbortException extends RuntimeException {
        final int exitCode;
        VmAbortException(int exitCode) {
            super(null, null, true, false);  // no message, no cause, writableStackTrace = false
            this.exitCode = exitCode;
        }
    }

    /**
     * One activation record. baseReg is the absolute index of the frame's first register.
     * callerRetReg is the absolute register in the caller that the builtins pass as the target for
     * the routine's return value, for example frame.baseReg + dest.
     */
    public static final class CallFrame {
        public Bytecode.RoutineProto routine;
        public int[] code;
        public int ip;
        public int baseReg;
        public int callerRetReg;

        public CallFrame(Bytecode.RoutineProto routine, int ip, int baseReg, int callerRetReg) {
            this.routine = routine;
            // The code array comes from the routine, so a frame built with a null routine has no
            // code.
            this.code = routine != null ? routine.fastCode() : null;
            this.ip = ip;
            this.baseReg = baseReg;
            this.callerRetReg = callerRetReg;
        }

        /**
         * Goes through the constructor, so code is taken again from routine.fastCode() rather than
         * from this frame's code field; ip, baseReg and callerRetReg are copied as they stand.
         */
        public CallFrame copy() {
            return new CallFrame(routine, ip, baseReg, callerRetReg);
        }
    }

    /**
     * task_status reports SUSPENDED as 0 and READY as 1; TERMINATED tasks, like unknown ids,
     * report -1 and are left out of task_list.
     */
    public enum TaskState { READY, SUSPENDED, TERMINATED }

    /**
     * Per-task record in the tasks table. A new record starts SUSPENDED with routineId -1, an
     * empty argument sequence, schedule 0, no frames and null regs. task_create then fills in id,
     * routineId and args.
     */
    public static final class TaskInfo {
        public long id;
        public long routineId = -1;
        public Value args = Value.EMPTY_SEQ;
        public Value schedule = Value.fromInt(0);
        public TaskState state = TaskState.SUSPENDED;
        public boolean started = false;
        public final java.util.ArrayList<CallFrame> frames = new java.util.ArrayList<>();
        public Value[] regs = null;
    }

    /**
     * A registered C routine: its function pointer, the argument and return type codes, and the
     * isCompatXstat flag. cachedHandle is not set by the constructor and starts as null.
     */
    private static final class CFuncDef {
        final MemorySegment fnPtr;
        final long[] argTypes;
        final long retType;
        final boolean isCompatXstat;
        MethodHandle cachedHandle;

        CFuncDef(MemorySegment fnPtr, long[] argTypes, long retType, boolean isCompatXstat) {
            this.fnPtr = fnPtr;
            this.argTypes = argTypes;
            this.retType = retType;
            this.isCompatXstat = isCompatXstat;
        }
    }

    /**
     * One linker shared by every native downcall, such as call() on a plain address.
     */
    private static final Linker NATIVE_LINKER = Linker.nativeLinker();
    private Bytecode.Program prog;
    /**
     * Reference point for time(); the elapsed seconds are measured from it with System.nanoTime.
     */
    private final long startTimeNanos;

    /**
     * Maps handles issued by nextFileHandle to open files. close() uses the same handle as the key
     * into fileLocks.
     */
    private final Map<Long, java.io.RandomAccessFile> openFiles;
    private final Map<Long, java.nio.channels.FileLock> fileLocks;
    private final java.util.concurrent.atomic.AtomicLong nextFileHandle;
    /**
     * Cleanup routine ids for atoms, keyed by the atom's integer value and used as a stack:
     * delete_routine appends and delete removes the last entry.
     */
    private final Map<Long, java.util.List<Integer>> atomCleanups;
    private final List<CFuncDef> cRoutines;
    /**
     * getenv checks names in envUnset first, so an unset entry hides a value in envOverrides and
     * in the process environment; envOverrides in turn takes precedence over System.getenv.
     */
    private final Map<String, String> envOverrides;
    private final java.util.Set<String> envUnset;
    /**
     * All tasks by id, including terminated ones. taskIdsOrder keeps their creation order for
     * task_list.
     */
    private final java.util.Map<Long, TaskInfo> tasks = new java.util.concurrent.ConcurrentHashMap<>();
    private final java.util.List<Long> taskIdsOrder = new java.util.ArrayList<>();
    /**
     * Task ids start at 1. currentTaskId starts at 0, which no created task can have, and
     * task_self reports it as is.
     */
    private long nextTaskId = 1;
    private long currentTaskId = 0;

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
                // without + needs an existing non-directory file and opens it "rw" when writable,
                // else "r". w truncates and a seeks to the end. u or any + needs an existing file.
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
                            rafMode = file.canWrite() ? "rw" : "r";
                        } else if (mode.startsWith("w")) { rafMode = "rw"; truncate = true; }
                        else if (mode.startsWith("a")) { rafMode = "rw"; append = true; }
                        else if (mode.startsWith("u") || mode.contains("+")) {
                            if (!file.exists()) { setReg(base + dest, Value.fromInt(-1)); return true; }
                            rafMode = "rw";
                        } else rafMode = "r";
                        RandomAccessFile raf = new RandomAccessFile(file, rafMode);
                        if (truncate) raf.setLength(0);
                        else if (append) raf.seek(raf.length());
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
                    if (newBase + target.maxRegs >= 65536) { runtimeError(frame, "Register-Stack-Überlauf in call_func/call_proc"); return false; }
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
                        if (newBase + target.maxRegs < 65536) {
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
                        if (newBase + target.maxRegs < 65536) {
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
                        if (argc >= 2)
                            t.schedule = getReg(argsIdx + 1);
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
}
