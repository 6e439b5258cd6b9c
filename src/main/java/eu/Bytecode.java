/*
 * Defines the instruction set of a register virtual machine, packs and unpacks its 32-bit
 * instruction words, holds a compiled program's constants, globals and routines, and writes or
 * reads that program as a binary file. Instr builds and decodes words whose low byte is an Op
 * ordinal, so the order of the Op constants is part of the encoding. Program.save writes a raw
 * magic and version header and then gzip-compresses constants, globals and routines in a fixed
 * field order. Program.load must read them back in exactly that order. Values are stored as tagged
 * records, and sequences of integers in 0..255 are packed as raw bytes.
 */
package eu;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Register-VM Bytecode (R-Typ, 32-Bit) inkl. gzip-Serialisierung. */
public final class Bytecode {
    private Bytecode() {}

    /**
     * Each constant's ordinal is the opcode byte stored in instructions and in saved files, so
     * inserting, removing or reordering constants changes the meaning of existing code words;
     * Instr masks the ordinal to 8 bits, so only the first 256 constants can be encoded.
     */
    public enum Op {
        // Laden / Speichern (registerorientiert)
        LoadK,         // A, Bx: R[A] = K[Bx]
        LoadImm,       // A, sBx: R[A] = int(sBx)
        LoadNone,      // A: R[A] = none
        Move,          // A, B: R[A] = R[B]
        GetGlobal,     // A, Bx: R[A] = Global[Bx]
        SetGlobal,     // A, Bx: Global[Bx] = R[A] (retain)
        TakeGlobal,    // A, Bx: Global[Bx] = R[A] (move, kein retain)
        CheckType,     // A, B: erzwingt Typ; B kodiert VarType-Ordinal oder custom:<idx>
        // Arithmetik/Logik (register-orientiert)
        Add, Sub, Mul, Div, Concat,
        Eq, Neq, Lt, Le, Gt, Ge,
        And, Or, Xor,
        Neg, Not,
        EqualObj,      // A, B, C: R[A] = deepEq(R[B], R[C])
        // Sequenzen
        NewSeq,        // A, B, C: R[A] = {R[B], R[B+1], ..., R[B+C-1]}
        Len,           // A, B: R[A] = Länge von R[B]
        GetIdx,        // A, B, C: R[A] = R[B][R[C]] (1-basiert)
        SetIdx,        // A, B, C: R[B][R[C]] = R[A] (mutiert/ROW)
        GetSlice,      // A, B, C: R[A] = R[B][R[C] .. flag]
        SetSlice,      // A, B, C: Slice-Zuweisung
        // Kontrollfluss
        Jmp,           // sBx: pc += sBx
        JmpFalse,      // A, sBx: wenn R[A] falsch → pc += sBx
        JmpTrue,       // A, sBx: wenn R[A] wahr → pc += sBx
        JmpIfNotNone,  // A, sBx: wenn R[A] ≠ none → pc += sBx (Return value check)
        ForPrep,       // A, sBx: Vorbereitung der for-Schleife
        ForLoop,       // A, sBx: Schleifenschritt; pc += sBx wenn noch nicht fertig
        // Aufrufe / System
        Call,          // A, B, C: Funktionsaufruf
        Builtin,       // ein Builtin/Syscall
        PrintQ,        // A, flag: print R[A] mit flag bits
        Return,        // Rückkehr aus der Routine
        Halt;          // Programm-/Funktionsende

        /**
         * Cached copy of values() so that Instr.op indexes this array instead of getting a fresh
         * array clone on every decode.
         */
        public static final Op[] VALUES = values();
    }

