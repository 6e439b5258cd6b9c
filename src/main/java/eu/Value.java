/*
 * Holds one tagged runtime value: unassigned, an integer kept to 48 signed bits, a double, or a
 * reference-counted sequence of values. It provides arithmetic, comparison, printing and text
 * conversion on those values. Factories send integers through a shared cache, and anything outside
 * the 48-bit range becomes a double, so integer results pass through fromInt. The binary and unary
 * operators recurse element by element into sequences and pair atoms with every element. They
 * report failure by writing a message into a one-slot errMsg array and returning NONE. Text
 * conversion reads sequence elements as bytes or as code points.
 */
package eu;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public final class Value {
    public static final byte KIND_NONE = 0x00;
    public static final byte KIND_INT = 0x01;
    public static final byte KIND_F64 = 0x02;
    public static final byte KIND_SEQ = 0x03;
    /**
     * Integers are kept only within -2^47 to 2^47-1; fromInt stores anything beyond that range as
     * a double.
     */
    public static final long INT48_MIN = -140737488355328L;
    public static final long INT48_MAX = 140737488355327L;

    /**
     * Tag that selects which payload is meaningful; the factories leave the unused numeric fields
     * at 0 or 0.0, and seqVal is null except for sequences.
     */
    final byte kind;
    final long intVal;
    final double floatVal;
    final Sequence seqVal;

    private Value(byte kind, long intVal, double floatVal, Sequence seqVal) {
        this.kind = kind;
        this.intVal = intVal;
        this.floatVal = floatVal;
        this.seqVal = seqVal;
    }
    /**
     * Unassigned marker, also returned by the operators whenever they report an error.
     */
    public static final Value NONE = new Value(KIND_NONE, 0, 0.0, null);

    // ----------------- Factories (cache for small ints) ------------------

    private static final int CACHE_MIN = -1024;
    private static final int CACHE_MAX = 65535;
    /**
     * One preallocated instance for each integer from CACHE_MIN to CACHE_MAX, indexed by value
     * minus CACHE_MIN, so 0 sits at slot 1024.
     */
    private static final Value[] INT_CACHE = new Value[CACHE_MAX - CACHE_MIN + 1];
    static {
        for (int i = CACHE_MIN; i <= CACHE_MAX; i++) {
            INT_CACHE[i - CACHE_MIN] = new Value(KIND_INT, i, 0.0, null);
        }
    }

    /**
     * The result depends on range: -5 and 65535 return shared cached instances, 70000 gets a new
     * integer Value, and 140737488355328 (2^47) falls through to a double because it exceeds
     * INT48_MAX.
     */
    public static Value fromInt(long v) {
        if (v >= CACHE_MIN && v <= CACHE_MAX) {
            return INT_CACHE[(int) v - CACHE_MIN];
        }
        if (v >= INT48_MIN && v <= INT48_MAX) {
            return new Value(KIND_INT, v, 0.0, null);
        }
        return fromF64(v);
    }
    public static Value fromF64(double d) {
        return new Value(KIND_F64, 0, d, null);
    }
    public static Value fromFloat(double d) {
        return fromF64(d);
    } // alias for float

    public static Value fromSeq(Sequence seq) {
        return new Value(KIND_SEQ, 0, 0.0, seq);
    }


    // Convenience constants
    public static final Value ZERO = fromInt(0);
    public static final Value ONE = fromInt(1);
    /**
     * Shared empty sequence; fromString and fromRawBytes build a fresh empty sequence instead of
     * returning this one.
     */
    public static final Value EMPTY_SEQ = new Value(KIND_SEQ, 0, 0.0, new Sequence(0));

    /**
     * Encodes the string as UTF-8 and stores each byte as an integer 0..255, so "é" becomes the
     * two elements {195,169}.
     */
    public static Value fromString(String str) {
        if (str == null || str.isEmpty()) return emptySeq(0);
        var bytes = str.getBytes(StandardCharsets.UTF_8);
        return fromRawBytes(bytes, 0, bytes.length);
    }

    public static Value fromRawBytes(byte[] bytes) {
        if (bytes == null || bytes.length == 0) return emptySeq(0);
        return fromRawBytes(bytes, 0, bytes.length);
    }

    /**
     * Masking with 0xFF makes Java's signed bytes unsigned, so byte -1 becomes 255; the caller
     * must keep off+len inside the array.
     */
    public static Value fromRawBytes(byte[] bytes, int off, int len) {
        Sequence seq = new Sequence(len);
        for (int i = 0; i < len; i++) seq.add(fromInt(bytes[off + i] & 0xFFL));
        return fromSeq(seq);
    }

    public static Value emptySeq(int length) {
        return fromSeq(new Sequence(length));
    }

    public static Value emptySeq() {
        return emptySeq(0);
    }

    /**
     * Integers are converted to double first, so 1 and 1.0 give the same bit pattern.
     */
    public long rawBits() {
        return Double.doubleToRawLongBits(asF64());
    } // doubleToRawLongBits

    public static String formatG(double d) {
        return formatCStyleG(d, 6);
    } // Default 6 sig digits for interactive print like %g in C

    /**
     * Reference counting applies only to sequences; atoms and NONE are ignored, and each retain
     * needs one matching release.
     */
    public void retain() {
        if (kind == KIND_SEQ && seqVal != null) seqVal.refCount++;
    }

    public void release() {
        if (kind == KIND_SEQ && seqVal != null) {
            // When the last holder releases, the sequence is cleared in place, which affects every
            // Value still pointing at it.
            if (--seqVal.refCount == 0) {
                seqVal.clear();
            }
        }
    }

    /**
     * Builds a new sequence recursively, so nested sequences share no storage with the source, and
     * copies regexId and the cleanup rids; atoms and NONE are returned unchanged.
     */
    public Value deepCopy() {
        if (kind == KIND_SEQ && seqVal != null) {
            Sequence copy = new Sequence(seqVal.length());
            copy.regexId = seqVal.regexId;
            if (seqVal.cleanupRids != null) {
                for (int rid : seqVal.cleanupRids) {
                    copy.addCleanupRid(rid);
                }
            }
            for (int i = 0; i < seqVal.length(); i++) copy.add(seqVal.get(i).deepCopy());
            return fromSeq(copy);
        }
        return this; // Atoms are immutable
    }

    // ----------------- Type queries ------------------

    public boolean isNone() {
        return kind == KIND_NONE;
    }

    public boolean isInt() {
        return kind == KIND_INT;
    }

    public boolean isSeq() {
        return kind == KIND_SEQ;
    }

    public boolean isF64() {
        return kind == KIND_F64;
    }

    public boolean isAtom() {
        return kind == KIND_INT || kind == KIND_F64;
    }

    /**
     * A double counts as an integer when it is whole and within 48 bits: 3.0 passes, 3.5 fails,
     * and 2^50 stored as a double fails on range.
     */
    public boolean isEuphoriaInteger() {
        if (kind == KIND_INT) return true;
        if (kind != KIND_F64) return false;
        double d = floatVal;
        return Math.floor(d) == d && d >= INT48_MIN && d <= INT48_MAX;
    }

    /**
     * Object accepts every assigned value, so only NONE fails it; Integer also admits whole
     * doubles through isEuphoriaInteger.
     */
    public boolean checkVarType(VarType t) {
        return switch (t) {
            case Object -> !isNone();
            case Atom -> isAtom();
            case Integer -> isEuphoriaInteger();
            case Sequence -> isSeq();
        };
    }

    /**
     * Returns the integer field as stored, which is 0 for doubles and sequences; toIntCoerce
     * truncates a double instead.
     */
    public long asInt() {
        return intVal;
    }

    /**
     * Returns the double field as stored, which is 0.0 for integer values.
     */
    public double asF64Raw() {
        return floatVal;
    }

    public double asF64() {
        return kind == KIND_INT ? intVal : floatVal;
    }

    public double asDouble() {
        return asF64();
    }

    /**
     * Doubles are cast toward zero, so 2.9 gives 2 and -2.9 gives -2; sequences and NONE give 0.
     */
    public long toIntCoerce() {
        return kind == KIND_INT ? intVal : (long) floatVal;
    }

    public Sequence asSeq() {
        return seqVal;
    }

    /**
     * okOut must have at least one slot; okOut[0] tells whether the value was an atom, and for
     * sequences and NONE it is set false and the result is false.
     */
    public boolean isTruthy(boolean[] okOut) {
        if (kind == KIND_INT) {
            okOut[0] = true;
            return intVal != 0;
        } else if (kind == KIND_F64) {
            okOut[0] = true;
            return floatVal != 0.0;
        } else {
            okOut[0] = false;
            return false;
        }
    }

    // ----------------- Comparisons ------------------

    public static int compare(Value a, Value b) {
        // Atoms are ordered by number and every atom sorts before every sequence. Sequences
        // compare element by element, then by length, so {1,2} < {1,2,0} < {1,3}. A mixed
        // int/double pair compares as doubles, so 2 equals 2.0.
        if (a.isAtom() && b.isAtom()) {
            if (a.isInt() && b.isInt()) {
                return Long.compare(a.intVal, b.intVal);
            }
            double fa = a.asF64();
            double fb = b.asF64();
            return fa < fb ? -1 : (fa > fb ? 1 : 0);
        }
        if (a.isAtom() && b.isSeq()) return -1;
        if (a.isSeq() && b.isAtom()) return 1;
        if (a.isSeq() && b.isSeq()) {
            Sequence sa = a.asSeq();
            Sequence sb = b.asSeq();
            if (sa == sb) return 0; // Physical perf opt: same array reference
            int minLen = Math.min(sa.length(), sb.length());
            for (int i = 0; i < minLen; i++) {
                int cmp = compare(sa.get(i), sb.get(i));
                if (cmp != 0) return cmp;
            }
            return Integer.compare(sa.length(), sb.length());
        }
        // Reached only when at least one operand is NONE, and the result is then 0.
        return 0;
    }

    // ----------------- Value equality ------------------

    public static boolean equal(Value a, Value b) {
        // Identity and the int-int case skip the full compare; otherwise equality follows compare,
        // so integer 1 equals double 1.0 and sequences with equal contents are equal.
        if (a == b) return true;
        if (a.kind == KIND_INT && b.kind == KIND_INT) return a.intVal == b.intVal;
        return compare(a, b) == 0;
    }

    // ----------------- Scalar & Unary Operations ------------------

    public static String formatCStyleG(double d, int precision) {
        // NaN and the infinities get C spellings, because Java's formatter would print NaN and
        // Infinity. Example with precision 6: 0.5 formats as 0.500000 and is trimmed to 0.5, and
        // 1e6 formats as 1.00000e+06 and becomes 1e+06.
        if (Double.isNaN(d)) return "nan";
        if (Double.isInfinite(d)) return d < 0 ? "-inf" : "inf";
        String s = String.format(Locale.US, "%." + precision + "g", d);
        
        // Strip trailing zeros from the mantissa, similar to C's %g
        int eIdx = s.indexOf('e');
        if (eIdx < 0) eIdx = s.indexOf('E');
        String mantissa = eIdx >= 0 ? s.substring(0, eIdx) : s;
        String exp = eIdx >= 0 ? s.substring(eIdx) : "";
        
        // Only mantissas that contain a decimal point are trimmed, so the zeros of an integer part
        // such as 100 stay.
        if (mantissa.indexOf('.') >= 0) {
            int end = mantissa.length();
            while (end > 0 && mantissa.charAt(end - 1) == '0') {
                end--;
            }
            // Removes the point that is left when every fraction digit was zero.
            if (end > 0 && mantissa.charAt(end - 1) == '.') {
                end--;
            }
            mantissa = mantissa.substring(0, end);
        }
        return mantissa + exp;
    }

    /**
     * Sequences print in braces with commas and no spaces, nesting recursively, for example
     * {1,2.5,{3}}.
     */
    public void printPretty(PrintStream out) {
        if (kind == KIND_INT) {
            out.print(intVal);
        } else if (kind == KIND_F64) {
            // Euphoria print mimicks printf("%.10g", ...)
            out.print(formatCStyleG(floatVal, 10));
        } else if (kind == KIND_SEQ) {
            out.print('{');
            for (int i = 0; i < seqVal.length(); i++) {
                if (i > 0) out.print(',');
                seqVal.get(i).printPretty(out);
            }
            out.print('}');
        } else {
            out.print("<unassigned>");
        }
    }

    /**
     * Writes only the low 8 bits of each atom after truncating doubles, so 321 writes byte 65;
     * nested sequences are flattened depth-first.
     */
    public void printChars(OutputStream out) throws IOException {
        if (isAtom()) {
            out.write((int) (toIntCoerce() & 0xFF));
        } else if (isSeq()) {
            for (int i = 0; i < seqVal.length(); i++) {
                Value elem = seqVal.get(i);
                if (elem.isAtom()) {
                    out.write((int) (elem.toIntCoerce() & 0xFF));
                } else {
                    elem.printChars(out);
                }
            }
        }
    }

    /**
     * Unlike printChars, only atoms directly inside the sequence become bytes and nested sequences
     * are skipped, so {65,{66},67} yields two bytes; each atom keeps its low 8 bits.
     */
    public byte[] toRawBytes() {
        if (isAtom()) {
            return new byte[]{(byte) (toIntCoerce() & 0xFF)};
        }
        if (isSeq()) {
            // The first pass counts atoms so the array can be sized exactly before the fill pass.
            int count = 0;
            for (int i = 0; i < seqVal.length(); i++) {
                if (seqVal.get(i).isAtom()) count++;
            }
            byte[] res = new byte[count];
            int idx = 0;
            for (int i = 0; i < seqVal.length(); i++) {
                Value elem = seqVal.get(i);
                if (elem.isAtom()) {
                    res[idx++] = (byte) (elem.toIntCoerce() & 0xFF);
                }
            }
            return res;
        }
        return new byte[0];
    }

    /**
     * An atom becomes one character. A sequence of only atoms with any value outside 0..255 is
     * read as code points. Otherwise its low bytes are decoded as UTF-8, falling back to
     * ISO-8859-1.
     */
    public String toUtf8String() {
        if (isAtom()) {
            int cp = (int) toIntCoerce();
            // Values outside the code point range are cast to a single char, which keeps their low
            // 16 bits.
            return Character.isValidCodePoint(cp) ? Character.toString(cp) : String.valueOf((char) cp);
        }
        if (!isSeq()) return "";
        Sequence s = this.asSeq();
        int len = s.length();
        if (len == 0) return "";

        boolean hasCodePointAbove255 = false;
        boolean allAtoms = true;
        for (int i = 0; i < len; i++) {
            Value el = s.get(i);
            if (!el.isAtom()) {
                allAtoms = false;
                break;
            }
            long val = el.toIntCoerce();
            if (val > 255 || val < 0) hasCodePointAbove255 = true;
        }

        // Example: {72,8364} contains a value above 255, so it becomes H followed by the euro sign
        // without any UTF-8 decoding.
        if (allAtoms && hasCodePointAbove255) {
            StringBuilder sb = new StringBuilder(len);
            for (int i = 0; i < len; i++) {
                int cp = (int) s.get(i).toIntCoerce();
                if (Character.isValidCodePoint(cp)) {
                    sb.appendCodePoint(cp);
                } else {
                    sb.append((char) (cp & 0xFFFF));
                }
            }
            return sb.toString();
        }

        // Reached when every atom is in byte range or some element is a sequence; toRawBytes then
        // drops the nested sequences.
        byte[] raw = this.toRawBytes();
        // Strict UTF-8 decode, falling back to ISO-8859-1 for invalid input
        try {
            CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder();
            // REPORT makes bad bytes throw, so the fallback runs instead of replacement
            // characters: {195,169} decodes to é, while a lone {233} is invalid UTF-8 and maps
            // byte for byte to é through ISO-8859-1.
            decoder.onMalformedInput(CodingErrorAction.REPORT);
            decoder.onUnmappableCharacter(CodingErrorAction.REPORT);
            return decoder.decode(ByteBuffer.wrap(raw)).toString();
        } catch (CharacterCodingException e) {
            return new String(raw, StandardCharsets.ISO_8859_1);
        }
    }

    @Override
    public String toString() {
        return toUtf8String();
    }

    /**
     * Short printable sequences are shown as quoted strings; others are shown in braces, cut off
     * after 16 elements.
     */
    public String formatDebug() {
        if (kind == KIND_INT) return Long.toString(intVal);
        if (kind == KIND_F64) return formatCStyleG(floatVal, 10);
        if (kind == KIND_SEQ) {
            // Quoting needs 1 to 64 elements, each an integer (not a double) from 32 to 126; an
            // empty sequence prints as {}.
            boolean isPrintableStr = !seqVal.isEmpty() && seqVal.length() <= 64;
            for (int i = 0; i < seqVal.length(); i++) {
                Value el = seqVal.get(i);
                if (!el.isInt()) { isPrintableStr = false; break; }
                long c = el.asInt();
                if (c < 32 || c > 126) { isPrintableStr = false; break; }
            }
            if (isPrintableStr) return '"' + toUtf8String() + '"';

            StringBuilder sb = new StringBuilder();
            sb.append('{');
            for (int i = 0; i < seqVal.length(); i++) {
                if (i > 0) sb.append(", ");
                // With 20 elements, indices 0..15 are printed, then index 16 adds a separator and
                // ... and stops.
                if (i >= 16) { sb.append("...");
                    break; }
                sb.append(seqVal.get(i).formatDebug());
            }
            sb.append('}');
            return sb.toString();
        }
        return "<novalue>";
    }

    public enum BinOp { Add, Sub, Mul, Div, Remainder, Power, Eq, Neq, Lt, Le, Gt, Ge, And, Or, Xor, AndBits, OrBits, XorBits }

    public enum UnaryOp { Neg, Not, NotBits }

    /**
     * Integer pairs stay in integer arithmetic while the result is exact, and become doubles
     * through fromInt or explicitly when 48 bits can't hold it. Any double operand moves both
     * sides to double. Comparison and logical operators always yield integer 0 or 1.
     */
    private static Value evalScalarBinop(BinOp op, Value lhs, Value rhs, String[] errMsg) {
        if (lhs.isInt() && rhs.isInt()) {
            long a = lhs.intVal;
            long b = rhs.intVal;
            return switch (op) {
                // Two 48-bit operands can't overflow a long when added, and fromInt turns sums
                // beyond 48 bits into doubles.
                case Add -> fromInt(a + b);
                case Sub -> fromInt(a - b);
                case Mul -> {
                    // When hi equals the sign extension of lo, the 128-bit product fits in 64
                    // bits, and the shift pair then shows it fits in 48 bits. For 2^24 * 2^24, lo
                    // is 2^48, which the shifts turn into 0, so the product comes back as the
                    // double 281474976710656.0.
                    long lo = a * b;
                    long hi = Math.multiplyHigh(a, b);
                    yield (hi == (lo >> 63) && ((lo << 16) >> 16) == lo) ? fromInt(lo) : fromF64((double) a * (double) b);
                }
                case Div -> {
                    if (b == 0) {
                        // Errors are reported by writing errMsg[0] and returning NONE.
                        errMsg[0] = "Division durch 0 (attempt to divide by 0)";
                        yield NONE;
                    }
                    // Exact quotients stay integers: 6/3 gives 2, while 7/2 gives the double 3.5.
                    if ((a % b) == 0) yield fromInt(a / b);
                    yield fromF64((double) a / (double) b);
                }
                case Remainder -> {
                    if (b == 0) {
                        errMsg[0] = "remainder() Division durch 0";
                        yield NONE;
                    }
                    // Java's % takes the sign of the dividend, so -7 remainder 3 is -1.
                    yield fromInt(a % b);
                }
                case Power -> {
                    // Whole results within 48 bits come back as integers: 2 power 10 gives 1024,
                    // while 2 power -1 gives 0.5.
                    double r = Math.pow(a, b);
                    if (Math.floor(r) == r && r >= INT48_MIN && r <= INT48_MAX) {
                        yield fromInt((long) r);
                    }
                    yield fromF64(r);
                }
                case Eq -> fromInt(a == b ? 1L : 0L);
                case Neq -> fromInt(a != b ? 1L : 0L);
                case Lt -> fromInt(a < b ? 1L : 0L);
                case Le -> fromInt(a <= b ? 1L : 0L);
                case Gt -> fromInt(a > b ? 1L : 0L);
                case Ge -> fromInt(a >= b ? 1L : 0L);
                case And -> fromInt((a != 0) && (b != 0) ? 1L : 0L);
                case Or -> fromInt((a != 0) || (b != 0) ? 1L : 0L);
                case Xor -> fromInt((a != 0) ^ (b != 0) ? 1L : 0L);
                case AndBits -> fromInt(a & b);
                case OrBits -> fromInt(a | b);
                case XorBits -> fromInt(a ^ b);
            };
        } else {
            double a = lhs.asF64();
            double b = rhs.asF64();
            return switch (op) {
                case Add -> fromF64(a + b);
                case Sub -> fromF64(a - b);
                case Mul -> fromF64(a * b);
                case Div -> {
                    if (b == 0.0) {
                        errMsg[0] = "Division durch 0 (attempt to divide by 0)";
                        yield NONE;
                    }
                    yield fromF64(a / b);
                }
                case Remainder -> {
                    if (b == 0.0) {
                        errMsg[0] = "remainder() Division durch 0";
                        yield NONE;
                    }
                    // Double % also follows the sign of the dividend, so -7.5 remainder 2 is -1.5.
                    yield fromF64(a % b);
                }
                case Power -> fromF64(Math.pow(a, b));
                case Eq -> fromInt(a == b ? 1L : 0L);
                case Neq -> fromInt(a != b ? 1L : 0L);
                case Lt -> fromInt(a < b ? 1L : 0L);
                case Le -> fromInt(a <= b ? 1L : 0L);
                case Gt -> fromInt(a > b ? 1L : 0L);
                case Ge -> fromInt(a >= b ? 1L : 0L);
                case And -> fromInt((a != 0.0) && (b != 0.0) ? 1L : 0L);
                case Or -> fromInt((a != 0.0) || (b != 0.0) ? 1L : 0L);
                case Xor -> fromInt((a != 0.0) ^ (b != 0.0) ? 1L : 0L);
                // Bitwise operators first truncate both doubles to long, so 5.9 with 3 gives 1.
                case AndBits -> fromInt((long) a & (long) b);
                case OrBits -> fromInt((long) a | (long) b);
                case XorBits -> fromInt((long) a ^ (long) b);
            };
        }
    }

    /**
     * Two atoms go straight to the scalar code. An atom paired with a sequence is applied to every
     * element, and two sequences must have equal length and combine pairwise. Recursion handles
     * nesting: {1,{2,3}} + 10 gives {11,{12,13}}. errMsg[0] must be null on entry, because it is
     * checked after each element, and the first error clears the partial result and returns NONE.
     */
    public static Value evalBinop(BinOp op, Value lhs, Value rhs, String[] errMsg) {
        if (lhs.isAtom() && rhs.isAtom()) {
            return evalScalarBinop(op, lhs, rhs, errMsg);
        }
        if (lhs.isSeq() && rhs.isAtom()) {
            Sequence sa = lhs.asSeq();
            Sequence out = new Sequence(sa.length());
            for (int i = 0; i < sa.length(); i++) {
                Value r = evalBinop(op, sa.get(i), rhs, errMsg);
                if (errMsg[0] != null) {
                    out.clear();
                    return NONE;
                }
                out.add(r);
            }
            return fromSeq(out);
        }
        if (lhs.isAtom() && rhs.isSeq()) {
            Sequence sb = rhs.asSeq();
            Sequence out = new Sequence(sb.length());
            for (int i = 0; i < sb.length(); i++) {
                Value r = evalBinop(op, lhs, sb.get(i), errMsg);
                if (errMsg[0] != null) {
                    out.clear();
                    return NONE;
                }
                out.add(r);
            }
            return fromSeq(out);
        }
        if (lhs.isSeq() && rhs.isSeq()) {
            Sequence sa = lhs.asSeq();
            Sequence sb = rhs.asSeq();
            if (sa.length() != sb.length()) {
                errMsg[0] = "Sequenz-Längen stimmen bei einer Operation nicht überein (sequence lengths are not the same)";
                return NONE;
            }
            Sequence out = new Sequence(sa.length());
            for (int i = 0; i < sa.length(); i++) {
                Value r = evalBinop(op, sa.get(i), sb.get(i), errMsg);
                if (errMsg[0] != null) {
                    out.clear();
                    return NONE;
                }
                out.add(r);
            }
            return fromSeq(out);
        }
        // Reached when either operand is NONE.
        errMsg[0] = "Operation mit nicht-initialisiertem Wert";
        return NONE;
    }

    /**
     * A negative long is read as unsigned: the sign bit is dropped and 2^63 is added back as a
     * double, so -1 becomes about 1.8446744073709552e19. Non-negative values go through fromInt
     * and still become doubles above 48 bits.
     */
    public static Value fromUnsigned64(long u) {
        if (u >= 0) return fromInt(u);
        double d = (u & 0x7FFFFFFFFFFFFFFFL) + 9223372036854775808.0;
        return fromF64(d);
    }

    /**
     * Integers stay integers, except that negating INT48_MIN gives 2^47, which fromInt turns into
     * a double. Sequences are mapped element by element and use the same errMsg rule as evalBinop.
     */
    public static Value evalUnary(UnaryOp op, Value val, String[] errMsg) {
        if (val.isInt()) {
            long v = val.intVal;
            return switch (op) {
                case Neg -> fromInt(-v);
                case Not -> fromInt(v == 0 ? 1L : 0L);
                // The bitwise not of a 48-bit value stays within 48 bits, since ~v equals -v-1.
                case NotBits -> fromInt(~v);
            };
        }
        if (val.isF64()) {
            double v = val.floatVal;
            long lv;
            // For NotBits, doubles from 2^63 up to 2^64 become their unsigned bit pattern: 2^63 is
            // subtracted before the cast and the sign bit is set afterwards, because a plain cast
            // would stop at Long.MAX_VALUE. So 2^63 becomes Long.MIN_VALUE, and its complement
            // Long.MAX_VALUE comes back as a double.
            if (v >= 0.0 && v <= 1.8446744073709552e19) {
                if (v >= 9.223372036854775808e18) {
                    lv = ((long) (v - 9.223372036854775808e18)) | 0x8000000000000000L;
                } else {
                    lv = (long) v;
                }
            } else {
                // Negative doubles and values above 2^64 use a plain truncating cast.
                lv = (long) v;
            }
            return switch (op) {
                case Neg -> fromF64(-v);
                case Not -> fromInt(v == 0.0 ? 1L : 0L);
                case NotBits -> fromInt(~lv);
            };
        }
        if (val.isSeq()) {
            Sequence s = val.asSeq();
            Sequence out = new Sequence(s.length());
            for (int i = 0; i < s.length(); i++) {
                Value r = evalUnary(op, s.get(i), errMsg);
                if (errMsg[0] != null) {
                    out.clear();
                    return NONE;
                }
                out.add(r);
            }
            return fromSeq(out);
        }
        errMsg[0] = "Unäre Operation mit nicht-initialisiertem Wert";
        return NONE;
    }

    /**
     * Always builds a new sequence: two sequences are joined, an atom is appended or prepended,
     * and two atoms make a two-element pair, so 1 & 2 gives {1,2}.
     */
    public static Value evalConcat(Value lhs, Value rhs) {
        if (lhs.isSeq() && rhs.isSeq()) {
            Sequence sa = lhs.asSeq();
            Sequence sb = rhs.asSeq();
            Sequence out = new Sequence(sa.length() + sb.length());
            out.addAll(sa);
            out.addAll(sb);
            return fromSeq(out);
        } else if (lhs.isSeq() && rhs.isAtom()) {
            Sequence sa = lhs.asSeq();
            Sequence out = new Sequence(sa.length() + 1);
            out.addAll(sa);
            out.add(rhs);
            return fromSeq(out);
        } else if (lhs.isAtom() && rhs.isSeq()) {
            Sequence sb = rhs.asSeq();
            Sequence out = new Sequence(1 + sb.length());
            out.add(lhs);
            out.addAll(sb);
            return fromSeq(out);
        } else {
            Sequence out = new Sequence(2);
            out.add(lhs);
            out.add(rhs);
            return fromSeq(out);
        }
    }
}
