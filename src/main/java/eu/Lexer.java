/*
 * Turns a source string into tokens on demand, one token per call. nextToken first skips
 * whitespace and comments and records the start offset, line and column. It then dispatches on the
 * first character: identifiers and keywords, numbers, character literals, and quoted, prefixed and
 * raw strings go to helpers, while punctuation tokens are built inline. All helpers share the
 * cursor fields pos, line and col, which only advance moves, and peekToken and nextToken share a
 * one-slot lookahead buffer. Lexical problems come back as Error tokens whose text is a message,
 * so the caller decides how to react.
 */
package eu;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * One instance scans one source string from start to end; copy() gives a second cursor that can
 * scan ahead without moving this one.
 */
public final class Lexer {
    /**
     * Never null, because the constructor replaces null with an empty string, so every charAt and
     * substring below can rely on it.
     */
    private final String src;
    /**
     * Offset of the next unread char; makeToken slices src from a token's start offset up to this
     * value.
     */
    private int pos;
    /**
     * 1-based line and column of the char at pos: advance increments line and resets col to 1 on
     * '\n', otherwise it increments col, so a '\r' or each half of a surrogate pair counts as one
     * column.
     */
    private int line;
    private int col;
    /**
     * When true, peeked holds a token already scanned by peekToken but not yet returned by
     * nextToken, and the cursor is already past that token.
     */
    private boolean hasPeek;
    private Token peeked;

    // Keyword lookup
    private static final Map<String, TokenType> KEYWORDS = Map.ofEntries(
        Map.entry("atom", TokenType.KwAtom),
        Map.entry("integer", TokenType.KwInteger),
        Map.entry("sequence", TokenType.KwSequence),
        Map.entry("object", TokenType.KwObject),
        Map.entry("constant", TokenType.KwConstant),
        Map.entry("enum", TokenType.KwEnum),
        Map.entry("global", TokenType.KwGlobal),
        Map.entry("public", TokenType.KwPublic),
        Map.entry("export", TokenType.KwExport),
        Map.entry("override", TokenType.KwOverride),
        Map.entry("namespace", TokenType.KwNamespace),
        Map.entry("include", TokenType.KwInclude),
        Map.entry("as", TokenType.KwAs),
        Map.entry("with", TokenType.KwWith),
        Map.entry("without", TokenType.KwWithout),
        Map.entry("procedure", TokenType.KwProcedure),
        Map.entry("function", TokenType.KwFunction),
        Map.entry("type", TokenType.KwType),
        Map.entry("return", TokenType.KwReturn),
        Map.entry("end", TokenType.KwEnd),
        Map.entry("if", TokenType.KwIf),
        Map.entry("then", TokenType.KwThen),
        Map.entry("elsif", TokenType.KwElsif),
        Map.entry("else", TokenType.KwElse),
        Map.entry("while", TokenType.KwWhile),
        Map.entry("do", TokenType.KwDo),
        Map.entry("for", TokenType.KwFor),
        Map.entry("to", TokenType.KwTo),
        Map.entry("by", TokenType.KwBy),
        Map.entry("switch", TokenType.KwSwitch),
        Map.entry("case", TokenType.KwCase),
        Map.entry("fallthru", TokenType.KwFallthru),
        Map.entry("loop", TokenType.KwLoop),
        Map.entry("until", TokenType.KwUntil),
        Map.entry("exit", TokenType.KwExit),
        Map.entry("break", TokenType.KwBreak),
        Map.entry("continue", TokenType.KwContinue),
        Map.entry("retry", TokenType.KwRetry),
        Map.entry("entry", TokenType.KwEntry),
        Map.entry("label", TokenType.KwLabel),
        Map.entry("goto", TokenType.KwGoto),
        Map.entry("ifdef", TokenType.KwIfdef),
        Map.entry("elsifdef", TokenType.KwElsifdef),
        Map.entry("elsedef", TokenType.KwElsedef),
        Map.entry("routine", TokenType.KwRoutine),
        Map.entry("deprecate", TokenType.KwDeprecate),
        Map.entry("and", TokenType.KwAnd),
        Map.entry("or", TokenType.KwOr),
        Map.entry("xor", TokenType.KwXor),
        Map.entry("not", TokenType.KwNot)
    );

    public Lexer(String source) {
        this.src = source != null ? source : "";
        this.pos = 0;
        this.line = 1;
        this.col = 1;
        this.hasPeek = false;
        this.peeked = new Token();
    }

    /**
     * Builds a lexer over the same source with an equal cursor and lookahead state; the pending
     * token goes through Token.copy instead of being shared, and scanning on either lexer leaves
     * the other's position unchanged.
     */
    public Lexer copy() {
        Lexer copy = new Lexer(src);
        copy.pos = this.pos;
        copy.line = this.line;
        copy.col = this.col;
        copy.hasPeek = this.hasPeek;
        copy.peeked = this.peeked != null ? this.peeked.copy() : new Token();
        return copy;
    }