    /** Builtin-Identifikator (per Ordinal kodiert). */
    public enum BuiltinId {
        // Sequenz
        Length, Append, Prepend, Repeat, Head, Tail, Remove, Replace, Insert, Splice,
        Compare, Equal, Find, Match, Hash, Atom, Integer, Sequence, Object,
        // Math
        Floor, Remainder, Power, Sqrt, Sin, Cos, Tan, Arctan, Log, Rand,
        AndBits, OrBits, XorBits, NotBits,
        // IO
        Puts, Print, Printf, Sprintf, Open, Close, Getc, Gets, GetKey,
        Position, ClearScreen, Time, Date, Getenv, Platform,
        // System
        CommandLine, System, SystemExec, Abort,
        OptionSwitches, IncludePaths,
        // Debug
        Warning, Trace, Profile,
        // Meta
        RoutineId, CallFunc, CallProc, DeleteRoutine, Delete,
        MachineFunc, MachineProc, Sizeof, MemCopy, MemSet,
        // Peek/Poke
        Peek, Peeks, PeekString, Peek2s, Peek2u, Peek4s, Peek4u,
        Peek8s, Peek8u, PeekPointer,
        Poke, Poke2, Poke4, Poke8, PokePointer,
        // C-Routinen
        CFunc, CProc, Call,
        // Task
        TaskCreate, TaskSchedule, TaskYield, TaskSelf, TaskStatus, TaskList,
        TaskSuspend, TaskClockStart, TaskClockStop;

        /**
         * Cached values() array for mapping a stored ordinal back to its constant; as with Op, the
         * declaration order is what the stored number refers to.
         */
        public static final BuiltinId[] VALUES = values();
    }


    // Jede Instruktion ist ein 32-bit Int:
    // `[c:8][b:8][a:8][op:8]` für R-Typ oder `[bx/sbx:16][a:8][op:8]` für D-Typ.
    public static final class Instr {
        private Instr() {}
        /**
         * Puts op in bits 0-7 and A, B, C in the next three bytes, each masked to 8 bits so an
         * out-of-range operand wraps instead of spilling into its neighbour; e.g. makeAbc(Add, 1,
         * 2, 3), with Add's ordinal 8, gives 0x03020108.
         */
        public static int makeAbc(Op op, int a, int b, int c) { return (op.ordinal() & 0xFF) | ((a & 0xFF) << 8) | ((b & 0xFF) << 16) | ((c & 0xFF) << 24); }
        /**
         * Bx fills the upper 16 bits as an unsigned index from 0 to 65535, which bounds the
         * constant and global indices that LoadK and the global ops can reach.
         */
        public static int makeAbx(Op op, int a, int bx) { return (op.ordinal() & 0xFF) | ((a & 0xFF) << 8) | ((bx & 0xFFFF) << 16); }
        /**
         * Keeps the low 16 bits of the two's-complement value, so sBx must lie in -32768..32767;
         * e.g. -1 is stored as 0xFFFF.
         */
        public static int makeAsbx(Op op, int a, int sbx) { return makeAbx(op, a, sbx & 0xFFFF); }
        
        public static int opOrdinal(int raw) { return raw & 0xFF; }
        /**
         * Indexes Op.VALUES with the low byte; a byte with no matching constant raises
         * ArrayIndexOutOfBoundsException rather than returning null.
         */
        public static Op op(int raw) { return Op.VALUES[raw & 0xFF]; }
        public static int a(int raw) { return (raw >>> 8) & 0xFF; }
        public static int b(int raw) { return (raw >>> 16) & 0xFF; }
        /**
         * The unsigned shift keeps C in 0..255 even when the word's sign bit is set.
         */
        public static int c(int raw) { return (raw >>> 24) & 0xFF; }
        /**
         * Reads the same bits as B and C together, so the B/C and Bx views of one word overlap.
         */
        public static int bx(int raw) { return (raw >>> 16) & 0xFFFF; }
        /**
         * The cast to short sign-extends the upper 16 bits: stored 0xFFFF reads back as -1, 0x7FFF
         * as 32767.
         */
        public static int sbx(int raw) { return (short)(raw >>> 16); }
        
        /** Patch des signierten 16-bit Feldes (für Sprünge). */
        public static int patchSbx(int raw, int sbx) { return (raw & 0x0000FFFF) | ((sbx & 0xFFFF) << 16); }
        
        /** Patch des B-Feldes. */
        public static int patchB(int raw, int bVal) { return (raw & 0xFF00FFFF) | ((bVal & 0xFF) << 16); }
    }

    /** Standardwerte für optionale Parameter. */
    public static final class ParamDefault {
        public boolean hasDefault = false;
        /**
         * Serialized with saveValue's tagged format, where a null literal is written as NONE.
         */
        public Value literalVal = Value.NONE;
        /**
         * Written with writeUTF, where null becomes an empty string, so null and an empty name are
         * indistinguishable after a save and load.
         */
        public String identOrBuiltin = "";

