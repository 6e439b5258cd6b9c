/*
 * Holds one lexer token: its type, lexeme and source position, plus literal payloads, with
 * defaults of zero, empty string and null.
 */
package eu;

import java.util.ArrayList;
import java.util.List;

// ── Token ─────────────────────────────────────────────────────────────────────

public final class Token {
    public TokenType type;
    public String    lexeme;
    public int       line, col;
    // numeric/string payload
    public long      intVal;
    public double    floatVal;
    public String    strVal;
    public List<Long> seqVals;  // for sequence literals

    public Token() {
        type = TokenType.Eof; lexeme = ""; line = 1; col = 1;
        intVal = 0; floatVal = 0.0; strVal = ""; seqVals = null;
    }

    public Token(TokenType type, String lexeme, int line, int col) {
        this.type = type; this.lexeme = lexeme; this.line = line; this.col = col;
        intVal = 0; floatVal = 0.0; strVal = ""; seqVals = null;
    }

    public Token copy() {
        Token t = new Token(type, lexeme, line, col);
        t.intVal = intVal; t.floatVal = floatVal; t.strVal = strVal;
        // The seqVals list is duplicated so the copy's list can be edited separately, while the
        // immutable strings are shared.
        if (seqVals != null) t.seqVals = new ArrayList<>(seqVals);
        return t;
    }
}
