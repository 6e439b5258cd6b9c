/*
 * Runs compiled bytecode in a register machine whose registers are split across parallel arrays
 * for kind, int, f64 and sequence values, with sequences reference-counted. execute loads a
 * program, sets up globals and the main task, pushes the first routine's frame and runs the loop.
 * Call frames live in a pooled fixed-size stack. Cooperative tasks are rotated by
 * switchToNextTask, which saves the frames and all 65536 registers into the outgoing task and
 * restores the incoming one. The slow-path helpers report failures by setting frame.ip and calling
 * runtimeError, then returning false.
 */
package eu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class VM {

	/**
	 * Constructed with writableStackTrace false, so throwing it to unwind the interpreter with an
	 * exit code never fills in a stack trace.
	 */
	private static final class VmAbortException extends RuntimeException {
		final int exitCode;
		VmAbortException(int exitCode) { super(null, null, true, false); this.exitCode = exitCode; }
	}

	/**
	 * The routine's fastCode array is cached in code so the loop can read instructions without
	 * going back through the routine.
	 */
	public static final class CallFrame {
		public Bytecode.RoutineProto routine;
		public int[] code;
		public int ip;
		public int baseReg;
		public int callerRetReg;

		public CallFrame(Bytecode.RoutineProto routine, int ip, int baseReg, int callerRetReg) {
			this.routine = routine;
			this.code = routine != null ? routine.fastCode() : null;
			this.ip = ip;
			this.baseReg = baseReg;
			this.callerRetReg = callerRetReg;
		}

		/**
		 * Frames in frameStack are pooled and overwritten by later pushes, so a task switch must
		 * store copies rather than the live slots.
		 */
		public CallFrame copy() {
			return new CallFrame(routine, ip, baseReg, callerRetReg);
		}
	}

	public enum TaskState { READY, SUSPENDED, TERMINATED }

	/**
	 * A task that has run and then been switched away keeps its frames and a full register
	 * snapshot in frames and regs until it resumes or terminates.
	 */
	public static final class TaskInfo {
		public long id;
		public long routineId = -1;
		public Value args = Value.EMPTY_SEQ;
		public Value schedule = Value.fromInt(0);
		public TaskState state = TaskState.SUSPENDED;
		public boolean started = false;

		public final ArrayList<CallFrame> frames = new ArrayList<>();
		public Value[] regs = null;
	}

	// ── State ─────────────────────────────────────────────────────────────────
	// Register kinds: 0 = none, 1 = int, 2 = f64, 3 = sequence
	private Bytecode.Program prog;
	/**
	 * Array snapshots of the program's lists, rebuilt on each execute call.
	 */
	private Value[] fastConstants;
	private Bytecode.RoutineProto[] fastRoutines;
	private VarType[] fastGlobalTypes;

	/**
	 * One-slot out parameter for Value.evalBinop and evalUnary: it is cleared to null before each
	 * call, and a non-null value afterwards is the error text.
	 */
	private final String[] errBox = new String[1];

	private byte[]   regKind;
	private long[]   regInt;
	private double[] regF64;

	private Value[]  regSeq;

	private Value[]  globals;
	/**
	 * Slots are created lazily by pushFrame and then reused; frameDepth is the number of live
	 * frames.
	 */
	private final CallFrame[] frameStack = new CallFrame[2048];
	private int      frameDepth = 0;
	private String   errorMsg = "";

	// ── Crash capture ─────────────────────────────────────────────────────────
	private String crashMsg = "";

	// ── Return value ──────────────────────────────────────────────────────────
	private Value lastReturnValue = Value.NONE;

	// ── Concurrency (Tasks) ───────────────────────────────────────────────────
	private final Map<Long, TaskInfo> tasks = new ConcurrentHashMap<>();
	/**
	 * Round-robin order for switchToNextTask, while tasks maps ids to their state.
	 */
	private final List<Long> taskIdsOrder = new ArrayList<>();
	private long nextTaskId = 1;
	private long currentTaskId = 0;

	/**
	 * Runs one routine on a separate VM and turns the outcome into a Value. Each argument up to
	 * the routine's arity is deep-copied so the two VMs share no sequences, and missing parameters
	 * are set to NONE. The result is lastReturnValue, then register 0, then int 0. An abort yields
	 * its exit code, and any other throwable yields 0. An id out of range also yields 0.
	 */
	public Value runRoutineDirectly(int rid, List<Value> args) {
		if (rid < 0 || rid >= prog.routines.size()) {
			return Value.fromInt(0);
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

		try {
			threadVm.runLoop();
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
			case 1 -> v = Value.fromInt(regInt[absIdx]);
			case 2 -> v = Value.fromF64(regF64[absIdx]);
			case 3 -> v = regSeq[absIdx];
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
		if (regKind[absIdx] == 3) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
		if ((v << 16 >> 16) == v) {
			regKind[absIdx] = 1;
			regInt[absIdx] = v;
		} else {
			regKind[absIdx] = 2;
			regF64[absIdx] = (double) v;
		}
	}

	private void setRegF64(int absIdx, double d) {
		if (regKind[absIdx] == 3) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
		regKind[absIdx] = 2;
		regF64[absIdx] = d;
	}

	/**
	 * A previous sequence is always released before the register takes another kind, so its
	 * reference count stays balanced.
	 */
	private void setReg(int absIdx, Value newVal) {
		if (newVal == null) {
			if (regKind[absIdx] == 3) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = 0;
			return;
		}
		byte nk = newVal.kind;
		if (nk == 1) {
			if (regKind[absIdx] == 3) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = 1;
			regInt[absIdx] = newVal.intVal;
		} else if (nk == 2) {
			if (regKind[absIdx] == 3) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = 2;
			regF64[absIdx] = newVal.floatVal;
		} else if (nk == 3) {
			// Retaining before releasing the old value keeps a register alive when it is assigned
			// its own sequence Value.
			newVal.retain();
			if (regKind[absIdx] == 3) { regSeq[absIdx].release(); }
			regKind[absIdx] = 3;
			regSeq[absIdx] = newVal;
		} else {
			if (regKind[absIdx] == 3) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
			regKind[absIdx] = 0;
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
					for (int i = 0; i < 65536; ++i) {
						if (curTask.regs[i] != null) curTask.regs[i].release();
					}
				}
				curTask.regs = new Value[65536];
				for (int i = 0; i < 65536; ++i) {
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
			for (int i = 0; i < 65536; ++i) {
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
			for (int i = 0; i < 65536; ++i) {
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
		if (regKind[absIdx] == 3) { regSeq[absIdx].release(); regSeq[absIdx] = null; }
		regKind[absIdx] = 1;
		regInt[absIdx] = b ? 1L : 0L;
	}

	/**
	 * Sequence registers are shared by bumping refCount directly rather than copied, so later
	 * writes through ensureUniqueReg clone them.
	 */
	private void copyReg(int dst, int src) {
		byte sk = regKind[src];
		if (sk == 1) {
			if (regKind[dst] == 3) { regSeq[dst].release(); regSeq[dst] = null; }
			regKind[dst] = 1;
			regInt[dst] = regInt[src];
		} else if (sk == 2) {
			if (regKind[dst] == 3) { regSeq[dst].release(); regSeq[dst] = null; }
			regKind[dst] = 2;
			regF64[dst] = regF64[src];
		} else if (sk == 3) {
			Value sv = regSeq[src];
			sv.seqVal.refCount++;
			if (regKind[dst] == 3) { regSeq[dst].release(); }
			regKind[dst] = 3;
			regSeq[dst] = sv;
		} else {
			if (regKind[dst] == 3) { regSeq[dst].release(); regSeq[dst] = null; }
			regKind[dst] = 0;
		}
	}

	/**
	 * When both operands are int or f64, the operation runs in double arithmetic and arithmetic
	 * results are always f64. For example, 7 and 2 with op 11 gives 3.5, and comparisons and logic
	 * store 1 or 0. Any other operand kinds, or an op the numeric switch does not handle, go
	 * through Value.evalBinop.
	 */
	private boolean execBinopSlow(int op, int ra, int rb, int rc, CallFrame frame, int ip) {
		byte kb = regKind[rb], kc = regKind[rc];
		if ((kb == 1 || kb == 2)
				&& (kc == 1 || kc == 2)) {

			double da = (kb == 1) ? (double) regInt[rb] : regF64[rb];
			double db = (kc == 1) ? (double) regInt[rc] : regF64[rc];

			switch (op) {
				case 8 -> { setRegF64(ra, da + db); return true; }
				case 9 -> { setRegF64(ra, da - db); return true; }
				case 10 -> { setRegF64(ra, da * db); return true; }
				case 11 -> {
					// Only the f64 path checks for a zero divisor here; generic operands get their
					// errors back through errBox.
					if (db == 0.0) {
						frame.ip = ip;
						runtimeError(frame, "Division durch 0 (attempt to divide by 0)");
						return false;
					}
					setRegF64(ra, da / db); return true;
				}
				case 13 -> { setRegBool(ra, da == db); return true; }
				case 14 -> { setRegBool(ra, da != db); return true; }
				case 15 -> { setRegBool(ra, da <  db); return true; }
				case 16 -> { setRegBool(ra, da <= db); return true; }
				case 17 -> { setRegBool(ra, da >  db); return true; }
				case 18 -> { setRegBool(ra, da >= db); return true; }
				case 19 -> { setRegBool(ra, da != 0.0 && db != 0.0); return true; }
				case 20 -> { setRegBool(ra, da != 0.0 || db != 0.0); return true; }
				case 21 -> { setRegBool(ra, (da != 0.0) ^ (db != 0.0)); return true; }
				default -> {}
			}
		}

		Value.BinOp bop = switch (op) {
			case 13 -> Value.BinOp.Eq;
			case 14 -> Value.BinOp.Neq;
			case 15 -> Value.BinOp.Lt;
			case 16 -> Value.BinOp.Le;
			case 17 -> Value.BinOp.Gt;
			case 18 -> Value.BinOp.Ge;
			case 19 -> Value.BinOp.And;
			case 20 -> Value.BinOp.Or;
			case 21 -> Value.BinOp.Xor;
			case 8  -> Value.BinOp.Add;
			case 9  -> Value.BinOp.Sub;
			case 10 -> Value.BinOp.Mul;
			case 11 -> Value.BinOp.Div;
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
	 * Op 22 negates and any other op is a logical not. Only f64 operands take the direct path, and
	 * everything else goes through Value.evalUnary.
	 */
	private boolean execUnarySlow(int op, int ra, int rb, CallFrame frame, int ip) {
		byte kb = regKind[rb];
		if (kb == 2) {
			if (op == 22) setRegF64(ra, -regF64[rb]);
			else          setRegBool(ra, regF64[rb] == 0.0);
			return true;
		}
		errBox[0] = null;
		Value res = Value.evalUnary(op == 22 ? Value.UnaryOp.Neg : Value.UnaryOp.Not,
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
		if (regKind[rb] != 3) {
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
		if (regKind[targetReg] != 3) {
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
		if      (typeCode == 0) okType = (k != 0);
		else if (typeCode == 1) okType = (k == 1 || k == 2);
		else if (typeCode == 2) {
			if      (k == 1) okType = true;
			else if (k == 2) {
				double d = regF64[ra];
				okType = (Math.floor(d) == d && d >= -140737488355328.0 && d <= 140737488355327.0);
			} else okType = false;
		} else okType = (k == 3);
		if (!okType) {
			frame.ip = ip;
			VarType vt = VarType.fromCode(typeCode);
			runtimeError(frame, "Typfehler (type_check failure): Variable erwartet '" + vt.TypeName() + "'");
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
			case 1 -> Value.fromInt(retInt);
			case 2 -> Value.fromF64(retF64);
			case 3 -> retSeq;
			default -> Value.NONE;
		};
		lastReturnValue = deepCopyValue(retVal);
		setReg(0, retVal);

		// Release the reference held by retSeq once it is stored in register 0
		if (retKind == 3 && retSeq != null) {
			retSeq.release();
		}

		if (currentTaskId != 0) {
			TaskInfo cur = tasks.get(currentTaskId);
			if (cur != null) {
				cur.state = TaskState.TERMINATED;
				cur.frames.clear();
				if (cur.regs != null) {
					for (int i = 0; i < 65536; ++i) {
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

}