        public ParamDefault() {}
        public ParamDefault(boolean hasDefault, Value literalVal, String identOrBuiltin) {
            this.hasDefault = hasDefault;
            this.literalVal = literalVal;
            this.identOrBuiltin = identOrBuiltin;
        }
    }

    /**
     * Program.save and Program.load transfer these fields in a fixed order, and each list carries
     * its own length prefix, so the lists need not have equal sizes for serialization to succeed.
     */
    public static final class RoutineProto {
        public String name = "", ns = "", file = "";
        public boolean isFunction = false, isType = false, isDefined = false, isExported = false, isOverride = false;
        public int minArity = 0, arity = 0, maxRegs = 0; // Registerplatz-Limit für Register-VM
        public final List<VarType> paramTypes = new ArrayList<>();
        public final List<Integer> paramCustomTypeRoutine = new ArrayList<>();
        public final List<ParamDefault> paramDefaults = new ArrayList<>();
        /**
         * Each entry is an Instr-encoded word; jump offsets count from the following index, as
         * disassemble computes pc + 1 + sBx.
         */
        public final List<Integer> code = new ArrayList<>(); // 32-bit Instruktionen
        /**
         * Parallel to code: disassemble reads lines.get(pc) for every code index, so this list
         * must be at least as long as code.
         */
        public final List<Integer> lines = new ArrayList<>();
        
        // Array-Cache für schnellen Zugriff auf code/lines
        int[] fastCode = null;
        /**
         * Package-private caches built from the boxed lists; each is rebuilt only when missing or
         * when its length differs from its list.
         */
        int[] fastLines = null;

        /**
         * Copies the boxed list into an int array on first use or after a size change; replacing
         * one instruction in place keeps size 5 equal to the cached length 5, so the old array is
         * returned until invalidateFastCache is called.
         */
        public int[] fastCode() {
            if (fastCode == null || fastCode.length != code.size()) {
                int n = code.size();
                fastCode = new int[n];
                for (int i = 0; i < n; i++) fastCode[i] = code.get(i);
            }
            return fastCode;
        }

        /**
         * Same rebuild rule as fastCode, applied to the line list.
         */
        public int[] fastLines() {
            if (fastLines == null || fastLines.length != lines.size()) {
                int n = lines.size();
                fastLines = new int[n];
                for (int i = 0; i < n; i++) fastLines[i] = lines.get(i);
            }
            return fastLines;
        }

        /**
         * Call after modifying code or lines without changing their sizes, so the next fastCode or
         * fastLines call rebuilds from the lists.
         */
        public void invalidateFastCache() {
            fastCode = null;
            fastLines = null;
        }
    }

    /**
     * Metadata for one global slot; its position in Program.globals is the Bx index that
     * disassemble resolves for GetGlobal, SetGlobal and TakeGlobal.
     */
    public static final class GlobalVarInfo {
        public String name = "", ns = "", file = "";
        public VarType type = VarType.Object;
        public int customTypeRoutine = 0;
        public boolean isConstant = false, isExported = false;
        public Value initialValue = Value.NONE;
    }

    /**
     * Root container that save writes and load rebuilds; cliArgs is never written by save, so a
     * loaded Program starts with an empty list.
     */
    public static final class Program {
        /**
         * Indexed by the Bx field of LoadK, as disassemble resolves it with constants.get(bx).
         */
        public final List<Value> constants = new ArrayList<>();
        public final List<GlobalVarInfo> globals = new ArrayList<>();
        public final List<RoutineProto> routines = new ArrayList<>();
        public final List<String> cliArgs = new ArrayList<>();

        /**
         * Written and read as a big-endian int ahead of the gzip data; isBytecodeFile and load
         * compare the first four bytes against it.
         */
        public static final int MAGIC = 0x45584231; // "EXB1"
        /**
         * load throws unless the header carries exactly this value; there is no path for reading
         * any other layout.
         */
        public static final int FORMAT_VERSION = 1;

