/*
 * Holds call frames that index a shared register file, plus the formatting and math builtins the
 * VM runs on Values. printf/sprintf walks the format as UTF-8 bytes, copying plain text and
 * handing each specifier to Java's String.format or a direct byte write. Arguments come from a
 * sequence in order or from a single atom used once. Hash, floor, math and rand take atoms
 * directly and recurse element by element into sequences. The only shared state here is one random
 * generator used by every rand call.
 */
package eu;

import java.io.ByteArrayOutputStream;
import java.util.Locale;
import java.util.Random;
import java.util.function.Supplier;

/**
 * Register-based virtual machine that executes {@link Bytecode.RoutineProto} bytecode.
 */
public final class VM {

    /**
     * Mutable register window for a single routine call.
     *
     * <p>Holds the routine's prototype, the current instruction pointer, and the register file
     * offset ({@code baseReg}) so this frame's registers are isolated from callers and callees. {@code callerRetReg}
     * records which register in the caller should receive the return value.
     *
     * <p>{@code code} caches {@code routine.fastCode()} so opcode dispatch reads a direct array field
     * rather than calling the accessor on the RoutineProto object.
     */
    public static final class CallFrame {
        /**
         * Only the constructor derives code from routine, so assigning routine afterwards leaves
         * code pointing at the old array unless code is updated as well.
         */
        public Bytecode.RoutineProto routine;
        /** Cached {@code routine.fastCode()} — avoids per-iteration accessor call. */
        public int[] code;
        /**
         * Index into code for the next instruction of this frame.
         */
        public int ip;
        public int baseReg;
        public int callerRetReg;
        /**
         * Create a new call frame.
         *
         * @param routine       Prototype of the routine being executed.
         * @param ip            Initial instruction pointer.
         * @param baseReg       Base register offset for this frame's registers.
         * @param callerRetReg  Register in the caller that receives the return value.
         */
        public CallFrame(Bytecode.RoutineProto routine, int ip, int baseReg, int callerRetReg) {
            this.routine = routine;
            // A null routine is accepted and simply leaves code null.
            this.code = routine != null ? routine.fastCode() : null;
            this.ip = ip;
            this.baseReg = baseReg;
            this.callerRetReg = callerRetReg;
        }

        /**
         * Shallow copy of this frame.
         */
        public CallFrame copy() {
            // Going through the constructor re-reads fastCode(), so the copy shares the routine
            // object but gets its own ip, baseReg and callerRetReg.
            return new CallFrame(routine, ip, baseReg, callerRetReg);
        }
    }

    /**
     * Every rand call draws from this one generator, so the numbers returned depend on the order
     * of calls.
     */
    private final Random rng;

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
                    String s = String.format(Locale.ROOT, subFmt, arg.toIntCoerce());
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
            if (fl >= -1.40737488355328E14 && fl <= 1.40737488355327E14) return Value.fromInt((long) fl);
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
}