    private boolean isAtEnd() {
        return pos >= src.length();
    }

    /**
     * Returns '\0' past the end as a sentinel; loops that must tell a real NUL from the end check
     * isAtEnd first.
     */
    private char peek() {
        return isAtEnd() ? '\0' : src.charAt(pos);
    }

    private char peekNext() {
        return (pos + 1 >= src.length()) ? '\0' : src.charAt(pos + 1);
    }

    /**
     * Precondition: not at end, since charAt throws past the end; callers guard it with isAtEnd or
     * with a peek that has just matched a real character.
     */
    private char advance() {
        char c = src.charAt(pos++);
        if (c == '\n') {
            line++;
            col = 1;
        } else {
            col++;
        }
        return c;
    }

    /**
     * Consumes the next char only when it equals expected; the operator cases use it to extend '<'
     * to '<=' and similar two-char forms.
     */
    private boolean match(char expected) {
        if (isAtEnd() || src.charAt(pos) != expected) return false;
        advance();
        return true;
    }

    /**
     * Accepts only ASCII letters and underscore, so a letter such as 'é' does not start an
     * identifier and reaches the unexpected-character error in nextToken.
     */
    private static boolean isAlpha(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_';
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isHexDigit(char c) {
        return isDigit(c) || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * Identifiers continue with ASCII letters, digits and underscore, so 'x1_y' is a single
     * identifier.
     */
    private static boolean isAlphaNumeric(char c) {
        return isAlpha(c) || isDigit(c);
    }

    /**
     * Loops until the next char starts a real token, so any mix of blanks and comments is skipped
     * in one call. A comment that never closes runs to the end of input without an error, and
     * nextToken then returns Eof.
     */
    private void skipWhitespaceAndComments() {
        while (true) {
            char c = peek();
            switch (c) {
                case ' ', '\t', '\r', '\n' -> advance();
                // A single '-' is left in place for the Minus and MinusEq cases of nextToken; only
                // '--' starts a comment.
                case '-' -> {
                    if (peekNext() == '-') {
                        advance();
                        advance();
                        if (peek() == '/' && peekNext() == '*') {
                            advance();
                            advance(); // consume /*
                            while (!isAtEnd()) {
                                if (peek() == '*' && peekNext() == '/') {
                                    advance();
                                    advance(); // consume */
                                    break;
                                }
                                advance();
                            }
                        } else {
                            while (!isAtEnd() && peek() != '\n') {
                                advance();
                            }
                        }
                    } else {
                        return;
                    }
                }
                case '/' -> {
                    if (peekNext() == '*') {
                        advance();
                        advance(); // /*
                        int depth = 1;

                        while (!isAtEnd() && depth > 0) {
                            if (peek() == '/' && peekNext() == '*') {
                                advance();
                                advance();
                                depth++;
                            } else if (peek() == '*' && peekNext() == '/') {
                                advance();
                                advance();
                                depth--;
                            } else {
                                advance();
                            }
                        }
                    } else {
                        return;
                    }
                }
                // A '#!' line is skipped only at offset 0, the very first char of the source; any
                // other '#' returns so nextToken can read it as the start of a '#' hex number.
                case '#' -> {
                    // Hashbang skipping
                    if (pos == 0 && peekNext() == '!') {
                        while (!isAtEnd() && peek() != '\n') {
                            advance();
                        }
                    } else {
                        return;
                    }
                }
                default -> {
                    return;
                }
            }
        }
    }

    /**
     * The token text is the raw source from startPos to the current pos, so this must be called
     * after the whole lexeme is consumed; for Eof the slice is empty.
     */
    private Token makeToken(TokenType type, int startPos, int startLine, int startCol) {
        return new Token(type, src.substring(startPos, pos), startLine, startCol);
    }

    /**
     * Error tokens carry the message in place of source text and point at the start of the failed
     * lexeme.
     */
    private Token errorToken(String msg, int startLine, int startCol) {
        return new Token(TokenType.Error, msg, startLine, startCol);
    }

    /**
     * Scans at most once per lookahead: repeated calls return the same token until nextToken hands
     * it out. Because the cursor has already moved past that token, line and col describe the
     * position after it.
     */
    public Token peekToken() {
        if (!hasPeek) {
            peeked = nextToken();
            hasPeek = true;
        }
        return peeked;
    }

    /**
     * Returns the buffered lookahead token first, if there is one, so peekToken followed by
     * nextToken yields the same token exactly once.
     */
    public Token nextToken() {
        if (hasPeek) {
            hasPeek = false;
            return peeked;
        }
        skipWhitespaceAndComments();

        // The start is taken after skipping, so each token reports the position of its own first
        // char, not of any comment before it.
        int startPos = pos;
        int startLine = line;
        int startCol = col;

        if (isAtEnd()) {
            return makeToken(TokenType.Eof, startPos, startLine, startCol);
        }

        // The first char is consumed here, so every helper starts with pos one past startPos;
        // lexNumber and lexRawString read src.charAt(startPos) again to tell which form they are
        // in.
        char c = advance();

        // Prefixed string literals: b"...", x"...", u"...", U"..."
        if ((c == 'b' || c == 'B') && peek() == '"') {
            // These prefix tests run before the identifier test; otherwise b"101" would lex as the
            // identifier b followed by a plain string. b and x match in either case, while u and U
            // select different digit widths. The opening quote is consumed here, so each helper
            // begins inside the literal.
            advance();
            return lexBinaryString(startPos, startLine, startCol);
        }
        if ((c == 'x' || c == 'X') && peek() == '"') {
            advance();
            // chunkSize is the number of hex digits per element: 2 for x, 4 for u, 8 for U.
            return lexHexSeqString(startPos, startLine, startCol, 2);
        }
        if (c == 'u' && peek() == '"') {
            advance();
            return lexHexSeqString(startPos, startLine, startCol, 4);
        }
        if (c == 'U' && peek() == '"') {
            advance();
            return lexHexSeqString(startPos, startLine, startCol, 8);
        }

        if (isAlpha(c)) return lexIdentifierOrKeyword(startPos, startLine, startCol);
        // A '#' counts as a number only when a hex digit follows, so '#FF' goes to lexNumber while
        // a lone '#' reaches the unexpected-character error.
        if (isDigit(c) || (c == '#' && isHexDigit(peek()))) return lexNumber(startPos, startLine, startCol);

        return switch (c) {
            case '(' -> makeToken(TokenType.LParen, startPos, startLine, startCol);
            case ')' -> makeToken(TokenType.RParen, startPos, startLine, startCol);
            case '[' -> makeToken(TokenType.LBracket, startPos, startLine, startCol);
            case ']' -> makeToken(TokenType.RBracket, startPos, startLine, startCol);
            case '{' -> makeToken(TokenType.LBrace, startPos, startLine, startCol);
            case '}' -> makeToken(TokenType.RBrace, startPos, startLine, startCol);
            case ',' -> makeToken(TokenType.Comma, startPos, startLine, startCol);
            // '..' wins over a fraction, so '..5' is DotDot followed by 5. '.5' is lexed as the
            // float 0.5 with startPos at the dot, and any other '.' is Dot.
            case '.' -> {
                if (match('.')) yield makeToken(TokenType.DotDot, startPos, startLine, startCol);
                if (isDigit(peek())) yield lexNumber(startPos, startLine, startCol);
                yield makeToken(TokenType.Dot, startPos, startLine, startCol);
            }
            case ':' -> makeToken(TokenType.Colon, startPos, startLine, startCol);
            case '$' -> makeToken(TokenType.Dollar, startPos, startLine, startCol);
            case '?' -> makeToken(TokenType.Question, startPos, startLine, startCol);
            // Each compound operator is a single token: match('=') extends '+' to '+=' and so on,
            // and the slice taken by makeToken then covers both chars.
            case '&' -> makeToken(match('=') ? TokenType.AmpEq : TokenType.Ampersand, startPos, startLine, startCol);
            case '+' -> makeToken(match('=') ? TokenType.PlusEq : TokenType.Plus, startPos, startLine, startCol);
            case '-' -> makeToken(match('=') ? TokenType.MinusEq : TokenType.Minus, startPos, startLine, startCol);
            case '*' -> makeToken(match('=') ? TokenType.StarEq : TokenType.Star, startPos, startLine, startCol);
            case '/' -> makeToken(match('=') ? TokenType.SlashEq : TokenType.Slash, startPos, startLine, startCol);
            case '=' -> makeToken(TokenType.Equal, startPos, startLine, startCol);
            // '!' alone is not an operator; only '!=' is accepted, anything else gives an Error
            // token, and the following char is lexed normally.
            case '!' -> match('=') ? makeToken(TokenType.NotEqual, startPos, startLine, startCol)
                    : errorToken("Erwartet '=' nach '!' (nutze 'not' für logische Negation)", startLine, startCol);
            case '<' -> makeToken(match('=') ? TokenType.LessEq : TokenType.Less, startPos, startLine, startCol);
            case '>' -> makeToken(match('=') ? TokenType.GreaterEq : TokenType.Greater, startPos, startLine, startCol);
            // Three quotes open a raw multi-line string. Two quotes followed by anything else form
            // an empty ordinary string, because lexString finds the closing quote at once.
            case '"' -> {
                if (peek() == '"' && peekNext() == '"') {
                    advance();
                    advance(); // consume """
                    yield lexRawString(startPos, startLine, startCol);
                }
                yield lexString(startPos, startLine, startCol, '"');
            }
            case '\'' -> lexCharLiteral(startPos, startLine, startCol);
            // A backtick opens the single-delimiter raw form, which lexRawString recognizes from
            // the char at startPos.
            case '`' -> lexRawString(startPos, startLine, startCol);
            default -> errorToken("Unerwartetes Zeichen im Quelltext", startLine, startCol);
        };
    }

    /**
     * Keywords match case-sensitively against the whole word, so 'end' is KwEnd but 'End' and
     * 'endx' are identifiers.
     */
    private Token lexIdentifierOrKeyword(int startPos, int startLine, int startCol) {
        while (!isAtEnd() && isAlphaNumeric(peek())) advance();
        String text = src.substring(startPos, pos);
        TokenType kw = KEYWORDS.get(text);
        if (kw != null) return makeToken(kw, startPos, startLine, startCol);
        return makeToken(TokenType.Identifier, startPos, startLine, startCol);
    }

    /**
     * Returns 0 for a non-hex char; callers pass only chars that have already passed isHexDigit.
     */
    private static int hexVal(char ch) {
        if (ch >= '0' && ch <= '9') return ch - '0';
        if (ch >= 'a' && ch <= 'f') return ch - 'a' + 10;
        if (ch >= 'A' && ch <= 'F') return ch - 'A' + 10;
        return 0;
    }

    /**
     * Handles three forms, chosen by the first char and the one after it: '#' hex, a 0x/0b/0t/0d
     * prefix, or plain decimal with an optional fraction and exponent. Underscores are digit
     * separators in all three forms and never change the value.
     */
    private Token lexNumber(int startPos, int startLine, int startCol) {
        // 1. Eu hexadecimal literal #...
        if (src.charAt(startPos) == '#') {
            long val = 0;
            // Each hex digit shifts the value left by four bits, e.g. '#1_F' gives 1 and then 0x1F
            // = 31.
            while (!isAtEnd() && (isHexDigit(peek()) || peek() == '_')) {
                char ch = advance();
                if (ch == '_') continue;
                val = (val << 4) | hexVal(ch);
            }
            // Values above 2^62 - 1 become FloatLiteral instead of IntLiteral. The unsigned
            // comparison also sends 16-digit values with the top bit set, which are negative as a
            // long, to the float side.
            if (Long.compareUnsigned(val, 0x3FFFFFFFFFFFFFFFL) > 0) {
                Token tok = makeToken(TokenType.FloatLiteral, startPos, startLine, startCol);
                // Converts val as an unsigned 64-bit number: the low 63 bits as a double, plus
                // 2^63 when the sign bit is set. For '#FFFFFFFFFFFFFFFF', val is -1, the masked
                // part is 2^63 - 1, and the sum is about 1.8446744073709552E19.
                tok.floatVal = (double) (val & 0x7FFFFFFFFFFFFFFFL) + (val < 0 ? 9223372036854775808.0 : 0.0);
                return tok;
            }
            Token tok = makeToken(TokenType.IntLiteral, startPos, startLine, startCol);
            tok.intVal = val;
            return tok;
        }

        // 2. Prefixed integer literals: 0x..., 0b..., 0t..., 0d...
        if (src.charAt(startPos) == '0' &&
            (peek() == 'x' || peek() == 'X' ||
             peek() == 'b' || peek() == 'B' ||
             peek() == 't' || peek() == 'T' ||
             peek() == 'd' || peek() == 'D')) {
            // The base letter is case-insensitive: x is 16, b is 2, t is 8 and d is 10. For '0t17'
            // the loop computes 1 * 8 + 7 = 15.
            char baseCh = Character.toLowerCase(advance());
            int base = (baseCh == 'x') ? 16 : (baseCh == 'b') ? 2 : (baseCh == 't') ? 8 : 10;
            long val = 0;
            while (!isAtEnd() && (isHexDigit(peek()) || peek() == '_')) {
                char ch = advance();
                if (ch == '_') continue;
                val = val * base + hexVal(ch);
            }
            if (Long.compareUnsigned(val, 0x3FFFFFFFFFFFFFFFL) > 0) {
                Token tok = makeToken(TokenType.FloatLiteral, startPos, startLine, startCol);
                tok.floatVal = (double) (val & 0x7FFFFFFFFFFFFFFFL) + (val < 0 ? 9223372036854775808.0 : 0.0);
                return tok;
            }
            Token tok = makeToken(TokenType.IntLiteral, startPos, startLine, startCol);
            tok.intVal = val;
            return tok;
        }

        // 3. Standard decimal integer/float
        boolean isFloat = src.charAt(startPos) == '.';
        while (!isAtEnd() && (isDigit(peek()) || peek() == '_')) advance();

        // A '.' followed by another '.' is left for the range operator, so '1..5' lexes as 1,
        // DotDot, 5; a number that began with '.' already has its fraction and skips this step.
        if (!isFloat && peek() == '.' && peekNext() != '.') {
            isFloat = true;
            advance();
            while (!isAtEnd() && (isDigit(peek()) || peek() == '_')) advance();
        }

        // An 'e' or 'E' always makes the literal a float, even when no exponent digits follow, so
        // '2e' then fails Double.parseDouble and yields an Error token.
        if (peek() == 'e' || peek() == 'E') {
            isFloat = true;
            advance();
            if (peek() == '+' || peek() == '-') advance();
            while (!isAtEnd() && (isDigit(peek()) || peek() == '_')) advance();
        }

        // Underscores are removed before parsing because neither parseDouble nor parseLong accepts
        // them, so '1_000' parses as 1000.
        StringBuilder clean = new StringBuilder(pos - startPos);
        for (int i = startPos; i < pos; i++) {
            char ch = src.charAt(i);
            if (ch != '_') clean.append(ch);
        }
        String s = clean.toString();

        if (isFloat) {
            Token tok = makeToken(TokenType.FloatLiteral, startPos, startLine, startCol);
            try {
                tok.floatVal = Double.parseDouble(s);
            } catch (NumberFormatException e) {
                return errorToken("Ungültiges Zahlenliteral '" + s + "'", startLine, startCol);
            }
            return tok;
        } else {
            Token tok = makeToken(TokenType.IntLiteral, startPos, startLine, startCol);
            try {
                tok.intVal = Long.parseLong(s, 10);
            } catch (NumberFormatException e) {
                // Fallback for values overflowing Long: a float literal
                tok = makeToken(TokenType.FloatLiteral, startPos, startLine, startCol);
                // s holds only digits here, so parseDouble succeeds; 9223372036854775808, one past
                // Long.MAX_VALUE, becomes about 9.223372036854776E18.
                tok.floatVal = Double.parseDouble(s);
            }
            return tok;
        }
    }

    /**
     * Called after the opening single quote. The result is an IntLiteral whose intVal is the
     * character's code, not a string token. The body is one char, one surrogate pair or one
     * escape, and a closing quote must follow directly.
     */
    private Token lexCharLiteral(int startPos, int startLine, int startCol) {
        if (isAtEnd()) return errorToken("Nicht geschlossener Character-Literal vor Zeilenende", startLine, startCol);
        char c = advance();
        long val;
        if (c == '\\') {
            if (isAtEnd()) return errorToken("Nicht geschlossener Escape-Character", startLine, startCol);
            char esc = advance();
            // '\b' and the hex escapes read digits up to the closing quote with no length limit,
            // so '\b101' gives 5 and '\x41' gives 65. An invalid digit returns an Error token at
            // once.
            if (esc == 'b') {
                val = 0;
                while (!isAtEnd() && peek() != '\'') {
                    char d = advance();
                    if (d == '_') continue;
                    if (d != '0' && d != '1') return errorToken("Ungültige Binärziffer in Character-Literal", startLine, startCol);
                    val = (val << 1) | (d - '0');
                }
            } else if (esc == 'x' || esc == 'u' || esc == 'U') {
                val = 0;
                while (!isAtEnd() && peek() != '\'') {
                    char d = advance();
                    if (d == '_') continue;
                    if (!isHexDigit(d)) return errorToken("Ungültige Hex-Ziffer in Character-Literal", startLine, startCol);
                    val = (val << 4) | hexVal(d);
                }
            } else {
                // Named escapes map to fixed codes (ESC 27, newline 10, CR 13, tab 9, NUL 0); any
                // other escaped char stands for itself, so '\q' gives 113.
                val = switch (esc) {
                    case 'e' -> 27L;
                    case 'E' -> 27L;
                    case 'n' -> 10L;
                    case 'r' -> 13L;
                    case 't' -> 9L;
                    case '0' -> 0L;
                    case '\\' -> 92L;
                    case '\'' -> 39L;
                    case '"' -> 34L;
                    default -> esc;
                };
            }
        } else if (Character.isHighSurrogate(c) && !isAtEnd() && Character.isLowSurrogate(peek())) {
            // A char outside the BMP arrives as two UTF-16 units and is joined into one code
            // point, such as U+1F600, so a single literal can hold it.
            char low = advance();
            val = Character.toCodePoint(c, low);
        } else {
            // Any other char stands for itself, including a quote in second position, so '''
            // yields 39.
            val = c;
        }

        // Without a directly following quote the literal fails, and the chars read so far stay
        // consumed.
        if (isAtEnd() || peek() != '\'') return errorToken("Nicht geschlossener Character-Literal (erwartet single quote)", startLine, startCol);
        advance(); // consume closing '
        Token tok = makeToken(TokenType.IntLiteral, startPos, startLine, startCol);
        tok.intVal = val;
        return tok;
    }

    /**
     * Decodes an ordinary quoted string into two results: strVal, the decoded text as a Java
     * string, and seqVals, one long per output element. Plain ASCII chars give one element each,
     * while other chars are stored as their UTF-8 bytes, so "é" yields strVal "é" and seqVals
     * [195, 169]. A raw newline inside the quotes is an error, so these strings stay on one line.
     */
    private Token lexString(int startPos, int startLine, int startCol, char quote) {
        Token tok = makeToken(TokenType.StringLiteral, startPos, startLine, startCol);
        StringBuilder decoded = new StringBuilder();
        tok.seqVals = new ArrayList<>();
        while (!isAtEnd() && peek() != quote) {
            char c = advance();
            if (c == '\n') return errorToken("Nicht geschlossener String vor Zeilenende", startLine, startCol);
            // A backslash as the very last char of the input is kept as text; the loop then ends
            // and the unclosed-string error follows.
            if (c == '\\' && !isAtEnd()) {
                char esc = advance();
                if (esc == 'e' || esc == 'E') { decoded.append('\u001B'); tok.seqVals.add(27L); continue; }
                if (esc == 'n') { decoded.append('\n'); tok.seqVals.add(10L); continue; }
                if (esc == 'r') { decoded.append('\r'); tok.seqVals.add(13L); continue; }
                if (esc == 't') { decoded.append('\t'); tok.seqVals.add(9L); continue; }
                if (esc == '0') { decoded.append('\0'); tok.seqVals.add(0L); continue; }
                if (esc == '\\') { decoded.append('\\'); tok.seqVals.add(92L); continue; }
                if (esc == '"') { decoded.append('"'); tok.seqVals.add(34L); continue; }
                if (esc == '\'') { decoded.append('\''); tok.seqVals.add(39L); continue; }
                if (esc == 'x' || esc == 'u' || esc == 'U') {
                    int maxDigits = esc == 'x' ? 2 : (esc == 'u' ? 4 : 8);
                    long hval = 0;
                    int count = 0;
                    // Reading stops early at the first non-hex char, so "\x4G" gives 4 followed by
                    // the text G.
                    while (count < maxDigits && !isAtEnd() && isHexDigit(peek())) {
                        char d = advance();
                        hval = (hval << 4) | hexVal(d);
                        count++;
                    }
                    if (esc == 'x') {
                        decoded.append((char) (hval & 0xFF));
                        tok.seqVals.add(hval & 0xFF);
                    } else {
                        int cp = (int) hval;
                        if (Character.isValidCodePoint(cp)) {
                            decoded.append(Character.toChars(cp));
                            // Also encode UTF-8 bytes
                            byte[] utf8 = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                            for (byte b : utf8) {
                                tok.seqVals.add((long) (b & 0xFF));
                            }
                        } else {
                            // Values above 0x10FFFF, such as \U00110000, are not code points:
                            // seqVals keeps the raw value and strVal gets only its low 16 bits.
                            decoded.append((char) (hval & 0xFFFF));
                            tok.seqVals.add(hval);
                        }
                    }
                    continue;
                }
                // Unknown escapes keep the escaped char itself, encoded the same way as unescaped
                // text.
                decoded.append(esc);
                if (esc > 127) {
                    // Encode UTF-8 bytes
                    byte[] utf8 = Character.toString(esc).getBytes(StandardCharsets.UTF_8);
                    for (byte b : utf8) tok.seqVals.add((long) (b & 0xFF));
                } else {
                    tok.seqVals.add((long) esc);
                }
                continue;
            }

            // A surrogate pair is one code point and gives its 4 UTF-8 bytes, e.g. U+1F600 becomes
            // 240, 159, 152, 128.
            if (Character.isHighSurrogate(c) && !isAtEnd() && Character.isLowSurrogate(peek())) {
                char low = advance();
                decoded.append(c).append(low);
                int cp = Character.toCodePoint(c, low);
                // Encode UTF-8 bytes
                byte[] utf8 = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8);
                for (byte b : utf8) tok.seqVals.add((long) (b & 0xFF));
            } else if (c > 127) {
                // Encode UTF-8 bytes for non-ASCII characters
                decoded.append(c);
                byte[] utf8 = Character.toString(c).getBytes(StandardCharsets.UTF_8);
                for (byte b : utf8) tok.seqVals.add((long) (b & 0xFF));
            } else {
                decoded.append(c);
                tok.seqVals.add((long) c);
            }
        }
        // Reaching the end before a closing quote discards the partial token and returns an error.
        if (isAtEnd()) return errorToken("Nicht geschlossener String am Dateiende", startLine, startCol);
        advance();
        tok.strVal = decoded.toString();
        return tok;
    }

    /**
     * Reads the body of b"...": whitespace separates groups of binary digits, and each group
     * becomes one element. Underscores are ignored and any other char is dropped without an error,
     * so b"101 1_1" gives [5, 3].
     */
    private Token lexBinaryString(int startPos, int startLine, int startCol) {
        Token tok = makeToken(TokenType.StringLiteral, startPos, startLine, startCol);
        tok.seqVals = new ArrayList<>();
        StringBuilder currentNum = new StringBuilder();
        try {
            while (!isAtEnd() && peek() != '"') {
                char c = advance();
                if (Character.isWhitespace(c)) {
                    if (currentNum.length() > 0) {
                        // A group is parsed when whitespace ends it; the check after the loop
                        // handles a group that runs up to the closing quote.
                        tok.seqVals.add(Long.parseLong(currentNum.toString(), 2));
                        currentNum.setLength(0);
                    }
                } else if (c == '0' || c == '1') {
                    currentNum.append(c);
                } else if (c == '_') {
                    continue;
                }
            }
            if (currentNum.length() > 0) {
                tok.seqVals.add(Long.parseLong(currentNum.toString(), 2));
            }
        } catch (NumberFormatException e) {
            // Der Rest des Strings wird übersprungen, damit danach normal weitergelesen wird
            while (!isAtEnd() && peek() != '"') advance();
            // parseLong fails for a group whose value does not fit in 63 bits, such as 64 digits
            // starting with 1. The closing quote, if present, is consumed as well, so lexing
            // resumes just after the literal.
            if (!isAtEnd()) advance();
            return errorToken("Binärzahl zu groß im Binär-String", startLine, startCol);
        }
        if (isAtEnd()) return errorToken("Nicht geschlossener Binär-String am Dateiende", startLine, startCol);
        advance(); // consume closing "
        return tok;
    }

    /**
     * Reads the body of x"...", u"..." or U"...": whitespace separates words of hex digits, and
     * each word is cut from the left into chunks of chunkSize digits, one element per chunk, with
     * the last chunk possibly shorter. With chunkSize 2, x"414243 5" gives [65, 66, 67, 5] and
     * x"123" gives [18, 3].
     */
    private Token lexHexSeqString(int startPos, int startLine, int startCol, int chunkSize) {
        Token tok = makeToken(TokenType.StringLiteral, startPos, startLine, startCol);
        tok.seqVals = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        // The lambda captures word and tok, so it must run at every word boundary and once after
        // the loop. A chunk has at most 8 hex digits, so parseUnsignedLong cannot overflow.
        Runnable flushWord = () -> {
            if (word.length() == 0) return;
            for (int i = 0; i < word.length(); i += chunkSize) {
                int remaining = word.length() - i;
                int take = Math.min(chunkSize, remaining);
                String chunk = word.substring(i, i + take);
                tok.seqVals.add(Long.parseUnsignedLong(chunk, 16));
            }
            word.setLength(0);
        };

        while (!isAtEnd() && peek() != '"') {
            char c = advance();
            if (Character.isWhitespace(c)) {
                flushWord.run();
            } else if (c == '_') {
                // Underscores are skipped inside a word, so they never split it into separate
                // elements; other chars that are neither hex digits nor whitespace are dropped
                // silently.
                continue;
            } else if (isHexDigit(c)) {
                word.append(c);
            }
        }
        // Flushes the last word before the unclosed check, so the elements are complete when the
        // closing quote is found.
        flushWord.run();
        if (isAtEnd()) return errorToken("Nicht geschlossener Hex-String am Dateiende", startLine, startCol);
        advance(); // consume closing "
        return tok;
    }

    /**
     * Shapes the text of both raw string forms. One newline right after the opening delimiter is
     * dropped. If the first remaining line starts with underscores, their count is the margin: a
     * line made only of underscores is a marker and is removed, otherwise the underscores are cut
     * from that line, and every later line loses up to margin leading spaces. When the string
     * began with a newline, one trailing newline is also removed, unless the first line holds text
     * after its underscores.
     */
    private static String processMultilineRawString(String s) {
        boolean startsWithNl = false;
        if (s.startsWith("\r\n")) {
            s = s.substring(2);
            startsWithNl = true;
        } else if (s.startsWith("\n")) {
            s = s.substring(1);
            startsWithNl = true;
        }

        // Only the first line is examined for the margin; a trailing CR is cut so that a CRLF
        // source gives the same margin as an LF one.
        int eol = s.indexOf('\n');
        String line1 = (eol != -1) ? s.substring(0, eol) : s;
        if (line1.endsWith("\r")) {
            line1 = line1.substring(0, line1.length() - 1);
        }

        int margin = 0;
        while (margin < line1.length() && line1.charAt(margin) == '_') {
            margin++;
        }

        boolean stripTrailing = startsWithNl;
        boolean onlyUnderscores = false;
        if (margin > 0) {
            onlyUnderscores = (margin == line1.length());
            if (!onlyUnderscores) {
                stripTrailing = false;
            }
        }

        if (stripTrailing) {
            if (s.endsWith("\r\n")) {
                s = s.substring(0, s.length() - 2);
            } else if (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }
        }

        // For """\n____\n    a\n     b\n""" the margin is 4, the marker line and the trailing
        // newline are removed, and the result is "a\n b".
        if (margin > 0) {
            StringBuilder sb = new StringBuilder();
            // Splitting on \r?\n turns CRLF into LF in the result. split also drops trailing empty
            // strings, so a final newline is lost here and restored below.
            String[] lines = s.split("\r?\n");
            int firstKept = onlyUnderscores ? 1 : 0;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i];
                if (i == 0) {
                    if (onlyUnderscores) continue;
                    line = line.substring(margin);
                } else {
                    int spaces = 0;
                    // Only spaces count toward the margin, and at most margin of them are cut; a
                    // tab or text stops the cut, so a less-indented line keeps all its text.
                    while (spaces < margin && spaces < line.length() && line.charAt(spaces) == ' ') {
                        spaces++;
                    }
                    line = line.substring(spaces);
                }
                // A newline goes before every kept line except the first; when a marker line is
                // present, the first kept line has index 1.
                if (i > firstKept) sb.append('\n');
                sb.append(line);
            }
            // Restores the final newline that split removed, unless that trailing newline was
            // meant to be stripped.
            if (!stripTrailing && s.endsWith("\n")) {
                sb.append('\n');
            }
            s = sb.toString();
        }
        return s;
    }

    /**
     * Collects everything up to the closing delimiter verbatim, with no escapes and with newlines
     * allowed, then shapes it through processMultilineRawString. The form is read from the char at
     * startPos. A '"' there means three quotes opened the string and three quotes close it.
     * Otherwise a backtick opened it and the first backtick closes it, so a backtick string cannot
     * contain one.
     */
    private Token lexRawString(int startPos, int startLine, int startCol) {
        boolean triple = src.charAt(startPos) == '"';
        StringBuilder decoded = new StringBuilder();

        while (!isAtEnd()) {
            if (triple) {
                // The pos + 2 bound keeps the third charAt inside the string; two quotes at the
                // very end of input are treated as content, and the loop then reaches the end.
                if (peek() == '"' && peekNext() == '"' && pos + 2 < src.length() && src.charAt(pos + 2) == '"') {
                    advance();
                    advance();
                    advance();
                    // The token is made after the closer is consumed, so its text spans the whole
                    // literal including both delimiters.
                    Token tok = makeToken(TokenType.StringLiteral, startPos, startLine, startCol);
                    tok.strVal = processMultilineRawString(decoded.toString());

                    // Populate UTF-8 bytes in seqVals
                    tok.seqVals = new ArrayList<>();
                    // Here seqVals is always the UTF-8 bytes of strVal, each between 0 and 255.
                    for (byte b : tok.strVal.getBytes(StandardCharsets.UTF_8)) {
                        tok.seqVals.add((long) (b & 0xFF));
                    }
                    return tok;
                }
            } else {
                if (peek() == '`') {
                    advance();
                    Token tok = makeToken(TokenType.StringLiteral, startPos, startLine, startCol);
                    tok.strVal = processMultilineRawString(decoded.toString());

                    // Populate UTF-8 bytes in seqVals
                    tok.seqVals = new ArrayList<>();
                    for (byte b : tok.strVal.getBytes(StandardCharsets.UTF_8)) {
                        tok.seqVals.add((long) (b & 0xFF));
                    }
                    return tok;
                }
            }
            // Chars are appended one UTF-16 unit at a time, and advance keeps line and col in step
            // across the newlines inside.
            decoded.append(advance());
        }
        // Running out of input before the closer yields an error that points at the opening
        // delimiter.
        return errorToken("Nicht geschlossener Raw-String am Dateiende", startLine, startCol);
    }
}