        /** Opcode-Mnemonic für den Debug-Listing Dump. */
        public static String opName(Op op) {
            // A switch expression over the enum without a default, so adding an Op without a case
            // here is a compile error.
            return switch (op) {
                case LoadK -> "LOADK";
                case LoadImm -> "LOADIMM";
                case LoadNone -> "LOADNONE";
                case Move -> "MOVE";
                case GetGlobal -> "GETGLOBAL";
                case SetGlobal -> "SETGLOBAL";
                case TakeGlobal -> "TAKEGLOBAL";
                case CheckType -> "CHECKTYPE";
                case Add -> "ADD"; case Sub -> "SUB"; case Mul -> "MUL"; case Div -> "DIV"; case Concat -> "CONCAT";
                case Eq -> "EQ"; case Neq -> "NEQ"; case Lt -> "LT"; case Le -> "LE"; case Gt -> "GT"; case Ge -> "Ge";
                case And -> "AND"; case Or -> "OR"; case Xor -> "XOR";
                case Neg -> "NEG"; case Not -> "NOT"; case EqualObj -> "EQUALOBJ";
                case NewSeq -> "NEWSEQ"; case Len -> "LEN";
                case GetIdx -> "GETIDX"; case SetIdx -> "SETIDX";
                case GetSlice -> "GETSLICE"; case SetSlice -> "SETSLICE";
                case Jmp -> "JMP"; case JmpFalse -> "JMPFALSE"; case JmpTrue -> "JMPTRUE"; case JmpIfNotNone -> "JMPNOTNONE";
                case ForPrep -> "FORPREP"; case ForLoop -> "FORLOOP";
                case Call -> "CALL"; case Builtin -> "BUILTIN"; case PrintQ -> "PRINTQ"; case Return -> "RETURN"; case Halt -> "HALT";
            };
        }

        /** Disassembler-Listing aller Routinen. */
        public void disassemble(PrintStream out) {
            out.println("=== Euphorix Register-VM Bytecode Dump ===");
            for (var r : routines) {
                // Shows minArity..arity as the accepted argument range, plus the routine's
                // register limit.
                out.printf("\nRoutine %s (arity=%d..%d, max_regs=%d):\n", r.name, r.minArity, r.arity, r.maxRegs);
                for (int pc = 0; pc < r.code.size(); pc++) {
                    int ins = r.code.get(pc);
                    Op op = Instr.op(ins);
                    // The line number comes from lines at the same index; a shorter lines list
                    // throws IndexOutOfBoundsException here.
                    out.printf("  %04d [L%03d] %-10s ", pc, r.lines.get(pc), opName(op));
                    switch (op) {
                        // Resolves the constant named by Bx and prints its debug form; an index
                        // past the end of constants throws.
                        case LoadK -> out.printf("R%d, K[%d] (%s)\n", Instr.a(ins), Instr.bx(ins), constants.get(Instr.bx(ins)).formatDebug());
                        case LoadImm -> out.printf("R%d, %d\n", Instr.a(ins), Instr.sbx(ins));
                        case GetGlobal, SetGlobal, TakeGlobal -> out.printf("R%d, G[%d] (%s)\n", Instr.a(ins), Instr.bx(ins), globals.get(Instr.bx(ins)).name);
                        // Targets are printed as absolute indices: pc 10 with sBx -4 prints 0007,
                        // because the offset counts from the next instruction; A is printed for
                        // Jmp too.
                        case Jmp, JmpFalse, JmpTrue, ForPrep, ForLoop -> out.printf("R%d -> %04d\n", Instr.a(ins), pc + 1 + Instr.sbx(ins));
                        // Every op not listed above, JmpIfNotNone and CheckType included, prints
                        // its raw A, B and C bytes, so an sBx operand appears split across B and
                        // C.
                        default -> out.printf("R%d, %d, %d\n", Instr.a(ins), Instr.b(ins), Instr.c(ins));
                    }
                }
            }
        }

        /** Prüft, ob eine Datei ein Euphorix-Bytecode-Programm ist (anhand des Magic-Headers). */
        public static boolean isBytecodeFile(Path path) {
            // Directories and missing paths return false without opening anything.
            if (!Files.isRegularFile(path)) return false;
            try (var is = Files.newInputStream(path);
                 var dis = new DataInputStream(new BufferedInputStream(is))) {
                // Only the first four bytes are checked; a shorter file throws EOFException, which
                // the catch turns into false.
                return dis.readInt() == MAGIC;
            } catch (Exception ignored) {
                return false;
            }
        }

