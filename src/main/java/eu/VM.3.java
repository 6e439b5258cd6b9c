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
package eu;

// ════════════════════════════════════════════════════════════════════════════════
// VM – Hauptschleife
// ════════════════════════════════════════════════════════════════════════════════
public final class VM {


	/**
	 * One activation record holds the routine being run, its instruction array and the position to
	 * resume at. It also holds the first absolute register of the routine's window and the
	 * absolute register in the caller's window that receives the return value.
	 */
	public static final class CallFrame {
		public Bytecode.RoutineProto routine;
		public int[]                 code;
		public int                   ip;
		public int                   baseReg;
		public int                   callerRetReg;

		public CallFrame(Bytecode.RoutineProto routine, int ip, int baseReg, int callerRetReg) {
			this.routine = routine;
			// Caches the routine's instruction array so the loop can read code without going
			// through the routine; a null routine leaves code null.
			this.code = routine != null ? routine.fastCode() : null;
			this.ip = ip;
			this.baseReg = baseReg;
			this.callerRetReg = callerRetReg;
		}

		/**
		 * Builds a fresh frame from the same four values, so code is taken again from
		 * routine.fastCode() instead of being carried over from this frame.
		 */
		public CallFrame copy() {
			return new CallFrame(routine, ip, baseReg, callerRetReg);
		}
	}

	private Bytecode.Program     prog;
	/**
	 * Constant pool, indexed by the Bx operand of LoadConst.
	 */
	private Value[]              fastConstants;
	/**
	 * Routine table, indexed by the Bx operand of RCallStaticU and, offset by 4, by
	 * Call_Builtin_Check.
	 */
	private Bytecode.RoutineProto[] fastRoutines;
	/**
	 * Declared type of each global slot; StoreGlobal checks it before every write.
	 */
	private VarType[]            fastGlobalTypes;
	/**
	 * Kind of each absolute register: 0 none, 1 int in regInt, 2 float in regF64, 3 sequence Value
	 * in regSeq. For each slot only the array chosen by its kind holds a meaningful value.
	 */
	private byte[]               regKind;
	private long[]               regInt;
	private double[]             regF64;
	private Value[]              regSeq;
	/**
	 * Global slots. A Value of kind 0 marks a global that has no value yet, and LoadGlobal reports
	 * reading it as an error.
	 */
	private Value[]              globals;
	/**
	 * Holds at most 2048 frames, and RCallStaticU refuses a call once frameDepth reaches that
	 * limit. The current frame is always frameStack[frameDepth - 1].
	 */
	private final CallFrame[]    frameStack = new CallFrame[2048];
	private int                  frameDepth = 0;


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
				case 0: {
					final int dst = base + (ins >>> 8 & 0xFF);
					// Bx is unsigned here, which gives constant indices 0 to 65535.
					final int idx = ins >>> 16 & 0xFFFF;
					setReg(dst, fastK[idx]);
					break;
				}

				// ── LoadSmallInt ───────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (immediate short)
				// C = unbenutzt
				case 1: {
					final int dst = base + (ins >>> 8 & 0xFF);
					// release drops this register's reference to the sequence before the slot is
					// reused. The same release-then-null step comes before every direct write into
					// rKind below.
					if (rKind[dst] == 3) {
                        rSeq[dst].release();
                        rSeq[dst] = null;
                    }
					rKind[dst] = 1;
					// The cast sign-extends the upper halfword, so 0xFFFF loads −1 and the
					// immediate ranges from −32768 to 32767.
					rInt [dst] = (short)(ins >>> 16);
					break;
				}

				// ── LoadNone ───────────────────────────────────────────────
				// Extrahiert werden: A (dst)
				// B+C = unbenutzt
				case 2: {
					final int dst = base + (ins >>> 8 & 0xFF);
					if (rKind[dst] == 3) {
                        rSeq[dst].release();
                        rSeq[dst] = null;
                    }
					rKind[dst] = 0;
					break;
				}

				// ── Move (MOVE) ────────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src)
				// C = unbenutzt
				case 3: {
					final int dst = base + (ins >>> 8 & 0xFF);
					final int src = base + (ins >>> 16 & 0xFF);
					copyReg(dst, src);
					break;
				}

				// ── LoadGlobal ─────────────────────────────────────────────
				// Extrahiert werden: A (dst) + Bx (globaler Index)
				// B als = unused
				case 4: {
					// A global of kind 0 has never been assigned, and reading one is an error
					// rather than a load of none.
					final int      gidx = ins >>> 16 & 0xFFFF;
					final Value v    = globs[gidx];
					if (v.kind == 0) {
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
				case 5: {
					final int slotIdx  = ins >>> 16 & 0xFFFF;
					final Value src = getReg(base + (ins >>> 8 & 0xFF));
					final VarType   vt  = fastGT[slotIdx];
					// The value is checked against the slot's declared type before setGlobal, so a
					// failed check leaves the global unchanged.
					if (!src.checkVarType(vt)) {
						frame.ip = ip;
						runtimeError(frame, "Typfehler (type_check failure): Globale Variable '"
						                   + prog.globals.get(slotIdx).name + "' erwartet '" + vt.TypeName() + "'");
						return false;
					}
					setGlobal(slotIdx, src);
					break;
				}

				// ── CloseGlobal ────────────────────────────────────────────
				// Extrahiert werden: A (dst) + Bx (globaler Index)
				// B als = unused
				case 6: {
					final int idx = ins >>> 16 & 0xFFFF;
					final Value  v   = globs[idx];

					int dst = base + (ins >>> 8 & 0xFF);
					if (rKind[dst] == 3) {
                        rSeq[dst].release();
                        rSeq[dst] = null;
                    }

					// The register takes over the global's value without touching refCount, and
					// the slot is then reset to Value.NONE. A sequence reference therefore moves
					// from the global to the register instead of being shared.
					byte vk = v.kind;
                    rKind[dst] = vk;
					if (vk == 1) {
                        rInt[dst] = v.intVal;
                    } else if (vk == 2) {
                        rF64[dst] = v.floatVal;
                    } else if (vk == 3) {
                        rSeq[dst] = v;
                    }

					globs[idx] = Value.NONE;
					break;
				}

				// ── Call_Builtin_Check ────────────────────────────────────
				case 7: {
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
						case 8: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							// The fast path runs only when both operands are ints. Any other pair,
							// including floats and sequences, goes to execBinopSlow with this
							// opcode.
							if (rKind[rb] == 1 && rKind[rc] == 1) {
								final long sum = rInt[rb] + rInt[rc];
								// Shifting left 16 bits and arithmetically back keeps the value
								// only if it fits in 48 signed bits, from −2^47 to 2^47 − 1. For
								// example, (2^47 − 1) + 1 = 2^47 comes back as −2^47, so that sum
								// is stored as a float.
								if (((sum << 16) >> 16) == sum) {
									if (rKind[ra] == 3) {
		                                    rSeq[ra].release();
		                                    rSeq[ra] = null;
		                                }
									rKind[ra] = 1;
									rInt [ra] = sum;
								} else {
									if (rKind[ra] == 3) {
                                        rSeq[ra].release();
                                        rSeq[ra] = null;
                                    }
									rKind[ra] = 2;
									// A result that does not fit in 48 bits is widened to a double
									// instead of wrapping.
									rF64 [ra] = (double) sum;
								}
							} else {
								if (!execBinopSlow(8, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

						// ── ISub_ii ───────────────────────────────────────
						// Extrahiert werden: A (dst) + B (src2) + C (src3)
						case 9: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							if (rKind[rb] == 1 && rKind[rc] == 1) {
								final long diff = rInt[rb] - rInt[rc];
								// This uses the same 48-bit range test as IAdd, and a difference
								// outside that range is kept as a double.
								if (((diff << 16) >> 16) == diff) {
									if (rKind[ra] == 3) {
		                                    rSeq[ra].release();
		                                    rSeq[ra] = null;
		                                }
									rKind[ra] = 1;
									rInt [ra] = diff;
								} else {
									if (rKind[ra] == 3) {
                                        rSeq[ra].release();
                                        rSeq[ra] = null;
                                    }
									rKind[ra] = 2;
									rF64 [ra] = (double) diff;
								}
							} else {
								if (!execBinopSlow(9, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

						// ── IMul_ii ───────────────────────────────────────
						// Extrahiert werden: A (dst) + B (src2) + C (src3)
						case 10: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							if (rKind[rb] == 1 && rKind[rc] == 1) {
								final long a   = rInt[rb];
								final long b   = rInt[rc];
								final long lo  = a * b;

								// When multiplyHigh equals the sign extension of lo, the full
								// 128-bit product fits in a long, and the shift test then limits
								// it to 48 bits. If either test fails, the product is recomputed
								// in doubles from the original operands, so an overflowed lo is
								// never stored.
								if (Math.multiplyHigh(a, b) == (lo >> 63) && ((lo << 16) >> 16) == lo) {
									if (rKind[ra] == 3) {
		                                    rSeq[ra].release();
		                                    rSeq[ra] = null;
		                                }
									rKind[ra] = 1;
									rInt [ra] = lo;
								} else {
									setRegF64(ra, (double) a * (double) b);
								}
							} else {
								if (!execBinopSlow(10, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

						// ── IDiv_ii ───
						// Extrahiert werden: A (dst) + B (src2) + C (src3)
						case 11: {
							final int ra = base + (ins >>> 8 & 0xFF);
							final int rb = base + (ins >>> 16 & 0xFF);
							final int rc = base + (ins >>> 24 & 0xFF);

							if (rKind[rb] == 1 && rKind[rc] == 1) {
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
								if (!execBinopSlow(11, ra, rb, rc, frame, ip)) {
                                    return false;
                                }
							}
							break;
						}

				// ── CONCAT ────────────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 12: {
					setReg(base + (ins >>> 8 & 0xFF),
							Value.evalConcat(getReg(base + (ins >>> 16 & 0xFF)),
							getReg(base + (ins >>> 24 & 0xFF))));
					break;
				}
				
				// ── IEq_ii ───────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 13: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					// The comparisons store a boolean through setRegBool. Only int pairs are
					// compared here, and mixed or float operands are left to execBinopSlow.
					if (rKind[rb] == 1 && rKind[rc] == 1) {
						setRegBool(ra, rInt[rb] == rInt[rc]);
					} else {
						if (!execBinopSlow(13, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── INeq_ii ──────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 14: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == 1 && rKind[rc] == 1) {
						setRegBool(ra, rInt[rb] != rInt[rc]);
					} else {
						if (!execBinopSlow(14, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── ILt_ii ───────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 15: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == 1 && rKind[rc] == 1) {
						setRegBool(ra, rInt[rb] < rInt[rc]);
					} else {
						if (!execBinopSlow(15, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── ILe_ii ───────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 16: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == 1 && rKind[rc] == 1) {
						setRegBool(ra, rInt[rb] <= rInt[rc]);
					} else {
						if (!execBinopSlow(16, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── IGt ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 17: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == 1 && rKind[rc] == 1) {
						setRegBool(ra, rInt[rb] > rInt[rc]);
					} else {
						if (!execBinopSlow(17, ra, rb, rc, frame, ip)) {
							return false;
						}
					}
					break;
				}

				// ── IGe ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 18: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);

					if (rKind[rb] == 1 && rKind[rc] == 1) {
						setRegBool(ra, rInt[rb] >= rInt[rc]);
					} else {
						if (!execBinopSlow(18, ra, rb, rc, frame, ip)) {
                            return false;
                        }
					}
					break;
				}

				// ── Log. „and“, „or“, „xor“-Operator ──────────────────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 19: case 20: case 21: {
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
				 case 22: {
					        final int ra = base + (ins >>> 8 & 0xFF);
					        final int rb = base + (ins >>> 16 & 0xFF);
					        // Only int operands are negated here; float and sequence operands go
					        // to execUnarySlow.
					        if (rKind[rb] == 1) {
					            setRegInt(ra, -rInt[rb]);
					        } else {
					            if (!execUnarySlow(22, ra, rb, frame, ip)) {
	                            return false;
	                        }
					        }
					        break;
					    }

					// ── INot_i ───────────────────────────────────────
					// Extrahiert werden: A (dst) + B (src2)
					// C = unbenutzt
					case 23: {
					        final int ra = base + (ins >>> 8 & 0xFF);
					        final int rb = base + (ins >>> 16 & 0xFF);
					        if (rKind[rb] == 1) {
					            // Logical not of an int is true exactly when the int is zero, so
					            // not 5 gives false and not 0 gives true.
					            setRegBool(ra, rInt[rb] == 0);
					        } else {
					            if (!execUnarySlow(23, ra, rb, frame, ip)) {
	                            return false;
	                        }
					        }
					        break;
					    }


				// ── Allgemeiner Gleichheitsvergleich ─────────────────────────
				// Extrahiert werden: A (dst) + B (src2) + C (src3)
				case 24: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);
					boolean eq;
					// Unlike IEq, this never falls back to execBinopSlow: pairs that are not both
					// ints are compared with Value.equal, and the result is always stored as a
					// boolean.
					if (rKind[rb] == 1 && rKind[rc] == 1) {
                        eq = (rInt[rb] == rInt[rc]);
                    } else {
                        eq = Value.equal(getReg(rb), getReg(rc));
                    }
					setRegBool(ra, eq);
					break;
				}

				// ── MakeSeq (seq) ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (start) + C (len)
				case 25: {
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
				case 26: {
					final int   ra = base + (ins >>> 8 & 0xFF);
					final int   rb = base + (ins >>> 16 & 0xFF);
					final byte  kb  = rKind[rb];
					// A sequence reports its element count and any number counts as length 1; a
					// none register is an error.
					if (kb == 3) {
						setRegInt(ra, rSeq[rb].seqVal.len);
					} else if (kb == 1 || kb == 2) {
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
				case 27: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);
					// Subscripts are 1-based. A float index is floored first, so 2.7 selects
					// element 2, and an index below 1 or above len is an error.
					if (rKind[rb] != 3) {
						frame.ip = ip;
						runtimeError(frame, "Indizierung 's[i]' auf ein Atom angewendet (Sequenz erwartet)");
						return false;
					}

					final byte ck = rKind[rc];
					final long idx;
					if (ck == 1) {
                        idx = rInt[rc];
                    } else if (ck == 2) {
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
                    byte rolek = rKind[ra];
                    if (rolek == 3) {
                        rSeq[ra].release();
                        rSeq[ra] = null;
                    }
                    byte ek = elem.kind;
                    rKind[ra] = ek;
					if (ek == 1) {
                        rInt[ra] = elem.intVal;
                    } else if (ek == 2) {
                        rF64[ra] = elem.floatVal;
                    } else if (ek == 3) {
						elem.seqVal.refCount++;
						rSeq[ra] = elem;
					}
					break;
				}

				// ── IndexSetSeq (s[idx] = val) ──────────────────────────
				// Extrahiert werden: A (s-Reg) + B (idx-Reg) + C (val-Reg)
				case 28: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final int rb = base + (ins >>> 16 & 0xFF);
					final int rc = base + (ins >>> 24 & 0xFF);
					if (rKind[ra] != 3) {
						frame.ip = ip;
						runtimeError(frame, "Index-Zuweisung 's[i] = x' auf ein Atom angewendet");
						return false;
					}

					final byte bk = rKind[rb];
					final long idx;
					if (bk == 1) {
                        idx = rInt[rb];
                    } else if (bk == 2) {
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
					if (ck == 1) {
						long val = rInt[rc];
						// Ints 0 and 1 reuse the shared ZERO and ONE values instead of allocating
						// new ones.
						s.data[pos] = (val == 0L) ? Value.ZERO
						                           : (val == 1L) ? Value.ONE
						                           : Value.fromInt(val);
					} else if (ck == 2) {
						s.data[pos] = Value.fromF64(rF64[rc]);
					} else if (ck == 3) {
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
					if (old != null && old.kind == 3) {
                        old.release();
                    }
					break;
				}

				// ── GetSlice ──────────────────────────────────────────
				// Extrahiert werden: A (dst) + B (s-Reg) + C (rng-Reg)
				case 29: {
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
				case 30: {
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
				case 31: {
					// Bx is a signed offset from the instruction after the jump: 0xFFFE gives −2
					// and lands on the instruction just before the jump.
					ip += (short)(ins >>> 16);
					break;
				}

				// ── JumpIfFalse ───────────────────────────────────────────────
				// Extrahiert werden: A (src) + Bx (signed offset)
				// B als = unused
				case 32: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final byte k  = rKind[ra];
					boolean jump;
					// Only atoms can be tested. Zero, whether int or float, counts as false, and a
					// none or sequence condition is an error.
					if (k == 1) {
						jump = (rInt[ra] == 0L);
					} else if (k == 2) {
						jump = (rF64[ra] == 0.0);
					} else {
						frame.ip = ip;
						runtimeError(frame,
								"Bedingung in 'if'/'while'/'until' muss ein Atom sein, keine Sequenz!");
						return false;
					}
					if (jump) {
                        ip += (short)(ins >>> 16);
                    }
					break;
				}

				// ── JumpIfTrue ──────────────────────────────────────────────
				// Extrahiert werden: A (src) + Bx (signed offset)
				// B als = unused
				case 33: {
					final int ra = base + (ins >>> 8 & 0xFF);
					final byte k  = rKind[ra];
					boolean jump;
					if (k == 1) {
						jump = (rInt[ra] != 0L);
					} else if (k == 2) {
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
				case 34: {
					// Any register that is not none takes the jump, including an int 0.
					if (rKind[base + (ins >>> 8 & 0xFF)] != 0) {
                        ip += (short)(ins >>> 16);
                    }
					break;
				}

				// ── ForTest ────────────────────────────────────────────────
				// Extrahiert werden: A (base) + Bx (offset)
				// B+C = unbenutzt
				case 35: {
					// Registers r, r+1 and r+2 hold the loop counter, the limit and the step. The
					// jump skips the loop when the counter is already past the limit: with step ≥
					// 0 that means cur > to, so cur 5, to 3, step 1 exits at once, and a step of 0
					// counts as ascending.
					final int  r  = base + (ins >>> 8 & 0xFF);
					final byte k0 = rKind[r];
					final byte k1 = rKind[r + 1];
					final byte k2 = rKind[r + 2];
					if (k0 == 1 && k1 == 1 && k2 == 1) {
						final long cur = rInt[r], to = rInt[r + 1], step = rInt[r + 2];
						if ((step >= 0L ? cur > to : cur < to)) {
                            ip += (short)(ins >>> 16);
                        }
					} else if ((k0 == 1 || k0 == 2)
							&& (k1 == 1 || k1 == 2)
							&& (k2 == 1 || k2 == 2)) {
						// If any of the three values is a float, all three are compared as
						// doubles.
						final double cur = (k0 == 1) ? rInt[r] : rF64[r];
						final double to     = (k1 == 1) ? rInt[r + 1] : rF64[r + 1];
						final double step    = (k2 == 1) ? rInt[r + 2] : rF64[r + 2];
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
				case 36: {
					// Adds the step and jumps back while the new counter is still within the
					// limit. For cur 3, step 2 and to 10, the counter becomes 5 and the jump is
					// taken.
					final int r = base + (ins >>> 8 & 0xFF);
					if (rKind[r] == 1
							&& rKind[r + 1] == 1
							&& rKind[r + 2] == 1) {
						final long nextVal = rInt[r] + rInt[r + 2];
						// A counter that leaves the 48-bit int range is stored as a float, so
						// later iterations use the double branch. The comparison below still uses
						// the exact long sum.
						if (((nextVal << 16) >> 16) == nextVal) { // Fast Path
							rInt[r] = nextVal;
						} else {
							rKind[r] = 2;
							rF64[r] = (double) nextVal;
						}
						if (rInt[r + 2] >= 0L ? nextVal <= rInt[r + 1] : nextVal >= rInt[r + 1]) {
                            ip += (short)(ins >>> 16);
                        }
					} else {
						double cur = rKind[r]     == 1 ? rInt[r]     : rF64[r];
						double to     = rKind[r + 1] == 1 ? rInt[r + 1] : rF64[r + 1];
						double step    = rKind[r + 2] == 1 ? rInt[r + 2] : rF64[r + 2];
						double nextVal  = cur + step;
						// Once this branch runs, the counter is always a float, even if it started
						// as an int.
						rKind[r] = 2;
						rF64[r] = nextVal;
						if (step >= 0.0 ? nextVal <= to : nextVal >= to) {
                            ip += (short)(ins >>> 16);
                        }
					}
					break;
				}

				
				// ── RCallStaticU ─── 
				// Extrahiert werden: A (dest_a) + Bx (globaler Routinen-Index)
				// C = unbenutzt
				case 37: {
					// A names the caller register that receives the return value. The arguments
					// sit in the registers right after it, and arity of them are copied into the
					// start of the callee window.
					final int dest = ins >>> 8 & 0xFF;
					final Bytecode.RoutineProto  target = fastR[ins >>> 16 & 0xFFFF];
					int           newBase = base + frame.routine.maxRegs + 2;


					// The callee window must end below register 65536, and at most 2048 frames may
					// be active. Both checks come before any copying, so a refused call changes no
					// registers.
					if (newBase + target.maxRegs >= 65536 || frameDepth >= 2048) {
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
				case 38: {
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
				case 39: {
					// Each Print writes the value and a newline and then flushes, so output
					// appears at once.
					getReg(base + (ins >>> 8 & 0xFF)).printPretty(System.out);
					System.out.print('\n');
					System.out.flush();
					break;
				}

				// ── Return ─────────────────────────────────────────────────
				// Extrahiert werden: A (src) + B (has_val flag)
				case 40: {
					final boolean hasVal     = (ins >>> 16 & 0xFF) != 0;
					final boolean wasTypeCheck = frame.routine.isType;
					final String  rname     = frame.routine.name;
					final int     retReg    = frame.callerRetReg;
					final int     oldBase   = base;
					final int     endClear  = oldBase + frame.routine.maxRegs;

					// Rückgabewert sichern
					byte rk = 1;
					long ri = 0L;
					double rf = 0.0;
					Value rs = null;
					if (hasVal) {
						int src = base + (ins >>> 8 & 0xFF);
						rk = rKind[src];
						if (rk == 1) {
                            ri = rInt[src];
                        } else if (rk == 2) {
                            rf = rF64[src];
                        } else if (rk == 3) {
							rs = rSeq[src];
							// The extra reference keeps the returned sequence counted while the
							// callee's registers are cleared below.
							rs.seqVal.refCount++;
						}
					}

					// Frame abbauen und Register bereinigen
					frameDepth--;
					for (int i = oldBase; i < endClear; i++) {
						if (rKind[i] == 3) {
							rSeq[i].release();
							rSeq[i] = null;
						}
						rKind[i] = 0;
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
					// through Call_Builtin_Check. Its result must be a nonzero atom, and any
					// sequence or none fails. The reference taken above is released because
					// nothing stores the value, and a failure is reported against the caller
					// frame.
					if (wasTypeCheck && retReg == oldBase - 1) {
						boolean truth = (rk == 1)
								? (ri != 0L)
								: (rk == 2 && rf != 0.0);
						if (rk == 3 && rs != null) {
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
						if (rKind[retReg] == 3) {
							rSeq[retReg].release();
							rSeq[retReg] = null;
						}
						rKind[retReg] = rk;
						if (rk == 1) {
                            rInt[retReg] = ri;
                        } else if (rk == 2) {
                            rF64[retReg] = rf;
                        } else if (rk == 3) {
                            rSeq[retReg] = rs;
                        }
					}
					break;
				}

				// ── Halt ───────────────────────────────────────────────────
				case 41: {
					// Halt ends execution successfully without popping any frames.
					return true;
				}

				// ── Unbekannter Opcode ────────────────────────────────────
				default: break;
			}
		}
	}
}