        /** Schreibt das Programm als gzip-komprimierte Bytecode-Datei. */
        public void save(Path path) throws IOException {
            // newOutputStream creates or truncates the file; closing here also closes the file,
            // which save(OutputStream) does not do itself.
            try (var os = new BufferedOutputStream(Files.newOutputStream(path))) {
                save(os);
            }
        }

        /** Schreibt ein komplettes Bytecode-Programm in einen Stream (Header unkomprimiert, Rest gzip). */
        public void save(OutputStream outStream) throws IOException {
            // Not closed, since closing a DataOutputStream closes the caller's stream as well.
            DataOutputStream headerOut = new DataOutputStream(outStream);
            headerOut.writeInt(MAGIC);
            headerOut.writeInt(FORMAT_VERSION);
            // Flushing before the gzip wrapper is created pushes the eight header bytes out
            // uncompressed, so isBytecodeFile and load can read them directly.
            headerOut.flush(); // Header immer unkomprimiert lassen
            
            // Constructing GZIPOutputStream writes the gzip header to outStream at once, right
            // after the raw magic and version.
            var gzos = new GZIPOutputStream(outStream);
            var bos = new BufferedOutputStream(gzos);
            DataOutputStream out = new DataOutputStream(bos);

            // Strings/Constants
            out.writeInt(constants.size());
            // Constant order defines the K indices used by LoadK, so the list is written one to
            // one.
            for (Value val : constants) saveValue(out, val);
            
            // Globals
            out.writeInt(globals.size());
            for (GlobalVarInfo g : globals) {
                // writeUTF throws UTFDataFormatException for strings longer than 65535 encoded
                // bytes.
                out.writeUTF(g.name != null ? g.name : "");
                out.writeUTF(g.ns != null ? g.ns : "");
                out.writeUTF(g.file != null ? g.file : "");
                // The type goes out as one byte from VarType.id(); load maps it back with
                // VarType.fromId.
                out.writeByte(g.type.id());
                out.writeInt(g.customTypeRoutine);
                out.writeBoolean(g.isConstant);
                out.writeBoolean(g.isExported);
                saveValue(out, g.initialValue);
            }
            
            // Routines
            out.writeInt(routines.size());
            // Field order here must match load exactly; a field added on one side only shifts
            // every later read.
            for (RoutineProto r : routines) {
                out.writeUTF(r.name != null ? r.name : "");
                out.writeUTF(r.ns != null ? r.ns : "");
                out.writeUTF(r.file != null ? r.file : "");
                out.writeBoolean(r.isFunction);
                out.writeBoolean(r.isType);
                out.writeBoolean(r.isDefined);
                out.writeBoolean(r.isExported);
                out.writeBoolean(r.isOverride);
                out.writeInt(r.minArity);
                out.writeInt(r.arity);
                out.writeInt(r.maxRegs);
                
                // Each parameter list gets its own count prefix, so load rebuilds them
                // independently.
                out.writeInt(r.paramTypes.size());
                for (VarType vt : r.paramTypes) out.writeByte(vt.id());
                
                out.writeInt(r.paramCustomTypeRoutine.size());
                for (int ctr : r.paramCustomTypeRoutine) out.writeInt(ctr);
                
                out.writeInt(r.paramDefaults.size());
                for (ParamDefault pd : r.paramDefaults) {
                    out.writeBoolean(pd.hasDefault);
                    saveValue(out, pd.literalVal);
                    out.writeUTF(pd.identOrBuiltin != null ? pd.identOrBuiltin : "");
                }
                
                // Code words are written as full 4-byte ints, then the line table with its own
                // count.
                int codeLen = r.code.size();
                out.writeInt(codeLen);
                for (int i = 0; i < codeLen; i++) {
                    out.writeInt(r.code.get(i));
                }
                
                int lineLen = r.lines.size();
                out.writeInt(lineLen);
                for (int i = 0; i < lineLen; i++) {
                    out.writeInt(r.lines.get(i));
                }
            }
            // Pushes the buffered layers into the compressor before finish.
            out.flush();
            // finish writes the remaining deflate output and the gzip trailer without closing
            // outStream; without it the gzip data would end truncated.
            gzos.finish();
        }

        /** Liest ein komplettes Bytecode-Programm aus einer gzip-komprimierten Datei. */
        public static Program load(Path path) throws IOException {
            // The file stream is closed after load returns or throws.
            try (var is = new BufferedInputStream(Files.newInputStream(path))) {
                return load(is);
            }
        }

        /** Liest ein komplettes Bytecode-Programm aus einem gzip-komprimierten Stream. */
        public static Program load(InputStream inStream) throws IOException {
            DataInputStream headerIn = new DataInputStream(inStream);
            int magic = headerIn.readInt();
            // A wrong magic throws IOException showing the value read in hex.
            if (magic != MAGIC) throw new IOException("Ungültiges Euphorix-Bytecode-Format (Magic: 0x" + Integer.toHexString(magic) + ")");
            int version = headerIn.readInt();
            if (version != FORMAT_VERSION) throw new IOException("Inkompatible Bytecode-Version: " + version + " (erwartet: " + FORMAT_VERSION + ")");
            
            // The gzip reader starts right after the eight header bytes; DataInputStream does not
            // buffer ahead, so no compressed bytes are consumed by the header reads.
            var gzis = new GZIPInputStream(inStream);
            var bis = new BufferedInputStream(gzis);
            DataInputStream in = new DataInputStream(bis);
            
            var prog = new Program();
            
            // Strings/Constants
            int n = in.readInt();
            // Counts for constants, globals and routines use plain readInt, so a negative count
            // runs no iterations, whereas code, line and value lengths pass through readLength,
            // which rejects negatives.
            for (int i = 0; i < n; i++) {
                Value val = loadValue(in);
                // Sequence constants are retained after loading; other kinds are added as loaded.
                if (val != null && val.kind == Value.KIND_SEQ) val.retain();
                prog.constants.add(val);
            }
            
            // Globals
            int g = in.readInt();
            for (int i = 0; i < g; i++) {
                var gv = new GlobalVarInfo();
                gv.name = in.readUTF();
                gv.ns = in.readUTF();
                gv.file = in.readUTF();
                gv.type = VarType.fromId(in.readByte());
                gv.customTypeRoutine = in.readInt();
                gv.isConstant = in.readBoolean();
                gv.isExported = in.readBoolean();
                gv.initialValue = loadValue(in);
                prog.globals.add(gv);
            }
            
            // Routines
            int rCount = in.readInt();
            for (int rIdx = 0; rIdx < rCount; rIdx++) {
                var r = new RoutineProto();
                r.name = in.readUTF();
                r.ns = in.readUTF();
                r.file = in.readUTF();
                r.isFunction = in.readBoolean();
                r.isType = in.readBoolean();
                r.isDefined = in.readBoolean();
                r.isExported = in.readBoolean();
                r.isOverride = in.readBoolean();
                r.minArity = in.readInt();
                r.arity = in.readInt();
                r.maxRegs = in.readInt();
                
                int ptCount = in.readInt();
                for (int i = 0; i < ptCount; i++) r.paramTypes.add(VarType.fromId(in.readByte()));
                
                int ctrCount = in.readInt();
                for (int i = 0; i < ctrCount; i++) r.paramCustomTypeRoutine.add(in.readInt());
                
                int pdCount = in.readInt();
                for (int i = 0; i < pdCount; i++) {
                    var pd = new ParamDefault();
                    pd.hasDefault = in.readBoolean();
                    pd.literalVal = loadValue(in);
                    // Sequence literals in parameter defaults are retained the same way as
                    // sequence constants.
                    if (pd.literalVal != null && pd.literalVal.kind == Value.KIND_SEQ) pd.literalVal.retain();
                    pd.identOrBuiltin = in.readUTF();
                    r.paramDefaults.add(pd);
                }
                
                int codeLen = readLength(in);
                for (int i = 0; i < codeLen; i++) {
                    int c = in.readInt();
                    r.code.add(c);
                }
                // Builds the int-array cache at load time, so later fastCode calls return it as
                // long as code keeps this size.
                r.fastCode();
                
                int lineLen = readLength(in);
                for (int i = 0; i < lineLen; i++) {
                    int l = in.readInt();
                    r.lines.add(l);
                }
                r.fastLines();
                
                prog.routines.add(r);
            }
            return prog;
        }

        /**
         * Writes one tag byte and its payload: 0 none, 1 int as an 8-byte long, 2 double, 3
         * sequence with a count and recursively tagged elements, 5 packed bytes with a count.
         */
        private static void saveValue(DataOutputStream out, Value v) throws IOException {
            if (v == null || v.kind == Value.KIND_NONE) {
                out.writeByte(0); // NONE
            } else if (v.kind == Value.KIND_INT) {
                out.writeByte(1); // INT
                out.writeLong(v.intVal);
            } else if (v.kind == Value.KIND_F64) {
                out.writeByte(2); // FLT
                out.writeDouble(v.floatVal);
            } else if (v.kind == Value.KIND_SEQ) {
                var seq = v.seqVal;
                // A null seqVal counts as length 0.
                int len = seq != null ? seq.length() : 0;
                // Starts as packable for any non-null sequence, so an empty sequence is written as
                // tag 5 with length 0, while a null one falls through to tag 3 with length 0.
                boolean isBytes = (seq != null);
                if (seq != null) {
                    for (int i = 0; i < len; i++) {
                        Value el = seq.get(i);
                        // One element that is not an integer in 0..255 forces the general format:
                        // {72, 105} takes 7 bytes as tag 5, while {72, 300} takes 23 bytes as tag
                        // 3 with two 9-byte tag-1 entries.
                        if (el.kind != Value.KIND_INT || el.intVal < 0 || el.intVal > 255) {
                            isBytes = false;
                            break;
                        }
                    }
                }
                if (isBytes && seq != null) {
                    out.writeByte(5); // RAW BYTES
                    out.writeInt(len);
                    byte[] buf = new byte[len];
                    // The cast keeps the low 8 bits, so 200 is stored as the signed byte -56; the
                    // range check above ensures no value is lost.
                    for (int i = 0; i < len; i++) buf[i] = (byte) seq.get(i).intVal;
                    out.write(buf);
                } else {
                    out.writeByte(3); // SEQUENCE
                    out.writeInt(len);
                    if (seq != null) {
                        // Nested sequences recurse, so each level makes its own packed-or-general
                        // choice.
                        for (int i = 0; i < len; i++) saveValue(out, seq.get(i));
                    }
                }
            } else {
                // Any other kind is stored as NONE, so such values come back as NONE after a round
                // trip.
                out.writeByte(0); // fallback NONE
            }
        }

        private static Value loadValue(DataInputStream in) throws IOException {
            byte kind = in.readByte();
            return switch (kind) {
                case 0 -> Value.NONE;
                case 1 -> Value.fromInt(in.readLong());
                case 2 -> Value.fromFloat(in.readDouble());
                case 3 -> {
                    int len = readLength(in);
                    // The constructor receives at most 1024, so a large declared length alone does
                    // not set the initial size; elements are then added one by one.
                    Sequence seq = new Sequence(Math.min(len, 1024));
                    for (int i = 0; i < len; i++) {
                        Value el = loadValue(in);
                        seq.add(el);
                    }
                    yield Value.fromSeq(seq);
                }
                case 5 -> {
                    int len = readLength(in);
                    byte[] buf = in.readNBytes(len);
                    // readNBytes returns fewer bytes at end of stream instead of throwing, so this
                    // check turns truncation into EOFException.
                    if (buf.length != len) throw new java.io.EOFException("Unerwartetes Ende der Bytecode-Daten");
                    yield Value.fromRawBytes(buf);
                }
                // Unknown tags, 4 among them, return NONE without consuming any payload, so any
                // bytes that followed such a tag would be read as the next field.
                default -> Value.NONE;
            };
        }

        /**
         * Shared guard for code, line and value lengths: a negative int throws IOException, and
         * zero is accepted and yields an empty list or sequence.
         */
        private static int readLength(DataInputStream in) throws IOException {
            int len = in.readInt();
            if (len < 0) throw new IOException("Ungültige Länge im Bytecode: " + len);
            return len;
        }
    }
}
