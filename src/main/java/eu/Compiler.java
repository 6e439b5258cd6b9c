/*
 * Compiles source text in one pass into register-based bytecode stored in a Bytecode.Program,
 * whose routine 0 is the main program. The constructor fixes the file path, the predefined ifdef
 * symbols and the include directories, then reads the first token. compile() clears the program,
 * prescans the main file and its includes to register stub routines and global names, then parses
 * top-level items until end of input. Parsing and emission share one token cursor, a per-routine
 * register stack and a stack of open jump contexts, each patched when its construct closes.
 * Afterwards unresolved forward routines are reported, gotos are patched and Halt is appended.
 */
package eu;

import eu.Bytecode.BuiltinId;
import eu.Bytecode.Instr;
import eu.Bytecode.Op;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Compiler: übersetzt Quelltext direkt in Bytecode, mit vorgeschaltetem Prescan für Vorwärtsdeklarationen.
 */
public final class Compiler {

    // ---- Lokale Datenstrukturen und Kontexte während der Kompilierung ----

    /** Metadaten einer lokalen Variablen auf dem VM-Stack der aktuellen Routine. */
    private static final class LocalVar {
        String name;
        int reg;
        /**
         * Number of consecutive registers starting at reg that belong to this variable. endScope
         * sets nextReg to reg + reservedRegs of the last surviving local, so a for loop raises
         * this to 3 to keep its limit and step registers alive.
         */
        int reservedRegs;
        VarType type;
        /**
         * Index in prog.routines of a user-defined type routine that assignments are checked
         * against, or 0 for none. 0 can mean "none" because index 0 is always the main program.
         */
        int customTypeRoutine;
        /**
         * Set for constant and enum locals; parseIdentStatement refuses any assignment to them.
         */
        boolean isConstant;
        /**
         * Value of scopeDepth at declaration. endScope removes every trailing local whose depth is
         * greater than the depth it returns to.
         */
        int depth;

        LocalVar(String name, int reg, int reservedRegs, VarType type, int customTypeRoutine, boolean isConstant, int depth) {
            this.name = name;
            this.reg = reg;
            this.reservedRegs = reservedRegs;
            this.type = type;
            this.customTypeRoutine = customTypeRoutine;
            this.isConstant = isConstant;
            this.depth = depth;
        }
    }

    /** Metadaten zum Verfolgen von verschachtelten Schleifen, Switch-Statements und Goto-Sprungzielen. */
    private static final class LoopContext {
        /**
         * Name given with label "...", or empty. A quoted name after exit, continue, retry or
         * break searches the stack from the innermost context for an equal label.
         */
        String label;
        boolean isForLoop;
        /**
         * True for if and switch contexts. break only considers these, while exit, continue and
         * retry only consider the others, unless the stack holds no context of the wanted kind.
         */
        boolean isSwitchOrIf;
        int scopeDepth;
        int continueTarget; // Absolute Instruction Index
        int retryTarget;
        /**
         * Instruction indices of placeholder jumps emitted inside the construct. Once its closing
         * keyword is read, the construct's parser patches exit jumps to just past its end,
         * continue jumps to its re-test point and retry jumps to its body start.
         */
        final List<Integer> exitJumps = new ArrayList<>();
        final List<Integer> continueJumps = new ArrayList<>();
        final List<Integer> retryJumps = new ArrayList<>();
        final List<Integer> entryJumps = new ArrayList<>();

        LoopContext(String label, boolean isForLoop, boolean isSwitchOrIf, int scopeDepth, int continueTarget, int retryTarget) {
            this.label = label;
            this.isForLoop = isForLoop;
            this.isSwitchOrIf = isSwitchOrIf;
            this.scopeDepth = scopeDepth;
            this.continueTarget = continueTarget;
            this.retryTarget = retryTarget;
        }
    }

    /** Datensatz zur Speicherung des Dateikontexts bei Include-Links. */
    private static final class IncludeFrame {
        /**
         * Cursor state of the including file. parseIncludeDirective pushes it and advance() pops
         * it when the included file reaches end of input. curr is the token that followed the
         * include directive, so parsing resumes there without reading it again.
         */
        String filePath;
        String currentNs;
        Lexer lexer;
        Token curr;
        Token prev;

        IncludeFrame(String filePath, String currentNs, Lexer lexer, Token curr, Token prev) {
            this.filePath = filePath;
            this.currentNs = currentNs;
            this.lexer = lexer;
            this.curr = curr;
            this.prev = prev;
        }
    }

    /** Speichert ein vorwärts referenziertes Goto-Ziel zum späteren Patchen. */
    private static final class PendingGoto {
        final String label;
        /**
         * Index of the Jmp placeholder. Its offset is patched to the label's instruction index
         * when the routine ends, or when compilation ends for the main program.
         */
        final int jmpOffset;
        PendingGoto(String label, int jmpOffset) { this.label = label; this.jmpOffset = jmpOffset; }
    }

    /** Zwischenspeichert den Token-Stream eines Default-Parameters für den Body-Preamble. */
    private static final class SavedDefaultExpr {
        /**
         * Register of the parameter that the default expression fills when the caller passed
         * nothing for it.
         */
        final int paramReg;
        final Lexer lexer; // Independent deep-copy of lexer state
        /**
         * Token at the start of the default expression. It is restored together with the lexer
         * copy so the preamble parses from exactly that point.
         */
        final Token curr;

        SavedDefaultExpr(int paramReg, Lexer lexer, Token curr) {
            this.paramReg = paramReg;
            // Copying here freezes the lexer position, because parseRoutineDeclaration keeps
            // advancing the shared lexer past the default expression and the rest of the header.
            this.lexer = lexer.copy();
            this.curr = curr;
        }
    }

    /** Ein Schritt einer verschachtelten Index-/Slice-Zuweisung (z. B. s[i][j]). */
    private static final class AccessStep {
        /**
         * When set, the step is a slice. Its end index lies in the register right after idxReg,
         * because parseIdentStatement allocates the end index directly after the start index.
         */
        final boolean isSlice;
        /**
         * Register holding the sequence at this nesting level. For the outermost step it is the
         * variable's own register, or the temporary that holds the global.
         */
        final int seqReg;
        final int idxReg;

        AccessStep(boolean isSlice, int seqReg, int idxReg) {
            this.isSlice = isSlice;
            this.seqReg = seqReg;
            this.idxReg = idxReg;
        }
    }

    // ---- Felder der Kompilerklasse ----

    private Lexer lexer;
    /**
     * Full source of the main file, kept so compile() can prescan it even though the constructor
     * has already read its first token.
     */
    private final String initialSource;
    private Token curr;
    private Token prev;
    /**
     * Path of the file whose tokens are being parsed. It changes while inside includes, and it is
     * the key for file-local lookups of routines and globals and for relative include paths.
     */
    private String currentFile;
    private String currentNs = "";
    /**
     * Only the first error is kept: errorAt returns at once while this is set, and the parse loops
     * test it. The loops need that test because consume() does not advance on a mismatch.
     */
    private boolean hadError = false;
    private String errorMsg = "";

    private List<IncludeFrame> includeStack = new ArrayList<>();
    /**
     * Resolved paths whose tokens have been parsed. It blocks a second inclusion of the same file
     * and tells compile() which files must define all of their routines.
     */
    private final Set<String> includedFiles = new HashSet<>();
    private final List<String> includeDirs = new ArrayList<>();
    /**
     * Symbols tested by ifdef and elsifdef, filled by the constructor, by defineSymbol and by with
     * define.
     */
    private final Set<String> definedSymbols = new HashSet<>();
    /**
     * Maps a namespace name to a resolved file path, filled from include ... as name and from
     * namespace name declarations. Qualified lookups name:x use it to match by file.
     */
    private final Map<String, String> nsAliases = new HashMap<>();
    /**
     * For each file, the resolved files it includes directly. Unqualified lookups prefer exported
     * symbols from these files over exported symbols from anywhere else.
     */
    private final Map<String, Set<String>> fileDirectIncludes = new HashMap<>();
    private final Set<String> unaliasedIncludedFiles = new HashSet<>();

    /**
     * Output program. It stays null until compile() sets it, so every emit and every lookup needs
     * compile() to have started.
     */
    private Bytecode.Program prog = null;
    /**
     * Routine that receives emitted code. 0 is the main program; parseRoutineDeclaration swaps it
     * while it parses a body.
     */
    private int currentRoutineIdx = 0;
    /**
     * While true, and and or compile to short-circuit jumps. parseCondition sets it and parseExpr
     * clears it for nested expressions.
     */
    private boolean inCondition = false;
    /**
     * Set by declaration modifiers and read by declareGlobal and parseRoutineDeclaration.
     * parseTopLevel resets it before each top-level item, while parseStatement only adds to it.
     */
    private boolean currentDeclExported = false;
    private boolean currentDeclOverride = false;

    private List<LocalVar> locals = new ArrayList<>();
    private int scopeDepth = 0;
    /**
     * nextReg is the first free register of the current routine and maxReg the highest count
     * reached. Registers are handed out and released in stack order, so releasing to a register
     * also releases everything above it.
     */
    private int nextReg = 0;
    private int maxReg = 0;

    /**
     * Open jump contexts of the current routine, innermost last. if and switch contexts share this
     * stack with loops, so depth counts in exit and break see all of them.
     */
    private List<LoopContext> loops = new ArrayList<>();

    // Dynamischer Stack für innerste Sequenz-Register (für '$'-Auflösung)
    private final List<Integer> dollarSeqStack = new ArrayList<>();

    /**
     * Maps a label name to an instruction index in the current routine. The map is replaced for
     * each routine body, so labels and gotos never cross routines.
     */
    private Map<String, Integer> labelTargets = new HashMap<>();
    private List<PendingGoto> pendingGotos = new ArrayList<>();

    // Zum Tracken, welche Dateien bereits vorgescant wurden (verhindert Loops)
    private final Set<String> scannedIncludeFiles = new HashSet<>();

    /**
     * Prepares the compiler for one source text. prog stays unset until compile(), so only the
     * path, the symbols and the search directories are set here before the first token is read.
     */
    public Compiler(String source, String filePath) {
        lexer = new Lexer(source);
        initialSource = source;

        // Dateipfad (ggf. file:-URI) normalisieren
        if (filePath != null && filePath.startsWith("file:")) {
            try {
                currentFile = Path.of(URI.create(filePath)).toAbsolutePath().toString();
            } catch (Exception e) {
                String s = filePath;
                if (s.startsWith("file:///")) s = s.substring(7);
                else if (s.startsWith("file://")) s = s.substring(6);
                else if (s.startsWith("file:")) s = s.substring(5);
                try {
                    currentFile = Paths.get(s).toAbsolutePath().toString();
                } catch (Exception ex) {
                    currentFile = s;
                }
            }
        } else {
            // A null path becomes <main>, which resolveIncludePath treats as a file with no
            // directory of its own.
            currentFile = filePath != null ? filePath : "<main>";
        }

        // OS- und System-Standards definieren
        definedSymbols.add("EU4");
        definedSymbols.add("EU4_1");
        definedSymbols.add("EU4_1_0");
        // The lower-cased operating system name picks one family of symbols. A name containing
        // "win" adds WINDOWS and WIN32. Any other name adds UNIX, plus LINUX, OSX or FREEBSD when
        // the name matches one of them.
        String osName = System.getProperty("os.name", "").toLowerCase();
        boolean isWin = osName.contains("win");

        if (isWin) {
            definedSymbols.add("WINDOWS");
            definedSymbols.add("WIN32");
        } else {
            definedSymbols.add("UNIX");
            if (osName.contains("linux")) {
                definedSymbols.add("LINUX");
            } else if (osName.contains("mac") || osName.contains("darwin")) {
                definedSymbols.add("OSX");
            } else if (osName.contains("bsd")) {
                definedSymbols.add("FREEBSD");
            }
        }

        // Architektur und Laufzeitumgebung für Java/Euphorix
        definedSymbols.add("BITS64");
        // These symbols are added whatever the host actually is.
        definedSymbols.add("LONG64");
        definedSymbols.add("X86_64"); // Standard fallback / Dummy arch
        definedSymbols.add("EUI");
        definedSymbols.add("EUPHORIX");
        definedSymbols.add("JAVA");

        // Standard-Include-Pfade
        includeDirs.add(".");
        // Search order matters: resolveIncludePath tries these directories in insertion order and
        // the first existing match wins. So ".", the working directory, comes first, and
        // directories passed to addIncludeDir come last.
        includeDirs.add("eu_include"); // Für lokale Tests im Arbeitsverzeichnis

        // Nach eu_include-Verzeichnis im Source- und Projektpfad suchen
        if (!"<main>".equals(currentFile)) {
            try {
                // Adds the source file's directory, then the nearest eu_include directory found by
                // walking up from it. Only the first eu_include found is added.
                Path p = Paths.get(currentFile).getParent();
                if (p != null) {
                    includeDirs.add(p.toString());
                    // Search upward for eu_include directory (up to parent dirs)
                    Path cur = p;
                    while (cur != null) {
                        Path inc = cur.resolve("eu_include");
                        if (Files.exists(inc) && Files.isDirectory(inc)) {
                            includeDirs.add(inc.toRealPath().toString());
                            break;
                        }
                        cur = cur.getParent();
                    }
                }
            } catch (Exception e) {}
        }

        // Check for the library include path relative to the running JAR file
        try {
            // Adds eu_include beside the jar or class directory this class was loaded from, and
            // one level above it. Existence is not checked here; resolveIncludePath checks each
            // candidate.
            CodeSource cs = Compiler.class.getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                Path jarPath = Paths.get(cs.getLocation().toURI()).toAbsolutePath();
                Path parent = jarPath.getParent();
                if (parent != null) {
                    includeDirs.add(parent.resolve("eu_include").toString());
                    // Also add parent of parent just in case
                    if (parent.getParent() != null) {
                        includeDirs.add(parent.getParent().resolve("eu_include").toString());
                    }
                }
            }
        } catch (Exception ignored) {
        }

        // Ersttoken laden
        advance();
    }

    public Compiler(String source) {
        // With <main> as the path, includes are only searched in the search directories and the
        // embedded library.
        this(source, "<main>");
    }

    public void addIncludeDir(String dir) {
        // Appended after the default directories, so it is searched last. Call it before compile()
        // for it to affect includes.
        includeDirs.add(dir);
    }

    public void defineSymbol(String sym) {
        // Must run before compile() to affect both the prescan and ifdef evaluation.
        definedSymbols.add(sym);
    }

    public String errorMessage() {
        // Holds the formatted message of the first error, with file, line and column, or the
        // unresolved-routine message set by compile(), which has no position.
        return errorMsg;
    }

    private Bytecode.RoutineProto currentRoutine() {
        // Needs prog to be set, so it only works once compile() has started.
        return prog.routines.get(currentRoutineIdx);
    }

    // ---- Lexer Steuerung ----

    private void advance() {
        // prev takes the old current token before reading on, so after match() or consume() prev
        // is the token just accepted.
        prev = curr;
        while (true) {
            curr = lexer.nextToken();
            // At the end of an included file, the including file's lexer and saved token come
            // back. If that saved token is itself end of input, the loop pops the next frame, so
            // nested includes that all end together unwind in one call.
            if (curr.type == TokenType.Eof && !includeStack.isEmpty()) {
                IncludeFrame parent = includeStack.remove(includeStack.size() - 1);
                lexer = parent.lexer;
                curr = parent.curr;
                currentFile = parent.filePath;
                currentNs = parent.currentNs;
                if (curr.type == TokenType.Eof) {
                    continue; // Recurse to process the next token of the parent file immediately
                }
            } else if (curr.type == TokenType.Error) {
                // Lexer error tokens are recorded as a syntax error and skipped, so the parser
                // never receives them as ordinary tokens.
                errorAt(curr, curr.lexeme);
                continue;
            }
            break;
        }
    }

    private boolean check(TokenType t) {
        // Null-safe because curr is null only before the constructor's first advance().
        return curr != null && curr.type == t;
    }

    private boolean match(TokenType t) {
        if (!check(t)) return false;
        advance();
        return true;
    }

    private void consume(TokenType t, String msg) {
        if (check(t)) {
            advance();
            return;
        }
        // On a mismatch the error is recorded but the token is not consumed, so callers rely on
        // hadError to leave their loops.
        errorAt(curr, msg);
    }

    public int errorLine = 0;
    public int errorCol = 0;
    public String errorFile = "";
    /** Roher Fehlertext OHNE Prefix (im Gegensatz zu {@link #errorMsg}). */
    public String errorRaw = "";

    private void errorAt(Token tok, String msg) {
        // The first error wins; later calls are ignored so follow-on errors cannot overwrite its
        // position and text.
        if (hadError) return;
        hadError = true;
        int line = tok != null ? tok.line : 0;
        int col = tok != null ? tok.col : 0;
        errorLine = line;
        errorCol = col;
        errorFile = currentFile;
        errorRaw = msg;
        String lex = tok != null ? tok.lexeme : "";
        errorMsg = String.format("[%s:%d:%d] Syntaxfehler bei '%s': %s", currentFile, line, col, lex, msg);
    }

    private void error(String msg) {
        // Blames the token just consumed when there is one, since most callers detect the problem
        // right after matching it.
        errorAt(prev != null ? prev : curr, msg);
    }

    /**
     * Interner Fallback für die Standardbibliothek. Liefert den Quelltext aus
     * dem Java-Classpath unter {@code /eu_include/<relPath>} oder einen leeren
     * String, wenn die Ressource nicht vorhanden ist.
     */
    private static String lookupEmbeddedStdlib(String relPath) {
        // Backslashes become slashes and leading ./ segments are stripped, so .\std\io.e looks up
        // the classpath resource /eu_include/std/io.e.
        String norm = relPath.replace('\\', '/');
        while (norm.startsWith("./"))
            norm = norm.substring(2);
        String resourcePath = "/eu_include/" + norm;
        try (InputStream in = Compiler.class.getResourceAsStream(resourcePath)) {
            if (in != null) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException ignored) {
        }
        // An empty result stands for a missing resource, so an embedded file that really is empty
        // counts as missing for every caller.
        return "";
    }

    /**
     * Returns a canonical path, a name with the <embedded>/ prefix, or an empty string when
     * nothing is found or any exception occurs. toRealPath gives one key for the same file reached
     * through different relative paths, which includedFiles and scannedIncludeFiles depend on.
     */
    private String resolveIncludePath(String rawPath) {
        try {
            Path p = Paths.get(rawPath.replace('\\', '/'));
            // 1. Absoluter Pfad direkt
            if (p.isAbsolute() && Files.exists(p)) {
                return p.toRealPath().toString();
            }
            // 2. Relativ zur aktuellen Datei (sofern .e Dateien im lokalen
            // Dateisystem liegen).
            if (!"<main>".equals(currentFile) && !currentFile.startsWith("<embedded>/")) {
                // This step is skipped for <main> and for embedded files, which have no directory
                // on disk.
                Path curDir = Paths.get(currentFile).getParent();
                if (curDir != null) {
                    Path candidate = curDir.resolve(p);
                    if (Files.exists(candidate)) {
                        return candidate.toRealPath().toString();
                    }
                }
            }
            // 3. In konfigurierten include-Verzeichnissen suchen
            for (String dir : includeDirs) {
                Path candidate = Paths.get(dir).resolve(p);
                if (Files.exists(candidate)) {
                    return candidate.toRealPath().toString();
                }
            }

            // 4. Eingebettete Standardbibliothek als Fallback.
            if (currentFile.startsWith("<embedded>/")) {
                // For an embedded includer, the path is first tried relative to its embedded
                // directory. Including types.e from <embedded>/std/io.e tries std/types.e.
                String curRel = currentFile.substring("<embedded>/".length());
                Path curRelPath = Paths.get(curRel);
                Path curDirRel = curRelPath.getParent();
                Path relCandPath = curDirRel != null ? curDirRel.resolve(p) : p;
                String relCand = relCandPath.normalize().toString().replace('\\', '/');
                String emb = lookupEmbeddedStdlib(relCand);
                if (!emb.isEmpty())
                    return "<embedded>/" + relCand;
            }
            // Last resort: the path as written, looked up inside the embedded library.
            String normRel = p.normalize().toString().replace('\\', '/');
            String emb = lookupEmbeddedStdlib(normRel);
            if (!emb.isEmpty())
                return "<embedded>/" + normRel;

            return "";
        } catch (Exception e) {
            return "";
        }
    }

    // ---- Hilfsmethoden zur Token-Klassifizierung ----

    private static boolean isBinOp(TokenType t) {
        // Only the prescanner's skipExpr uses this, to decide whether an initializer expression
        // continues after an operand.
        switch (t) {
            case Plus:
            case Minus:
            case Star:
            case Slash:
            case Ampersand:
            case Equal:
            case NotEqual:
            case Less:
            case LessEq:
            case Greater:
            case GreaterEq:
            case KwAnd:
            case KwOr:
            case KwXor:
                return true;
            default:
                return false;
        }
    }

    /**
     * Liest den Inhalt einer Include-Datei. Für eingebettete Pfade (Prefix
     * {@code <embedded>/}) wird die Standardbibliothek aus dem
     * Java-Classpath geliefert. Sonst wird erst UTF-8, dann ISO-8859-1
     * als Fallback verwendet, damit nicht-UTF-8-kodierter Quellcode lesbar bleibt.
     */
    private String readFileContent(String path) {
        // Any read failure yields an empty string, which the prescanner treats as nothing to scan.
        if (path.startsWith("<embedded>/")) {
            return lookupEmbeddedStdlib(path.substring("<embedded>/".length()));
        }
        try {
            return Files.readString(Paths.get(path), StandardCharsets.UTF_8);
        } catch (MalformedInputException mie) {
            // MalformedInputException is an IOException, so its catch must come first. On bad
            // UTF-8 the file is read again as ISO-8859-1, which accepts every byte value.
            try {
                return Files.readString(Paths.get(path), StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                return "";
            }
        } catch (IOException e) {
            return "";
        }
    }

    /** Minimaler leichtgewichtiger Scanner, um Pre-declarations vor dem Parsen zu bauen. */
    private void prescanFileRoutines(String src, String filePath, String defaultNs) {
        // Walks the tokens without emitting code. For every routine, type and global name it
        // finds, it registers a stub with its file and namespace, so calls and references resolve
        // before the definition is parsed. Bodies are skipped up to their matching end keyword,
        // ifdef branches are evaluated against definedSymbols, and includes are resolved and
        // scanned recursively, once per file.
        Lexer scan = new Lexer(src);
        // A one-element array holds the current token so both the lambda and the local class can
        // advance it.
        Token[] tokBox = { scan.nextToken() };
        String ns = defaultNs;
        // These flags apply to the next declaration only; any token that is not a declaration
        // clears them.
        boolean nextExported = false;
        boolean nextOverride = false;

        Runnable adv = () -> { tokBox[0] = scan.nextToken(); };

        // Minimaler Ifdef-Bedingungsparser für den Scanner
        class ScanHelper {
            /**
             * Operators combine strictly left to right with no precedence, so A or B and C means
             * (A or B) and C. A trailing then is consumed if present.
             */
            boolean evalScanIfdef() {
                boolean res = parseAtom();
                while (tokBox[0].type == TokenType.KwAnd || tokBox[0].type == TokenType.KwOr || tokBox[0].type == TokenType.KwXor) {
                    TokenType op = tokBox[0].type;
                    adv.run();
                    boolean rhs = parseAtom();
                    if (op == TokenType.KwAnd) res = res && rhs;
                    else if (op == TokenType.KwOr) res = res || rhs;
                    else res = (res != rhs);
                }
                if (tokBox[0].type == TokenType.KwThen) adv.run();
                return res;
            }
            boolean parseAtom() {
                // An unknown token is consumed and counts as false, so the scan always moves
                // forward.
                boolean inv = false;
                if (tokBox[0].type == TokenType.KwNot) { inv = true; adv.run(); }
                if (tokBox[0].type == TokenType.LParen) {
                    adv.run();
                    boolean inner = evalScanIfdef();
                    if (tokBox[0].type == TokenType.RParen) adv.run();
                    return inv ? !inner : inner;
                }
                if (tokBox[0].type == TokenType.Identifier || tokBox[0].type == TokenType.IntLiteral) {
                    String sym = tokBox[0].lexeme;
                    adv.run();
                    boolean def = definedSymbols.contains(sym);
                    return inv ? !def : def;
                }
                adv.run();
                return false;
            }
            boolean skipScanIfdef() {
                // Skips an inactive branch. It returns false, leaving the token in place, when it
                // reaches an elsifdef or elsedef of the same level. It returns true after
                // consuming the matching end ifdef, or at end of input. Nested ifdefs raise the
                // depth so their own end ifdef does not count.
                int depth = 0;
                while (tokBox[0].type != TokenType.Eof) {
                    if (tokBox[0].type == TokenType.KwIfdef) { depth++; adv.run(); }
                    else if (depth == 0 && (tokBox[0].type == TokenType.KwElsifdef || tokBox[0].type == TokenType.KwElsedef)) {
                        return false;
                    }
                    else if (tokBox[0].type == TokenType.KwEnd) {
                        adv.run();
                        if (tokBox[0].type == TokenType.KwIfdef) {
                            adv.run();
                            if (depth == 0) return true; else depth--;
                        }
                    } else {
                        adv.run();
                    }
                }
                return true;
            }

            void skipBalanced() {
                // Expects the current token to be an opening bracket and skips through its match.
                // All three bracket kinds share one counter.
                int depth = 1; adv.run();
                while (tokBox[0].type != TokenType.Eof && depth > 0) {
                    TokenType tt = tokBox[0].type;
                    if (tt == TokenType.LParen || tt == TokenType.LBrace || tt == TokenType.LBracket) depth++;
                    else if (tt == TokenType.RParen || tt == TokenType.RBrace || tt == TokenType.RBracket) depth--;
                    adv.run();
                }
            }

            void skipExpr() {
                // Skips one initializer expression: optional prefix signs or not, then an operand
                // (a bracketed group, a name or ns:name, a literal, $ or ?), then any call or
                // index groups. It repeats after each binary operator. For = -x[1] + f(2), y it
                // stops at the comma.
                while (true) {
                    if (tokBox[0].type == TokenType.Plus || tokBox[0].type == TokenType.Minus || tokBox[0].type == TokenType.KwNot) {
                        adv.run();
                        continue;
                    }
                    TokenType tt = tokBox[0].type;
                    if (tt == TokenType.LParen || tt == TokenType.LBrace) {
                        skipBalanced();
                    } else if (tt == TokenType.Identifier || tt == TokenType.KwObject || tt == TokenType.KwAtom || tt == TokenType.KwInteger || tt == TokenType.KwSequence) {
                        adv.run(); // identifier
                        if (tokBox[0].type == TokenType.Colon) {
                            adv.run(); // colon
                            if (tokBox[0].type == TokenType.Identifier) {
                                adv.run(); // property/method name
                            }
                        }
                    } else if (tt == TokenType.IntLiteral || tt == TokenType.FloatLiteral || tt == TokenType.StringLiteral) {
                        adv.run();
                    } else if (tt == TokenType.Dollar) {
                        adv.run();
                    } else if (tt == TokenType.Question) {
                        adv.run();
                    } else {
                        break;
                    }

                    while (true) {
                        if (tokBox[0].type == TokenType.LParen || tokBox[0].type == TokenType.LBracket) {
                            skipBalanced();
                        } else {
                            break;
                        }
                    }
                    if (isBinOp(tokBox[0].type)) {
                        adv.run();
                    } else {
                        break;
                    }
                }
            }

            void addGlobalStub(String gname, String gns, boolean exported) {
                // One entry per name and file: a repeated name can only gain the export flag. New
                // entries are untyped objects with no initial value until declareGlobal fills in
                // the real declaration.
                for (Bytecode.GlobalVarInfo g : prog.globals) {
                    if (g.name.equals(gname) && g.file.equals(filePath)) {
                        if (exported) g.isExported = true;
                        return;
                    }
                }
                Bytecode.GlobalVarInfo info = new Bytecode.GlobalVarInfo();
                info.name = gname;
                info.ns = gns;
                info.file = filePath;
                info.type = VarType.Object;
                info.customTypeRoutine = 0;
                info.isConstant = false;
                info.isExported = exported;
                info.initialValue = Value.NONE;
                prog.globals.add(info);
            }
        }

        ScanHelper helper = new ScanHelper();
        // One entry per open ifdef whose active branch is being scanned, telling whether one of
        // its branches was already taken.
        List<Boolean> ifdefTakenStack = new ArrayList<>();
        // Each pass of the loop consumes one whole construct or a single token, then continues.
        while (tokBox[0].type != TokenType.Eof) {
            Token tok = tokBox[0];

            // Namespace parsen
            if (tok.type == TokenType.KwNamespace) {
                // Stubs found later in this file get the declared namespace.
                adv.run();
                if (tokBox[0].type == TokenType.Identifier) {
                    ns = tokBox[0].lexeme;
                    adv.run();
                }
                continue;
            }

            // Include Token parsen
            if (tok.type == TokenType.KwInclude) {
                adv.run();
                // The name is either a string literal or the joined lexemes of identifiers,
                // slashes and dots, such as std/io.e written without quotes.
                StringBuilder incName = new StringBuilder();
                if (tokBox[0].type == TokenType.StringLiteral) {
                    incName.append(tokBox[0].strVal);
                    adv.run();
                } else {
                    while (tokBox[0].type == TokenType.Identifier || tokBox[0].type == TokenType.Slash || tokBox[0].type == TokenType.Dot) {
                        incName.append(tokBox[0].lexeme);
                        adv.run();
                    }
                }
                String incAlias = "";
                if (tokBox[0].type == TokenType.KwAs) {
                    adv.run();
                    if (tokBox[0].type == TokenType.Identifier) {
                        incAlias = tokBox[0].lexeme;
                        adv.run();
                    }
                }

                // Relative Pfade gelten ab der gescannten Datei, nicht ab der gerade kompilierten
                String compiledFile = currentFile;
                // The path is resolved relative to the scanned file: currentFile is swapped for
                // the call and restored right after.
                currentFile = filePath;
                String resolved = resolveIncludePath(incName.toString());
                currentFile = compiledFile;
                if (!resolved.isEmpty()) {
                    // The alias and direct-include maps are filled here as well, so qualified and
                    // file-scoped lookups work for code parsed before its include directive is
                    // reached.
                    if (incAlias.isEmpty()) {
                        unaliasedIncludedFiles.add(resolved);
                    } else {
                        nsAliases.put(incAlias, resolved);
                    }
                    fileDirectIncludes.computeIfAbsent(filePath, k -> new HashSet<>()).add(resolved);

                    // add() returns false for a file already scanned, which stops include cycles.
                    // The alias becomes the default namespace of the included file's stubs.
                    if (scannedIncludeFiles.add(resolved)) {
                        String content = readFileContent(resolved);
                        if (!content.isEmpty()) {
                            prescanFileRoutines(content, resolved, incAlias);
                        }
                    }
                }
                continue;
            }

            // with / without Direktiven skippen / define auswerten
            if (tok.type == TokenType.KwWith) {
                int line = tok.line;
                adv.run();
                // Only a define on the same line takes effect. Its symbol is added at once so
                // later ifdefs in this scan see it, and the rest of the line is skipped.
                if (tokBox[0].line == line && "define".equals(tokBox[0].lexeme)) {
                    adv.run(); // skip define
                    if (tokBox[0].line == line && tokBox[0].type == TokenType.Identifier) {
                        definedSymbols.add(tokBox[0].lexeme);
                    }
                }
                // A directive has no terminator, so its end is the end of its line.
                while (tokBox[0].type != TokenType.Eof && tokBox[0].line == line) {
                    adv.run();
                }
                continue;
            }
            if (tok.type == TokenType.KwWithout) {
                int line = tok.line;
                while (tokBox[0].type != TokenType.Eof && tokBox[0].line == line) {
                    adv.run();
                }
                continue;
            }

            // ifdef Blöcke auswerten in Scanner
            if (tok.type == TokenType.KwIfdef) {
                adv.run();
                // A true condition keeps scanning inside the branch, and a false one is skipped. A
                // "not taken" entry is pushed only when the skip stopped at a later branch, since
                // a skip that consumed end ifdef has already closed the block.
                boolean cond = helper.evalScanIfdef();
                if (cond) {
                    ifdefTakenStack.add(true);
                } else {
                    if (!helper.skipScanIfdef()) {
                        ifdefTakenStack.add(false);
                    }
                }
                continue;
            }
            if (tok.type == TokenType.KwElsifdef) {
                adv.run();
                // Once a branch was taken, every later branch is skipped. The stack entry is
                // dropped when that skip consumes end ifdef.
                boolean taken = !ifdefTakenStack.isEmpty() && ifdefTakenStack.get(ifdefTakenStack.size() - 1);
                boolean cond = helper.evalScanIfdef();
                if (!taken && cond) {
                    if (!ifdefTakenStack.isEmpty()) ifdefTakenStack.set(ifdefTakenStack.size() - 1, true);
                } else {
                    if (helper.skipScanIfdef()) {
                        if (!ifdefTakenStack.isEmpty()) ifdefTakenStack.remove(ifdefTakenStack.size() - 1);
                    }
                }
                continue;
            }
            if (tok.type == TokenType.KwElsedef) {
                adv.run();
                boolean taken = !ifdefTakenStack.isEmpty() && ifdefTakenStack.get(ifdefTakenStack.size() - 1);
                if (taken) {
                    if (helper.skipScanIfdef()) {
                        if (!ifdefTakenStack.isEmpty()) ifdefTakenStack.remove(ifdefTakenStack.size() - 1);
                    }
                }
                continue;
            }
            if (tok.type == TokenType.KwEnd) {
                // Every end also consumes the keyword after it, but only end ifdef pops the stack.
                adv.run();
                if (tokBox[0].type == TokenType.KwIfdef) {
                    if (!ifdefTakenStack.isEmpty()) ifdefTakenStack.remove(ifdefTakenStack.size() - 1);
                }
                adv.run();
                nextExported = false;
                nextOverride = false;
                continue;
            }

            if (tok.type == TokenType.KwGlobal || tok.type == TokenType.KwPublic || tok.type == TokenType.KwExport) {
                // Export modifiers mark the next declaration, and override also marks it exported.
                nextExported = true;
                adv.run();
                continue;
            }
            if (tok.type == TokenType.KwOverride) {
                nextExported = true;
                nextOverride = true;
                adv.run();
                continue;
            }
            if (tok.type == TokenType.KwDeprecate) {
                adv.run();
                continue;
            }

            if (tok.type == TokenType.KwConstant) {
                // Each name in the list becomes a global stub; $ closes the list.
                adv.run();
                while (tokBox[0].type != TokenType.Eof) {
                    if (tokBox[0].type == TokenType.Dollar) {
                        adv.run();
                        break;
                    }
                    if (tokBox[0].type != TokenType.Identifier) break;
                    helper.addGlobalStub(tokBox[0].lexeme, ns, nextExported);
                    adv.run(); // name
                    if (tokBox[0].type == TokenType.Equal) {
                        adv.run();
                        helper.skipExpr();
                    }
                    if (tokBox[0].type == TokenType.Comma) {
                        adv.run();
                    } else {
                        break;
                    }
                }
                nextExported = false;
                nextOverride = false;
                continue;
            }

            // enum [by ...] [type Name [by ...]] Bezeichnerliste
            if (tok.type == TokenType.KwEnum) {
                // Handles enum [by [op] n] [type Name [by [op] n]] list. A type form gets a
                // one-argument function stub unless one with that name already exists for this
                // file.
                adv.run();
                boolean isEnumType = false;

                if (tokBox[0].type == TokenType.KwBy) {
                    adv.run();
                    if (tokBox[0].type == TokenType.Plus || tokBox[0].type == TokenType.Minus || tokBox[0].type == TokenType.Star || tokBox[0].type == TokenType.Slash) {
                        adv.run();
                    }
                    adv.run();
                }
                if (tokBox[0].type == TokenType.KwType) {
                    isEnumType = true;
                    adv.run();
                    if (tokBox[0].type == TokenType.Identifier) {
                        String tname = tokBox[0].lexeme;
                        boolean exists = false;
                        // The search starts at 1 to skip the main program and matches on name and
                        // file only.
                        for (int i = 1; i < prog.routines.size(); i++) {
                            if (prog.routines.get(i).name.equals(tname) && prog.routines.get(i).file.equals(filePath)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            Bytecode.RoutineProto stub = new Bytecode.RoutineProto();
                            stub.name = tname;
                            stub.ns = ns;
                            stub.file = filePath;
                            stub.isFunction = true;
                            stub.isType = true;
                            stub.isDefined = false;
                            stub.isExported = nextExported;
                            stub.isOverride = nextOverride;
                            stub.minArity = 1;
                            stub.arity = 1;
                            prog.routines.add(stub);
                        }
                        adv.run();
                    }
                    if (tokBox[0].type == TokenType.KwBy) {
                        adv.run();
                        if (tokBox[0].type == TokenType.Plus || tokBox[0].type == TokenType.Minus || tokBox[0].type == TokenType.Star || tokBox[0].type == TokenType.Slash) {
                            adv.run();
                        }
                        adv.run();
                    }
                }

                // parse declaration list
                while (tokBox[0].type != TokenType.Eof) {
                    if (tokBox[0].type == TokenType.Dollar) {
                        adv.run();
                        break;
                    }
                    if (tokBox[0].type != TokenType.Identifier) break;
                    helper.addGlobalStub(tokBox[0].lexeme, ns, nextExported);
                    adv.run(); // name
                    if (tokBox[0].type == TokenType.Equal) {
                        adv.run();
                        helper.skipExpr();
                    }
                    if (tokBox[0].type == TokenType.Comma) {
                        adv.run();
                    } else {
                        break;
                    }
                }

                // if enum type, skip to end type directly
                if (isEnumType) {
                    // A type enum ends with end type, and everything up to it is skipped.
                    while (tokBox[0].type != TokenType.Eof) {
                        if (tokBox[0].type == TokenType.KwEnd) {
                            adv.run();
                            if (tokBox[0].type == TokenType.KwType) {
                                adv.run();
                                break;
                            }
                        } else {
                            adv.run();
                        }
                    }
                }

                nextExported = false;
                nextOverride = false;
                continue;
            }

            // typed global variables
            if (tok.type == TokenType.KwObject || tok.type == TokenType.KwAtom || tok.type == TokenType.KwInteger || tok.type == TokenType.KwSequence) {
                adv.run(); // type keyword
                // Only a type keyword followed by a name is a declaration. Other uses, such as a
                // call sequence(x), drop to the generic one-token skip below.
                if (tokBox[0].type == TokenType.Identifier) {
                    // Typ-Schlüsselwort gefolgt von Bezeichner: Variablendeklaration
                    while (tokBox[0].type != TokenType.Eof) {
                        if (tokBox[0].type == TokenType.Dollar) {
                            adv.run();
                            break;
                        }
                        if (tokBox[0].type != TokenType.Identifier) break;
                        helper.addGlobalStub(tokBox[0].lexeme, ns, nextExported);
                        adv.run(); // name
                        if (tokBox[0].type == TokenType.Equal) {
                            adv.run();
                            helper.skipExpr();
                        }
                        if (tokBox[0].type == TokenType.Comma) {
                            adv.run();
                        } else {
                            break;
                        }
                    }
                    nextExported = false;
                    nextOverride = false;
                    continue;
                }
            }

            // Custom variable / subroutine type parameter handling in globals
            if (tok.type == TokenType.Identifier) {
                // Folgetoken ansehen, um [ns:]Typname Variable zu erkennen
                TokenType nextTt = scan.peekToken().type;
                // A name followed by a second name, or ns: followed by a type name and then a
                // second name, is taken as a declaration with a user-defined type.
                if (nextTt == TokenType.Colon) {
                    adv.run(); adv.run(); // skip namespace and colon
                    nextTt = scan.peekToken().type;
                }
                if (nextTt == TokenType.Identifier) {
                    // definitely a custom type variable declaration
                    adv.run(); // proceed
                    while (tokBox[0].type != TokenType.Eof) {
                        if (tokBox[0].type == TokenType.Dollar) {
                            adv.run();
                            break;
                        }
                        if (tokBox[0].type != TokenType.Identifier) break;
                        helper.addGlobalStub(tokBox[0].lexeme, ns, nextExported);
                        adv.run(); // name
                        if (tokBox[0].type == TokenType.Equal) {
                            adv.run();
                            helper.skipExpr();
                        }
                        if (tokBox[0].type == TokenType.Comma) {
                            adv.run();
                        } else {
                            break;
                        }
                    }
                    nextExported = false;
                    nextOverride = false;
                    continue;
                }
            }

            if (tok.type == TokenType.KwProcedure || tok.type == TokenType.KwFunction || tok.type == TokenType.KwType) {
                TokenType kind = tok.type;
                adv.run();

                // check if it is type enum
                if (kind == TokenType.KwType && tokBox[0].type == TokenType.KwEnum) {
                    // type enum Name gets the same one-argument type stub as enum type Name.
                    adv.run();
                    if (tokBox[0].type == TokenType.Identifier) {
                        String tname = tokBox[0].lexeme;
                        boolean exists = false;
                        for (int i = 1; i < prog.routines.size(); i++) {
                            if (prog.routines.get(i).name.equals(tname) && prog.routines.get(i).file.equals(filePath)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            Bytecode.RoutineProto stub = new Bytecode.RoutineProto();
                            stub.name = tname;
                            stub.ns = ns;
                            stub.file = filePath;
                            stub.isFunction = true;
                            stub.isType = true;
                            stub.isDefined = false;
                            stub.isExported = nextExported;
                            stub.isOverride = nextOverride;
                            stub.minArity = 1;
                            stub.arity = 1;
                            prog.routines.add(stub);
                        }
                        adv.run(); // name
                    }
                    // skip enum properties
                    if (tokBox[0].type == TokenType.KwBy) {
                        adv.run();
                        if (tokBox[0].type == TokenType.Plus || tokBox[0].type == TokenType.Minus || tokBox[0].type == TokenType.Star || tokBox[0].type == TokenType.Slash) {
                            adv.run();
                        }
                        adv.run(); // number
                    }
                    while (tokBox[0].type != TokenType.Eof) {
                        if (tokBox[0].type == TokenType.Dollar) {
                            adv.run();
                            break;
                        }
                        if (tokBox[0].type != TokenType.Identifier) break;
                        helper.addGlobalStub(tokBox[0].lexeme, ns, nextExported);
                        adv.run();
                        if (tokBox[0].type == TokenType.Equal) {
                            adv.run();
                            helper.skipExpr();
                        }
                        if (tokBox[0].type == TokenType.Comma) adv.run();
                        else break;
                    }
                    // skip until end type
                    while (tokBox[0].type != TokenType.Eof) {
                        if (tokBox[0].type == TokenType.KwEnd) {
                            adv.run();
                            if (tokBox[0].type == TokenType.KwType) {
                                adv.run();
                                break;
                            }
                        } else {
                            adv.run();
                        }
                    }
                    nextExported = false;
                    nextOverride = false;
                    continue;
                }

                // regular routine name
                if (tokBox[0].type == TokenType.Identifier) {
                    String rname = tokBox[0].lexeme;
                    adv.run(); // name

                    // Without a parameter list no stub is registered, and scanning resumes at the
                    // next token.
                    if (tokBox[0].type == TokenType.LParen) {
                        adv.run(); // (

                        // maxAr counts every parameter and minAr only those before the first
                        // default. (integer a, object b = 1, c) gives 3 and 1, because seenDef
                        // stays set once a default was seen.
                        int minAr = 0;
                        int maxAr = 0;
                        boolean seenDef = false;

                        if (tokBox[0].type != TokenType.RParen && tokBox[0].type != TokenType.Dollar) {
                            while (tokBox[0].type != TokenType.Dollar && tokBox[0].type != TokenType.RParen && tokBox[0].type != TokenType.Eof) {
                                maxAr++;
                                int pdepth = 0;
                                boolean paramHasEq = false;

                                // skip parameter declaration tokens
                                while (tokBox[0].type != TokenType.Eof) {
                                    // Consumes one parameter up to a comma or the closing
                                    // parenthesis at bracket depth 0, noting whether it contains
                                    // =.
                                    TokenType pt = tokBox[0].type;
                                    if (pt == TokenType.LParen || pt == TokenType.LBrace || pt == TokenType.LBracket) {
                                        pdepth++;
                                        adv.run();
                                    } else if (pt == TokenType.RParen || pt == TokenType.RBrace || pt == TokenType.RBracket) {
                                        if (pdepth == 0) break;
                                        pdepth--;
                                        adv.run();
                                    } else if (pdepth == 0 && pt == TokenType.Equal) {
                                        paramHasEq = true;
                                        adv.run();
                                    } else if (pdepth == 0 && pt == TokenType.Comma) {
                                        break;
                                    } else {
                                        adv.run();
                                    }
                                }

                                if (paramHasEq) {
                                    seenDef = true;
                                }
                                if (!seenDef) minAr++;

                                if (tokBox[0].type == TokenType.Comma) {
                                    adv.run();
                                } else {
                                    break;
                                }
                            }
                        }

                        // Register fake stub in prog
                        boolean exists = false;
                        // A stub is added only when no routine with this name exists for this file
                        // yet, so scanning the same declaration twice adds nothing.
                        for (int i = 1; i < prog.routines.size(); i++) {
                            Bytecode.RoutineProto r = prog.routines.get(i);
                            if (r.name.equals(rname) && r.file.equals(filePath)) {
                                exists = true;
                                break;
                            }
                        }
                        if (!exists) {
                            Bytecode.RoutineProto stub = new Bytecode.RoutineProto();
                            stub.name = rname;
                            stub.ns = ns;
                            stub.file = filePath;
                            // procedure stubs are the only non-functions; type stubs are functions
                            // flagged as types.
                            stub.isFunction = (kind != TokenType.KwProcedure);
                            stub.isType = (kind == TokenType.KwType);
                            stub.isDefined = false;
                            stub.isExported = nextExported;
                            stub.isOverride = nextOverride;
                            stub.minArity = minAr;
                            stub.arity = maxAr;
                            prog.routines.add(stub);
                        }

                        // skip body until end
                        while (tokBox[0].type != TokenType.Eof) {
                            // The body ends at end followed by the same keyword, so an end if or
                            // end for inside it is passed over.
                            if (tokBox[0].type == TokenType.KwEnd) {
                                adv.run();
                                if (tokBox[0].type == kind) {
                                    adv.run();
                                    break;
                                }
                            } else {
                                adv.run();
                            }
                        }
                    }
                }

                nextExported = false;
                nextOverride = false;
                continue;
            }

            // skip any other token
            nextExported = false;
            // Any other token is skipped and clears pending modifiers, so a modifier only applies
            // when the declaration follows it directly.
            nextOverride = false;
            adv.run();
        }
    }

    // ---- Include Behandlung ----

    private void parseIncludeDirective() {
        // Called after include was consumed. The path is a string literal, or every token on the
        // include's line up to as, joined by lexeme.
        StringBuilder rawPath = new StringBuilder();
        int incLine = prev.line; // Speichern der Dateizeile des 'include' Schlüsselworts!
        if (match(TokenType.StringLiteral)) {
            rawPath.append(prev.strVal);
        } else {
            while (!check(TokenType.Eof) && curr.line == incLine && !check(TokenType.KwAs)) {
                rawPath.append(curr.lexeme);
                advance();
            }
        }

        String alias = "";
        // as only counts on the same line; otherwise it belongs to the next statement.
        if (curr.line == incLine && match(TokenType.KwAs)) {
            consume(TokenType.Identifier, "Erwartet Namespace-Alias nach 'as'");
            alias = prev.lexeme;
        }

        String resolved = resolveIncludePath(rawPath.toString());
        if (resolved.isEmpty()) {
            error("Include-Datei nicht gefunden: '" + rawPath + "'");
            return;
        }

        // Alias and direct-include entries are recorded on every include, even of a file already
        // included, so each includer sees the file under its own alias.
        if (!alias.isEmpty()) {
            nsAliases.put(alias, resolved);
        } else {
            unaliasedIncludedFiles.add(resolved);
        }
        // Keyed by the includer, which resolveGlobal and resolveRoutine use for their
        // direct-include step.
        fileDirectIncludes.computeIfAbsent(currentFile, k -> new HashSet<>()).add(resolved);

        // Standard Doppel-Include-Schutz (include guard)
        if (includedFiles.contains(resolved)) {
            return;
        }
        // Marked before reading, so a cycle back to this file stops at the guard above.
        includedFiles.add(resolved);

        // Datei mit tolerantem Encoding einlesen (UTF-8 mit ISO-8859-1 Fallback) bzw.
        // eingebettete Standardbibliothek.
        String fileContent;
        // The file is read here directly rather than through readFileContent so that each failure
        // can be reported with its own message.
        if (resolved.startsWith("<embedded>/")) {
            fileContent = lookupEmbeddedStdlib(resolved.substring("<embedded>/".length()));
            if (fileContent.isEmpty()) {
                error("Eingebettete Include-Datei konnte nicht geladen werden: '" + resolved + "'");
                return;
            }
        } else {
            try {
                fileContent = Files.readString(Paths.get(resolved), StandardCharsets.UTF_8);
            } catch (MalformedInputException mie) {
                try {
                    fileContent = Files.readString(Paths.get(resolved), StandardCharsets.ISO_8859_1);
                } catch (IOException e) {
                    error("Include-Datei konnte nicht gelesen werden: '" + resolved + "'");
                    return;
                }
            } catch (IOException e) {
                error("Include-Datei konnte nicht gelesen werden: '" + resolved + "'");
                return;
            }
        }

        // Lexer sichern und wechseln
        includeStack.add(new IncludeFrame(currentFile, currentNs, lexer, curr, prev));

        // Alle Routinen der Datei vor dem Parsen in prog registrieren (Forward Stubs)
        if (scannedIncludeFiles.add(resolved)) {
            // A file not yet scanned is prescanned before parsing so its routines resolve. A file
            // prescanned earlier through another include keeps the stubs it already has.
            prescanFileRoutines(fileContent, resolved, alias);
        }

        // Declarations inside the included file take the alias, or an empty namespace when there
        // is none.
        currentFile = resolved;
        currentNs = alias;
        lexer = new Lexer(fileContent);
        // If the new file is empty, this advance reaches its end at once and pops the frame again.
        advance(); // Das erste Token der neuen Datei laden
    }

    private boolean evalIfdefExpr() {
        // Combines operands strictly left to right with no precedence, as the prescanner does.
        // Integer literals are looked up by their text.
        boolean res = parseIfdefAtom();
        while (match(TokenType.KwAnd) || match(TokenType.KwOr) || match(TokenType.KwXor)) {
            TokenType op = prev.type;
            boolean rhs = parseIfdefAtom();
            if (op == TokenType.KwAnd) {
                res = res && rhs;
            } else if (op == TokenType.KwOr) {
                res = res || rhs;
            } else {
                res = res != rhs;
            }
        }
        return res;
    }

    private boolean parseIfdefAtom() {
        boolean inv = false;
        if (match(TokenType.KwNot)) {
            inv = true;
        }
        if (match(TokenType.LParen)) {
            boolean inner = evalIfdefExpr();
            consume(TokenType.RParen, "Erwartet ')' in 'ifdef'-Bedingung");
            return inv ? !inner : inner;
        }
        if (match(TokenType.Identifier) || match(TokenType.IntLiteral)) {
            String sym = prev.lexeme;
            boolean def = definedSymbols.contains(sym);
            return inv ? !def : def;
        }
        errorAt(curr, "Erwartet Bezeichner in 'ifdef'-Bedingung");
        return false;
    }

    private boolean evalIfdefCondition() {
        // Unlike in the prescanner, then is required here.
        boolean res = evalIfdefExpr();
        consume(TokenType.KwThen, "Erwartet 'then' nach 'ifdef'-Bedingung");
        return res;
    }


    // ---- Conditional compilation and include processing ----

    /** Skips tokens until matching KwElsifdef, KwElsedef, or KwEnd (of ifdef). Returns true if KwEnd was found. */
    private boolean skipIfdefBranch() {
        // Leaves an elsifdef or elsedef unconsumed so the caller can match it. It also returns
        // true at end of input.
        int depth = 0;
        while (!check(TokenType.Eof)) {
            if (check(TokenType.KwIfdef)) {
                depth++;
                advance();
            } else if (depth == 0 && (check(TokenType.KwElsifdef) || check(TokenType.KwElsedef))) {
                return false;
            } else if (check(TokenType.KwEnd)) {
                advance();
                if (match(TokenType.KwIfdef)) {
                    if (depth == 0) {
                        return true; // Reached matching end
                    }
                    depth--;
                }
            } else {
                advance();
            }
        }
        return true;
    }

    /** Parses the body of an active ifdef branch until next elsifdef/elsedef/end. */
    private void parseBranchBody() {
        while (!check(TokenType.KwElsifdef) && !check(TokenType.KwElsedef) && !check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
            // At the main program's outer level a branch may hold routine declarations and
            // namespace or include directives, so it goes through parseTopLevel.
            if (currentRoutineIdx == 0 && scopeDepth == 0) {
                parseTopLevel();
            } else {
                parseStatement();
            }
        }
    }

    /** Parses a full ifdef ... elsifdef ... elsedef ... end ifdef block. */
    private void parseIfdefStatement() {
        // Example on a Linux host: ifdef WINDOWS then A elsifdef UNIX then B elsedef C end ifdef
        // skips A and parses B. It then skips C, and because that skip consumes end ifdef, the
        // method returns.
        boolean taken = false;
        boolean cond = evalIfdefCondition();
        if (cond) {
            taken = true;
            parseBranchBody();
        } else {
            if (skipIfdefBranch()) {
                return; // Reached end
            }
        }

        while (match(TokenType.KwElsifdef)) {
            boolean econd = evalIfdefCondition();
            if (!taken && econd) {
                taken = true;
                parseBranchBody();
            } else {
                if (skipIfdefBranch()) {
                    return; // Reached end
                }
            }
        }

        if (match(TokenType.KwElsedef)) {
            if (!taken) {
                parseBranchBody();
            } else {
                if (skipIfdefBranch()) {
                    return; // Reached end
                }
            }
        }

        // Reached only after an active branch was parsed up to its terminating end.
        if (match(TokenType.KwEnd)) {
            consume(TokenType.KwIfdef, "Erwartet 'ifdef' nach 'end'");
        }
    }

    // ---- Allocation of Registers / Scoping ----

    private int allocReg() {
        // Register numbers must stay below 250 in each routine. On overflow an error is recorded
        // and register 0 is returned so parsing can go on.
        if (nextReg >= 250) {
            error("Zu viele lokale Register / temporäre Ausdrücke in einer Routine (>250)");
            return 0;
        }
        int r = nextReg++;
        if (nextReg > maxReg) {
            maxReg = nextReg;
        }
        // maxRegs is updated on every allocation so the routine's frame size covers the peak, even
        // after registers are released again.
        currentRoutine().maxRegs = maxReg;
        return r;
    }

    private void freeRegsTo(int reg) {
        // Releases every register from reg upward; maxReg keeps the peak.
        nextReg = reg;
    }

    // ---- Konstanten / Instruction Emitter ----

    private int addConstant(Value v) {
        // Numbers are shared by kind and value, with doubles compared by raw bits, so 0.0 and -0.0
        // keep separate entries. Sequences are never shared: each gets v.retain() and a new slot.
        if (!v.isSeq()) {
            for (int i = 0; i < prog.constants.size(); i++) {
                Value c = prog.constants.get(i);
                if (c.isSeq()) continue;
                if (c.isInt() == v.isInt() && c.isF64() == v.isF64()) {
                    if (v.isInt() && c.asInt() == v.asInt()) return i;
                    if (v.isF64() && Double.doubleToRawLongBits(c.asF64Raw()) == Double.doubleToRawLongBits(v.asF64Raw())) return i;
                }
            }
        } else {
            v.retain();
        }
        prog.constants.add(v);
        return prog.constants.size() - 1;
    }

    private int emit(int ins) {
        Bytecode.RoutineProto r = currentRoutine();
        r.code.add(ins);
        // Each instruction records the line of the last consumed token. Any code change
        // invalidates the routine's fast cache.
        r.lines.add(prev != null ? prev.line : 1);
        r.invalidateFastCache();
        // Returns the instruction index, which the jump helpers use as the address to patch.
        return r.code.size() - 1;
    }

    private int emitAbc(Op op, int a, int b, int c) {
        return emit(Instr.makeAbc(op, a, b, c));
    }

    private int emitAbx(Op op, int a, int bx) {
        return emit(Instr.makeAbx(op, a, bx));
    }

    private int emitAsbx(Op op, int a, int sbx) {
        return emit(Instr.makeAsbx(op, a, sbx));
    }

    private int emitJump(Op op, int a) {
        return emitAsbx(op, a, 0); // Dummy Offset 0, später gepatcht
    }

    private void patchJump(int offset) {
        // The target is the next instruction still to be emitted.
        int target = currentRoutine().code.size();
        patchJumpTo(offset, target);
    }

    private void patchJumpTo(int offset, int target) {
        List<Integer> code = currentRoutine().code;
        // Offsets count from the instruction after the jump: a jump at index 10 aimed at 4 stores
        // -7, and one aimed at 11 stores 0.
        int delta = target - (offset + 1);
        int max16 = 32767;
        int min16 = -32768;
        // The offset must fit a signed 16-bit field, from -32768 to 32767.
        if (delta < min16 || delta > max16) {
            error("Sprungdistanz zu groß für 16-Bit Offset");
            return;
        }
        code.set(offset, Instr.patchSbx(code.get(offset), delta));
        currentRoutine().invalidateFastCache();
    }

    // ---- Symbolauflösung ----

    private int resolveLocal(String name) {
        // Searches from the newest local so inner declarations shadow outer ones. Returns the
        // index into locals, not the register.
        for (int i = locals.size() - 1; i >= 0; i--) {
            if (locals.get(i).name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Order, newest entry first at each step: a qualified match by namespace or aliased file (any
     * global with the name for eu), then the current file. After that come exported globals of
     * direct includes, of unaliased includes and of any file, and finally any global with the
     * name. A qualified name that misses still falls through the unqualified steps.
     */
    private int resolveGlobal(String name, String ns) {
        boolean qualified = (ns != null && !ns.isEmpty());
        String mappedFile = qualified ? nsAliases.getOrDefault(ns, "") : "";

        // 1. Explizit qualifizierte Suche
        if (qualified) {
            for (int i = prog.globals.size() - 1; i >= 0; i--) {
                Bytecode.GlobalVarInfo g = prog.globals.get(i);
                if (g.name.equals(name) && (g.ns.equals(ns) || !mappedFile.isEmpty() && g.file.equals(mappedFile) || "eu".equals(ns))) {
                    return i;
                }
            }
        }

        // 2. In currentFile definierte Globale
        for (int i = prog.globals.size() - 1; i >= 0; i--) {
            Bytecode.GlobalVarInfo g = prog.globals.get(i);
            if (g.name.equals(name) && g.file.equals(currentFile)) {
                return i;
            }
        }

        // 3. Exportierte Globale über direkte Includes
        Set<String> dirSet = fileDirectIncludes.get(currentFile);
        if (dirSet != null) {
            for (int i = prog.globals.size() - 1; i >= 0; i--) {
                Bytecode.GlobalVarInfo g = prog.globals.get(i);
                if (g.name.equals(name) && g.isExported && dirSet.contains(g.file)) {
                    return i;
                }
            }
        }

        // 4. Exportierte Globale über unaliasierte Includes
        for (int i = prog.globals.size() - 1; i >= 0; i--) {
            Bytecode.GlobalVarInfo g = prog.globals.get(i);
            if (g.name.equals(name) && g.isExported && unaliasedIncludedFiles.contains(g.file)) {
                return i;
            }
        }

        // 5. Globale Suche nach allen exportierten Variablen
        for (int i = prog.globals.size() - 1; i >= 0; i--) {
            Bytecode.GlobalVarInfo g = prog.globals.get(i);
            if (g.name.equals(name) && g.isExported) {
                return i;
            }
        }

        // 6. Nicht-qualifizierter Fallback: irgendeine Variable mit diesem Namen.
        for (int i = prog.globals.size() - 1; i >= 0; i--) {
            Bytecode.GlobalVarInfo g = prog.globals.get(i);
            if (g.name.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    private int resolveGlobal(String name) {
        return resolveGlobal(name, "");
    }

    /** Prüft, ob eine Routine mit dem gegebenen Namen und Namespace existiert. */
    private int resolveRoutine(String name, String ns) {
        // Never returns index 0. -1 means no user routine, which callers read as "use the builtin
        // if there is one".
        boolean qualified = (ns != null && !ns.isEmpty());
        if (qualified) {
            // eu:-Präfix verweist stets auf die eingebauten Builtins.
            if ("eu".equals(ns)) {
                return -1;
            }
            // A qualified name matches by namespace or by the file its alias maps to, and
            // otherwise falls back to any routine with that name.
            String mappedFile = nsAliases.getOrDefault(ns, "");
            // 1. Explizit qualifizierte Suche
            for (int i = prog.routines.size() - 1; i >= 1; i--) {
                Bytecode.RoutineProto r = prog.routines.get(i);
                if (r.name.equals(name) && (r.ns.equals(ns) || !mappedFile.isEmpty() && r.file.equals(mappedFile))) {
                    return i;
                }
            }
            // 2. Nicht-qualifizierter Fallback: irgendein Namespace mit diesem Namen.
            for (int i = prog.routines.size() - 1; i >= 1; i--) {
                Bytecode.RoutineProto r = prog.routines.get(i);
                if (r.name.equals(name)) {
                    return i;
                }
            }
            return -1;
        }

        // 1. In currentFile definierte Routinen
        for (int i = prog.routines.size() - 1; i >= 1; i--) {
            // Unqualified order: same file, then any override routine, then a builtin of that
            // name, then exported routines of direct includes, of unaliased includes and of any
            // file, then any routine. So a builtin length loses to a length defined in the current
            // file or marked override, but wins over one only exported by an include.
            Bytecode.RoutineProto r = prog.routines.get(i);
            if (r.name.equals(name) && r.file.equals(currentFile)) {
                return i;
            }
        }

        // 2. Explizite 'override'-Routinen global
        for (int i = prog.routines.size() - 1; i >= 1; i--) {
            Bytecode.RoutineProto r = prog.routines.get(i);
            if (r.name.equals(name) && r.isOverride) {
                return i;
            }
        }

        // 3. Priorität: Eingebaute Builtin-Routinen
        if (BUILTINS.containsKey(name)) {
            return -1;
        }

        // 4. Exportierte / inkludierte Routinen über direkte Includes
        Set<String> dirSet = fileDirectIncludes.get(currentFile);
        if (dirSet != null) {
            for (int i = prog.routines.size() - 1; i >= 1; i--) {
                Bytecode.RoutineProto r = prog.routines.get(i);
                if (r.name.equals(name) && r.isExported && dirSet.contains(r.file)) {
                    return i;
                }
            }
        }

        // 5. Exportierte / inkludierte Routinen über unaliasierte Includes
        for (int i = prog.routines.size() - 1; i >= 1; i--) {
            Bytecode.RoutineProto r = prog.routines.get(i);
            if (r.name.equals(name) && r.isExported && unaliasedIncludedFiles.contains(r.file)) {
                return i;
            }
        }

        // 6. Fallback: Globale Suche nach allen exportierten Routinen
        for (int i = prog.routines.size() - 1; i >= 1; i--) {
            Bytecode.RoutineProto r = prog.routines.get(i);
            if (r.name.equals(name) && r.isExported) {
                return i;
            }
        }

        // 7. Nicht-qualifizierter Fallback: irgendein Namespace mit diesem Namen.
        for (int i = prog.routines.size() - 1; i >= 1; i--) {
            Bytecode.RoutineProto r = prog.routines.get(i);
            if (r.name.equals(name)) {
                return i;
            }
        }

        return -1;
    }

    private int resolveRoutine(String name) {
        return resolveRoutine(name, "");
    }

    private int getOrDeclareForwardRoutine(String name, boolean isFunction) {
        // Suche nach existierendem Stub in der aktuellen Datei
        for (int i = prog.routines.size() - 1; i >= 1; i--) {
            // Any routine of this file with the name counts here, defined or not, before the wider
            // resolveRoutine search runs.
            Bytecode.RoutineProto r = prog.routines.get(i);
            if (r.name.equals(name) && r.file.equals(currentFile)) {
                return i;
            }
        }
        // Suche global exportierte Routinen oder Overrides
        int existing = resolveRoutine(name);
        if (existing >= 0) return existing;

        // Erstelle neuen unaufgelösten Forward-Stub
        Bytecode.RoutineProto stub = new Bytecode.RoutineProto();
        // The new stub belongs to the current file and namespace and stays undefined until a
        // matching declaration fills it. compile() reports it if none does.
        stub.name = name;
        stub.ns = currentNs;
        stub.file = currentFile;
        stub.isFunction = isFunction;
        stub.isDefined = false;
        prog.routines.add(stub);
        return prog.routines.size() - 1;
    }

    /**
     * Several names share one id, for example find_from with find and peek_longs with peek8s. The
     * id's ordinal is emitted as the B operand of Builtin.
     */
    private static final Map<String, BuiltinId> BUILTINS = new HashMap<>();
    static {
        BUILTINS.put("length", BuiltinId.Length);
        BUILTINS.put("append", BuiltinId.Append);
        BUILTINS.put("prepend", BuiltinId.Prepend);
        BUILTINS.put("repeat", BuiltinId.Repeat);
        BUILTINS.put("head", BuiltinId.Head);
        BUILTINS.put("tail", BuiltinId.Tail);
        BUILTINS.put("remove", BuiltinId.Remove);
        BUILTINS.put("replace", BuiltinId.Replace);
        BUILTINS.put("insert", BuiltinId.Insert);
        BUILTINS.put("splice", BuiltinId.Splice);
        BUILTINS.put("compare", BuiltinId.Compare);
        BUILTINS.put("equal", BuiltinId.Equal);
        BUILTINS.put("find", BuiltinId.Find);
        BUILTINS.put("find_from", BuiltinId.Find);
        BUILTINS.put("match", BuiltinId.Match);
        BUILTINS.put("match_from", BuiltinId.Match);
        BUILTINS.put("hash", BuiltinId.Hash);
        BUILTINS.put("atom", BuiltinId.Atom);
        BUILTINS.put("integer", BuiltinId.Integer);
        BUILTINS.put("sequence", BuiltinId.Sequence);
        BUILTINS.put("object", BuiltinId.Object);
        BUILTINS.put("floor", BuiltinId.Floor);
        BUILTINS.put("remainder", BuiltinId.Remainder);
        BUILTINS.put("power", BuiltinId.Power);
        BUILTINS.put("sqrt", BuiltinId.Sqrt);
        BUILTINS.put("sin", BuiltinId.Sin);
        BUILTINS.put("cos", BuiltinId.Cos);
        BUILTINS.put("tan", BuiltinId.Tan);
        BUILTINS.put("arctan", BuiltinId.Arctan);
        BUILTINS.put("log", BuiltinId.Log);
        BUILTINS.put("rand", BuiltinId.Rand);
        BUILTINS.put("and_bits", BuiltinId.AndBits);
        BUILTINS.put("or_bits", BuiltinId.OrBits);
        BUILTINS.put("xor_bits", BuiltinId.XorBits);
        BUILTINS.put("not_bits", BuiltinId.NotBits);
        BUILTINS.put("puts", BuiltinId.Puts);
        BUILTINS.put("print", BuiltinId.Print);
        BUILTINS.put("printf", BuiltinId.Printf);
        BUILTINS.put("sprintf", BuiltinId.Sprintf);
        BUILTINS.put("open", BuiltinId.Open);
        BUILTINS.put("close", BuiltinId.Close);
        BUILTINS.put("getc", BuiltinId.Getc);
        BUILTINS.put("gets", BuiltinId.Gets);
        BUILTINS.put("get_key", BuiltinId.GetKey);
        BUILTINS.put("position", BuiltinId.Position);
        BUILTINS.put("clear_screen", BuiltinId.ClearScreen);
        BUILTINS.put("time", BuiltinId.Time);
        BUILTINS.put("date", BuiltinId.Date);
        BUILTINS.put("getenv", BuiltinId.Getenv);
        BUILTINS.put("platform", BuiltinId.Platform);
        BUILTINS.put("command_line", BuiltinId.CommandLine);
        BUILTINS.put("system", BuiltinId.System);
        BUILTINS.put("system_exec", BuiltinId.SystemExec);
        BUILTINS.put("abort", BuiltinId.Abort);
        BUILTINS.put("option_switches", BuiltinId.OptionSwitches);
        BUILTINS.put("include_paths", BuiltinId.IncludePaths);
        BUILTINS.put("warning", BuiltinId.Warning);
        BUILTINS.put("trace", BuiltinId.Trace);
        BUILTINS.put("profile", BuiltinId.Profile);
        BUILTINS.put("task_create", BuiltinId.TaskCreate);
        BUILTINS.put("task_schedule", BuiltinId.TaskSchedule);
        BUILTINS.put("task_yield", BuiltinId.TaskYield);
        BUILTINS.put("task_self", BuiltinId.TaskSelf);
        BUILTINS.put("task_status", BuiltinId.TaskStatus);
        BUILTINS.put("task_list", BuiltinId.TaskList);
        BUILTINS.put("task_suspend", BuiltinId.TaskSuspend);
        BUILTINS.put("task_clock_start", BuiltinId.TaskClockStart);
        BUILTINS.put("task_clock_stop", BuiltinId.TaskClockStop);
        BUILTINS.put("routine_id", BuiltinId.RoutineId);
        BUILTINS.put("call_func", BuiltinId.CallFunc);
        BUILTINS.put("call_proc", BuiltinId.CallProc);
        BUILTINS.put("delete_routine", BuiltinId.DeleteRoutine);
        BUILTINS.put("delete", BuiltinId.Delete);
        BUILTINS.put("machine_func", BuiltinId.MachineFunc);
        BUILTINS.put("machine_proc", BuiltinId.MachineProc);
        BUILTINS.put("sizeof", BuiltinId.Sizeof);
        BUILTINS.put("mem_copy", BuiltinId.MemCopy);
        BUILTINS.put("mem_set", BuiltinId.MemSet);
        BUILTINS.put("peek", BuiltinId.Peek);
        BUILTINS.put("peeks", BuiltinId.Peeks);
        BUILTINS.put("peek_string", BuiltinId.PeekString);
        BUILTINS.put("peek2s", BuiltinId.Peek2s);
        BUILTINS.put("peek2u", BuiltinId.Peek2u);
        BUILTINS.put("peek4s", BuiltinId.Peek4s);
        BUILTINS.put("peek4u", BuiltinId.Peek4u);
        BUILTINS.put("peek8s", BuiltinId.Peek8s);
        BUILTINS.put("peek8u", BuiltinId.Peek8u);
        BUILTINS.put("peek_longs", BuiltinId.Peek8s);
        BUILTINS.put("peek_longu", BuiltinId.Peek8u);
        BUILTINS.put("peek_pointer", BuiltinId.PeekPointer);
        BUILTINS.put("poke", BuiltinId.Poke);
        BUILTINS.put("poke2", BuiltinId.Poke2);
        BUILTINS.put("poke4", BuiltinId.Poke4);
        BUILTINS.put("poke8", BuiltinId.Poke8);
        BUILTINS.put("poke_long", BuiltinId.Poke8);
        BUILTINS.put("poke_pointer", BuiltinId.PokePointer);
        BUILTINS.put("c_func", BuiltinId.CFunc);
        BUILTINS.put("c_proc", BuiltinId.CProc);
        BUILTINS.put("call", BuiltinId.Call);
    }

    private BuiltinId resolveBuiltin(String name) {
        // Null when the name is not a builtin.
        return BUILTINS.get(name);
    }

    private int declareLocal(String name, VarType type, boolean isConst, int customType) {
        // There is no duplicate check: a repeated name gets a new register and shadows the earlier
        // one through resolveLocal.
        int r = allocReg();
        locals.add(new LocalVar(name, r, 1, type, customType, isConst, scopeDepth));
        return r;
    }

    private int declareGlobal(String name, VarType type, boolean isConst, int customType) {
        // An entry with the same name in the current file, usually the prescanner's stub, is
        // reused and updated, keeping its index stable for code already emitted. The constant and
        // export flags can only be raised here.
        for (int i = prog.globals.size() - 1; i >= 0; i--) {
            Bytecode.GlobalVarInfo g = prog.globals.get(i);
            if (g.name.equals(name) && g.file.equals(currentFile)) {
                g.ns = currentNs;
                g.type = type;
                g.customTypeRoutine = customType;
                g.isConstant = g.isConstant || isConst;
                g.isExported = g.isExported || currentDeclExported;
                return i;
            }
        }

        Bytecode.GlobalVarInfo info = new Bytecode.GlobalVarInfo();
        info.name = name;
        info.ns = currentNs;
        info.file = currentFile;
        info.type = type;
        info.customTypeRoutine = customType;
        info.isConstant = isConst;
        info.isExported = currentDeclExported;
        info.initialValue = Value.NONE;
        prog.globals.add(info);
        return prog.globals.size() - 1;
    }

    private void beginScope() {
        scopeDepth++;
    }

    private void endScope() {
        scopeDepth--;
        // Drops the locals of the closed scope, then resets nextReg to just past the last
        // surviving local, which also releases any temporaries. Example: a local at register 0 in
        // depth 1 and a for variable at 1 with three reserved registers in depth 2; closing depth
        // 2 sets nextReg to 1.
        while (!locals.isEmpty() && locals.get(locals.size() - 1).depth > scopeDepth) {
            locals.remove(locals.size() - 1);
        }
        if (locals.isEmpty()) {
            nextReg = 0;
        } else {
            LocalVar last = locals.get(locals.size() - 1);
            nextReg = last.reg + last.reservedRegs;
        }
    }

    // ---- Kompilierung ----

    public boolean compile(Bytecode.Program outProg) {
        // Fills outProg, clearing whatever it held, and returns false on the first error, which
        // errorMessage() then describes. Call it once per Compiler, because the constructor
        // already consumed the first token.
        this.prog = outProg;
        prog.constants.clear();
        prog.globals.clear();
        prog.routines.clear();

        // Index 0 der Routine-Liste ist das Hauptprogramm
        Bytecode.RoutineProto mainProto = new Bytecode.RoutineProto();
        mainProto.name = "<main>";
        mainProto.file = currentFile;
        mainProto.isFunction = false;
        mainProto.isDefined = true;
        prog.routines.add(mainProto);

        currentRoutineIdx = 0;

        // Scannt die initiale Datei für Forward-Deklarationen
        prescanFileRoutines(initialSource, currentFile, currentNs);

        // parseTopLevel runs until end of input. Includes continue without a break because
        // advance() pops their frames.
        while (!check(TokenType.Eof) && !hadError) {
            parseTopLevel();
        }

        // Prüfen, ob Forward-Referenzen hinterher aufgelöst wurden
        for (int i = 1; i < prog.routines.size(); i++) {
            // Only routines of the main file or of files actually parsed must be defined. Stubs
            // from files that were only prescanned are not reported.
            if (!prog.routines.get(i).isDefined && (prog.routines.get(i).file.equals(currentFile) || includedFiles.contains(prog.routines.get(i).file))) {
                if (!hadError) {
                    hadError = true;
                    errorMsg = "Nicht aufgelöste Routine (Forward-Referenz ohne Definition): '" + prog.routines.get(i).name + "'";
                    return false;
                }
            }
        }

        // Goto-Ziel-Labels im Hauptprogramm auflösen
        for (PendingGoto pg : pendingGotos) {
            // Gotos and labels of the main program are resolved only now, so a goto may jump
            // forward to a label declared later.
            Integer target = labelTargets.get(pg.label);
            if (target == null) {
                error("Goto-Ziel-Label '" + pg.label + "' nicht gefunden");
                continue;
            }
            patchJumpTo(pg.jmpOffset, target);
        }

        // Hauptprogramm-Exit-Instruktion
        emitAbc(Op.Halt, 0, 0, 0);
        return !hadError;
    }

    // ---- Statement / Deklaration Parser ----

    private void consumeDeclModifiers() {
        // Resets the flags, then reads any mix of modifiers. deprecate is accepted without effect,
        // and override implies export.
        currentDeclExported = false;
        currentDeclOverride = false;
        while (match(TokenType.KwGlobal) || match(TokenType.KwPublic) || match(TokenType.KwExport) || match(TokenType.KwOverride) || match(TokenType.KwDeprecate)) {
            if (prev.type == TokenType.KwGlobal || prev.type == TokenType.KwPublic || prev.type == TokenType.KwExport) {
                currentDeclExported = true;
            } else if (prev.type == TokenType.KwOverride) {
                currentDeclExported = true;
                currentDeclOverride = true;
            }
        }
    }

    /**
     * Überspringt die Argumente einer {@code with}- oder {@code without}-Direktive;
     * bei {@code with define <Sym>} wird das Symbol ins Symbolset aufgenommen.
     * Aufrufer hat bereits das {@code with}/{@code without}-Schlüsselwort verbraucht.
     */
    private void skipWithWithoutDirective() {
        // A directive has no terminator, so it extends to the end of the line of its with or
        // without keyword.
        int dirLine = prev.line;
        if (prev.type == TokenType.KwWith && curr.line == dirLine
                && "define".equals(curr.lexeme)) {
            advance(); // 'define'
            if (curr.line == dirLine && check(TokenType.Identifier)) {
                definedSymbols.add(curr.lexeme);
            }
        }
        while (!check(TokenType.Eof) && curr.line == dirLine) {
            advance();
        }
    }

    private void parseTopLevel() {
        // Modifiers are reset and read before every top-level item, so they never carry over from
        // one item to the next.
        consumeDeclModifiers();
        if (match(TokenType.KwWith) || match(TokenType.KwWithout)) {
            skipWithWithoutDirective();
            return;
        }
        if (match(TokenType.KwNamespace)) {
            consume(TokenType.Identifier, "Erwartet Namespace-Bezeichner nach 'namespace'");
            currentNs = prev.lexeme;
            // Registering the namespace as an alias of the current file lets name:x match this
            // file's globals and routines.
            nsAliases.put(currentNs, currentFile);
            return;
        }
        if (match(TokenType.KwInclude)) {
            parseIncludeDirective();
            return;
        }
        if (match(TokenType.KwIfdef)) {
            parseIfdefStatement();
            return;
        }
        if (match(TokenType.KwProcedure)) {
            parseRoutineDeclaration(false, false);
            return;
        }
        if (match(TokenType.KwFunction)) {
            parseRoutineDeclaration(true, false);
            return;
        }
        if (match(TokenType.KwType)) {
            // type enum is an enum declaration rather than a type routine.
            if (check(TokenType.KwEnum)) {
                parseEnumDeclaration(true);
            } else {
                parseRoutineDeclaration(true, true);
            }
            return;
        }

        // Wenn wir nicht im Body sind, gelten alle Nicht-Routine-Statements als globale Initialisierungen
        parseStatement();
    }

    private void parseStatement() {
        // Modifikatoren ergänzen die bisherigen Flags, ohne sie zurückzusetzen
        if (match(TokenType.KwGlobal) || match(TokenType.KwPublic) || match(TokenType.KwExport) || match(TokenType.KwOverride) || match(TokenType.KwDeprecate)) {
            if (prev.type == TokenType.KwGlobal || prev.type == TokenType.KwPublic || prev.type == TokenType.KwExport) {
                currentDeclExported = true;
            } else if (prev.type == TokenType.KwOverride) {
                currentDeclExported = true;
                currentDeclOverride = true;
            }
            // Jeder weitere Modifikator markiert die Deklaration als exportiert
            while (match(TokenType.KwGlobal) || match(TokenType.KwPublic) || match(TokenType.KwExport) || match(TokenType.KwOverride) || match(TokenType.KwDeprecate)) {
                if (prev.type == TokenType.KwOverride) {
                    currentDeclOverride = true;
                }
                currentDeclExported = true;
            }
        }

        if (match(TokenType.KwWith) || match(TokenType.KwWithout)) {
            skipWithWithoutDirective();
            return;
        }
        if (match(TokenType.KwInclude)) {
            parseIncludeDirective();
            return;
        }
        if (match(TokenType.KwIfdef)) {
            parseIfdefStatement();
            return;
        }

        // Routinendeklarationen sind nur auf globaler Ebene erlaubt
        boolean isGlobal = (currentRoutineIdx == 0 && scopeDepth == 0);
        // Routine declarations are only recognised in the main program's outer scope. Elsewhere
        // procedure or function drops to the unexpected-token error.
        if (isGlobal) {
            if (match(TokenType.KwProcedure)) {
                parseRoutineDeclaration(false, false);
                return;
            }
            if (match(TokenType.KwFunction)) {
                parseRoutineDeclaration(true, false);
                return;
            }
            if (match(TokenType.KwType)) {
                if (check(TokenType.KwEnum)) {
                    parseEnumDeclaration(isGlobal);
                } else {
                    parseRoutineDeclaration(true, true);
                }
                return;
            }
        }

        // Intercept type keywords used as builtin function names (e.g., object(), sequence())
        if (check(TokenType.KwAtom) || check(TokenType.KwInteger) || check(TokenType.KwSequence) || check(TokenType.KwObject)) {
            // A copy of the lexer peeks one token ahead without moving the real cursor. After
            // advance() the keyword is prev, and parseIdentStatement uses its lexeme as the
            // routine name.
            Lexer peekLex = lexer.copy();
            Token lookahead = peekLex.nextToken();
            if (lookahead.type == TokenType.LParen) {
                advance(); // consume the type keyword and treat it as a regular identifier/builtin call
                parseIdentStatement();
                return;
            }
        }

        // Types
        if (match(TokenType.KwObject)) {
            parseVarDeclaration(VarType.Object, isGlobal, 0);
            return;
        }
        if (match(TokenType.KwAtom)) {
            parseVarDeclaration(VarType.Atom, isGlobal, 0);
            return;
        }
        if (match(TokenType.KwInteger)) {
            parseVarDeclaration(VarType.Integer, isGlobal, 0);
            return;
        }
        if (match(TokenType.KwSequence)) {
            parseVarDeclaration(VarType.Sequence, isGlobal, 0);
            return;
        }
        if (match(TokenType.KwConstant)) {
            parseConstantDeclaration(isGlobal);
            return;
        }
        if (match(TokenType.KwEnum)) {
            parseEnumDeclaration(isGlobal);
            return;
        }

        // Control flow
        if (match(TokenType.KwIf)) {
            parseIfStatement();
            return;
        }
        if (match(TokenType.KwWhile)) {
            parseWhileStatement();
            return;
        }
        if (match(TokenType.KwFor)) {
            parseForStatement();
            return;
        }
        if (match(TokenType.KwLoop)) {
            parseLoopUntilStatement();
            return;
        }
        if (match(TokenType.KwSwitch)) {
            parseSwitchStatement();
            return;
        }
        if (match(TokenType.KwBlock)) {
            parseBlockStatement();
            return;
        }

        // Multiple variable assignment: {a, b, c} = expr
        if (match(TokenType.LBrace)) {
            parseMultiAssignment();
            return;
        }

        // Flow directives
        if (match(TokenType.KwExit) || match(TokenType.KwContinue) || match(TokenType.KwRetry) || match(TokenType.KwBreak)) {
            parseExitOrContinue(prev.type);
            return;
        }
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            // A label marks the next instruction to be emitted in the current routine.
            labelTargets.put(prev.strVal, currentRoutine().code.size());
            return;
        }
        if (match(TokenType.KwGoto)) {
            parseGotoStatement();
            return;
        }
        if (match(TokenType.KwReturn)) {
            parseReturnStatement();
            return;
        }
        if (match(TokenType.Question)) {
            // Kurzform: ? expr gibt den Wert aus
            int base = nextReg;
            // The value is printed with PrintQ, and every register used by the expression is
            // released afterwards.
            int reg = parseExpr();
            emitAbc(Op.PrintQ, reg, 0, 0);
            freeRegsTo(base);
            return;
        }

        // Prüfen auf Custom Subroutinen-Typ-Variablendeklarationen (z.B. "MEIN_TYP x = 10")
        if (match(TokenType.Identifier)) {
            // A name that resolves to a type routine and is followed by another name starts a
            // declaration. Any other identifier starts an assignment or a call.
            int rIdx = resolveRoutine(prev.lexeme);
            if (rIdx >= 0 && prog.routines.get(rIdx).isType) {
                if (check(TokenType.Identifier)) {
                    parseVarDeclaration(VarType.Object, isGlobal, rIdx);
                    return;
                }
            }
            // Ansonsten ist es ein Variablenname-Statement (Zuweisung, Mutation oder Call)
            parseIdentStatement();
            return;
        }

        errorAt(curr, "Unerwartetes Token am Anfang einer Anweisung");
        // The offending token is skipped so the caller's loop moves forward, though hadError
        // already stops most loops.
        advance();
    }

    /** Parst eine Deklaration: object/atom/... name [ = expr ] [, ...] */
    private void parseVarDeclaration(VarType type, boolean isGlobal, int customTypeRoutine) {
        // $ ends the list, as in integer a, b, $.
        do {
            if (check(TokenType.Dollar)) {
                advance();
                break; // end of side declaration
            }
            consume(TokenType.Identifier, "Erwartet Variablennamen nach Typ-Deklaration");
            String name = prev.lexeme;
            if (isGlobal) {
                // Globals get their value through SetGlobal in the main program's code, so a
                // declaration without = emits nothing.
                int gidx = declareGlobal(name, type, false, customTypeRoutine);
                if (match(TokenType.Equal)) {
                    int base = nextReg;
                    int r = parseExpr();
                    // Runtime Type-Check auf Zuweisungstyp anwenden
                    if (customTypeRoutine > 0) {
                        // For globals only custom types are checked. The CheckType operand is the
                        // type routine's index plus 4 for a custom type (routine 3 gives 7), and
                        // the VarType ordinal for a built-in type. Every CheckType site uses this
                        // same encoding.
                        emitAbx(Op.CheckType, r, customTypeRoutine + 4);
                    }
                    emitAbx(Op.SetGlobal, r, gidx);
                    freeRegsTo(base);
                }
            } else {
                // The register is allocated before the initializer, so the expression's
                // temporaries sit above it and freeRegsTo(reg + 1) keeps only the variable.
                int reg = declareLocal(name, type, false, customTypeRoutine);
                if (match(TokenType.Equal)) {
                    int exprReg = parseExpr();
                    if (exprReg != reg) {
                        emitAbc(Op.Move, reg, exprReg, 0);
                    }
                    // Plain object locals without a custom type get no check.
                    if (type != VarType.Object || customTypeRoutine > 0) {
                        emitAbx(Op.CheckType, reg, customTypeRoutine > 0 ? customTypeRoutine + 4 : type.ordinal());
                    }
                    freeRegsTo(reg + 1);
                }
            }
        } while (match(TokenType.Comma));
    }

    /** Parst eine Konstantendeklaration: constant name = expr [, ...] */
    private void parseConstantDeclaration(boolean isGlobal) {
        do {
            if (check(TokenType.Dollar)) {
                advance();
                break;
            }
            consume(TokenType.Identifier, "Erwartet Konstantennamen nach 'constant'");
            String name = prev.lexeme;
            consume(TokenType.Equal, "Erwartet '=' nach Konstantennamen");
            if (isGlobal) {
                // The name is marked constant only after SetGlobal is emitted; from then on
                // parseIdentStatement refuses assignments to it.
                int gidx = declareGlobal(name, VarType.Object, false, 0);
                int base = nextReg;
                int r = parseExpr();
                emitAbx(Op.SetGlobal, r, gidx);
                prog.globals.get(gidx).isConstant = true;
                
                // Startwert merken, wenn der Ausdruck direkt als Literal geladen wurde
                List<Integer> code = currentRoutine().code;
                // Looks at the instruction before SetGlobal. If the expression was a single
                // literal loaded into r, its value becomes initialValue, which enum expressions
                // can read at compile time. constant A = 5 records 5, while constant B = A + 1
                // ends in Add and leaves initialValue as it was.
                if (code.size() >= 2) {
                    int last = code.get(code.size() - 2);
                    if (Instr.op(last) == Op.LoadImm && Instr.a(last) == r) {
                        prog.globals.get(gidx).initialValue = Value.fromInt(Instr.sbx(last));
                    } else if (Instr.op(last) == Op.LoadK && Instr.a(last) == r) {
                        prog.globals.get(gidx).initialValue = prog.constants.get(Instr.bx(last));
                    }
                }
                freeRegsTo(base);
            } else {
                // Local constants are registers flagged as constant; no initial value is recorded
                // for them.
                int reg = declareLocal(name, VarType.Object, true, 0);
                int exprReg = parseExpr();
                if (exprReg != reg) {
                    emitAbc(Op.Move, reg, exprReg, 0);
                }
                freeRegsTo(reg + 1);
            }
        } while (match(TokenType.Comma));
    }

    /** Parst die type enum-Konstrukt (am Parser als Subroutine typisiert). */
    private void parseEnumDeclaration(boolean isGlobal) {
        // Accepted heads are type enum Name, enum type Name, enum by ... type Name and plain enum,
        // each with an optional by [op] step.
        boolean isEnumType = (prev.type == TokenType.KwType);
        String enumTypeName = "";
        if (isEnumType) {
            consume(TokenType.KwEnum, "Erwartet 'enum' nach 'type'");
            consume(TokenType.Identifier, "Erwartet Typnamen nach 'type enum'");
            enumTypeName = prev.lexeme;
        } else if (match(TokenType.KwType)) {
            isEnumType = true;
            consume(TokenType.Identifier, "Erwartet Typnamen nach 'enum type'");
            enumTypeName = prev.lexeme;
        }

        // Schrittweitenkonfiguration "by <val>" oder "by * <val>"
        char stepOp = '+';
        // Without by the step is + 1. by 2 keeps + and sets the step to 2.
        double stepVal = 1.0;
        if (match(TokenType.KwBy)) {
            if (match(TokenType.Plus)) stepOp = '+';
            else if (match(TokenType.Minus)) stepOp = '-';
            else if (match(TokenType.Star)) stepOp = '*';
            else if (match(TokenType.Slash)) stepOp = '/';
            if (match(TokenType.IntLiteral)) {
                stepVal = prev.intVal;
            } else if (match(TokenType.FloatLiteral)) {
                stepVal = prev.floatVal;
            } else {
                error("Erwartet Schrittweite nach 'enum by'");
            }
        }

        // Wenn type enum benutzt wird, sollte es nach "by" danach stehen bzw. davor
        if (!isEnumType && match(TokenType.KwType)) {
            isEnumType = true;
            consume(TokenType.Identifier, "Erwartet Typnamen nach 'enum by ... type'");
            enumTypeName = prev.lexeme;
        }

        // Each member takes the running value, which is then advanced by the step: enum by * 2 A,
        // B, C gives 1, 2 and 4.
        double currentVal = 1.0; // Zählung beginnt bei 1
        List<Value> enumVals = new ArrayList<>();
        while (!check(TokenType.KwEnd)) {
            if (check(TokenType.Dollar)) {
                advance();
                break;
            }
            consume(TokenType.Identifier, "Erwartet Bezeichner in 'enum'");
            String name = prev.lexeme;

            // Konstanten-Erkennung mit strikter Auswertung
            // von reinen Arithmetiken und algebraischen Ausdrücken (+, -, *, /)
            if (match(TokenType.Equal)) {
                // Mini-Evaluator für rein algebraische ENUM-Ausdrücke
                class ConstEval {
                    /**
                     * A factor is an optional minus followed by an integer, a float, or the name
                     * of a global whose initialValue is known. Anything else sends the whole
                     * expression to runtime code.
                     */
                    boolean parseFactor(double[] out) {
                        boolean invert = match(TokenType.Minus);
                        if (match(TokenType.IntLiteral)) {
                            out[0] = invert ? -prev.intVal : prev.intVal;
                            return true;
                        }
                        if (match(TokenType.FloatLiteral)) {
                            double val = prev.floatVal;
                            out[0] = invert ? -val : val;
                            return true;
                        }
                        if (match(TokenType.Identifier)) {
                            int g = resolveGlobal(prev.lexeme);
                            if (g >= 0 && !prog.globals.get(g).initialValue.isNone()) {
                                double val = prog.globals.get(g).initialValue.asDouble();
                                out[0] = invert ? -val : val;
                                return true;
                            }
                        }
                        return false;
                    }
                }
                ConstEval ce = new ConstEval();
                // Stand des Lexers sichern, damit der Fallback den ganzen Ausdruck neu parst
                Lexer exprLexer = lexer.copy();
                // The tokens around the cursor are saved with the lexer copy so all three can be
                // restored if the expression is not constant.
                Token exprCurr = curr, exprPrev = prev;
                double[] accum = new double[1];
                boolean constOk = ce.parseFactor(accum);
                if (constOk) {
                    // Weitere Operanden links-assoziativ verrechnen
                    while (check(TokenType.Plus) || check(TokenType.Minus) || check(TokenType.Star) || check(TokenType.Slash)) {
                        // Operators combine strictly left to right, so = 2 + 3 * 4 gives 20.
                        TokenType op = curr.type;
                        advance();
                        double[] rhs = new double[1];
                        if (!ce.parseFactor(rhs)) {
                            constOk = false;
                            break;
                        }
                        if (op == TokenType.Plus) accum[0] += rhs[0];
                        else if (op == TokenType.Minus) accum[0] -= rhs[0];
                        else if (op == TokenType.Star) accum[0] *= rhs[0];
                        else if (op == TokenType.Slash) {
                            // Division by zero leaves the accumulator unchanged.
                            if (rhs[0] != 0) accum[0] /= rhs[0];
                        }
                    }
                }
                if (!constOk) {
                    // Nicht rein algebraisch (Runtime-Aufruf o.ä.): Kompiliere den Ausdruck
                    lexer = exprLexer;
                    curr = exprCurr;
                    prev = exprPrev;
                    // The expression is compiled as runtime code and stored as a constant atom.
                    // Such a member is not added to the type's values, and the counter is neither
                    // set nor stepped, so in enum A, B = f(), C the member C gets 2.
                    int base = nextReg;
                    int r = parseExpr();
                    if (isGlobal) {
                        int gidx = declareGlobal(name, VarType.Atom, true, 0);
                        emitAbx(Op.SetGlobal, r, gidx);
                    }
                    freeRegsTo(base);
                    if (!isGlobal) {
                        emitAbc(Op.Move, declareLocal(name, VarType.Atom, true, 0), r, 0);
                    }
                    // consume comma if present
                    if (match(TokenType.Comma)) continue;
                    else break;
                }
                // An explicit value resets the counter, so later members continue from it: enum A
                // = 10, B gives 10 and 11.
                currentVal = accum[0];
            }

            // Atom value
            Value enumV = (currentVal == Math.floor(currentVal) && !Double.isInfinite(currentVal))
                    ? Value.fromInt((long) currentVal)
                    : Value.fromFloat(currentVal);

            // Only members with a compile-time value join the set that the synthesized type
            // routine tests against.
            if (isEnumType) {
                enumVals.add(enumV);
            }

            if (isGlobal) {
                // Global members record initialValue so later constants and enum expressions can
                // use them, and they also store the value at runtime. enum by / 2 A, B, C loads 1
                // as an immediate and 0.5 and 0.25 as float constants, because non-integral values
                // become floats.
                int gidx = declareGlobal(name, VarType.Atom, false, 0);
                prog.globals.get(gidx).initialValue = enumV;
                int base = nextReg;
                int r = allocReg();
                // Integers that fit the signed 16-bit immediate field avoid a constant-pool entry.
                if (enumV.isInt() && enumV.asInt() >= -32768 && enumV.asInt() <= 32767) {
                    emitAsbx(Op.LoadImm, r, (int) enumV.asInt());
                } else {
                    int k = addConstant(enumV);
                    emitAbx(Op.LoadK, r, k);
                }
                emitAbx(Op.SetGlobal, r, gidx);
                prog.globals.get(gidx).isConstant = true;
                freeRegsTo(base);
            } else {
                // Local members get their own constant registers, loaded in place.
                int reg = declareLocal(name, VarType.Atom, true, 0);
                if (enumV.isInt() && enumV.asInt() >= -32768 && enumV.asInt() <= 32767) {
                    emitAsbx(Op.LoadImm, reg, (int) enumV.asInt());
                } else {
                    int k = addConstant(enumV);
                    emitAbx(Op.LoadK, reg, k);
                }
            }

            // Automatische Fortschreibung des Atom-Startwerts
            switch (stepOp) {
                case '+': currentVal += stepVal; break;
                case '-': currentVal -= stepVal; break;
                case '*': currentVal *= stepVal; break;
                case '/': if (stepVal != 0.0) currentVal /= stepVal; break;
            }

            if (match(TokenType.Comma)) {
                continue;
            } else {
                break;
            }
        }

        if (isEnumType) {
            // A type enum's list must end with end type.
            consume(TokenType.KwEnd, "Erwartet 'end type' nach 'enum type'");
            consume(TokenType.KwType, "Erwartet 'type' nach 'end'");

            // Finde oder deklariere forward Routine für enumTypeName
            int rIdx = getOrDeclareForwardRoutine(enumTypeName, true);
            // Reuses the prescanner's stub when there is one, so references emitted earlier
            // already point at this index.
            Bytecode.RoutineProto rt = prog.routines.get(rIdx);
            rt.isFunction = true;
            rt.isType = true;
            rt.isDefined = true;
            rt.minArity = 1;
            rt.arity = 1;
            // The body is written straight into the routine's code instead of through emit(),
            // because currentRoutineIdx still names the enclosing routine.
            rt.maxRegs = 4;
            rt.paramTypes.clear();
            rt.paramTypes.add(VarType.Object);
            rt.paramCustomTypeRoutine.clear();
            rt.paramCustomTypeRoutine.add(0);
            rt.paramDefaults.clear();
            rt.paramDefaults.add(new Bytecode.ParamDefault());
            rt.code.clear();
            rt.lines.clear();

            // Synthetisiere den Funktionsbody:
            // Parameter v liegt in Register 0, wird nach Register 2 kopiert
            // Enum-Werte-Sequenz in Register 3 laden
            // find(v, seq) nach Register 1 und Register 1 zurückgeben
            Sequence seq = new Sequence(enumVals.size());
            for (Value v : enumVals) {
                seq.add(v);
            }
            int k = addConstant(Value.fromSeq(seq));
            rt.code.add(Instr.makeAbc(Op.Move, 2, 0, 0)); // Move Reg 2 = Param v
            rt.lines.add(prev.line);
            rt.code.add(Instr.makeAbx(Op.LoadK, 3, k)); // Load Enum Seq constant to Reg 3
            rt.lines.add(prev.line);
            // The builtin's arguments sit in the registers right after its destination, here 2 and
            // 3, with the count 2 in operand C. Builtin calls in expressions and statements lay
            // out their arguments the same way.
            rt.code.add(Instr.makeAbc(Op.Builtin, 1, BuiltinId.Find.ordinal(), 2)); // find(v, seq)
            rt.lines.add(prev.line);
            rt.code.add(Instr.makeAbc(Op.Return, 1, 1, 0)); // return Reg 1
            rt.lines.add(prev.line);
            rt.invalidateFastCache();
        }
    }

    /** Parst eine Prozedur- oder Funktionsdeklaration. */
    private void parseRoutineDeclaration(boolean isFunction, boolean isType) {
        // Parses the name, the parameter list, the default-value preamble, the parameter checks
        // and the body into the routine's own entry, then restores the enclosing compiler state.
        consume(TokenType.Identifier, "Erwartet Routinennamen");
        String rname = prev.lexeme;

        // Finde existierenden unaufgelösten Stub
        int existingIdx = -1;
        // An undefined stub with this name in this file, made by the prescanner or by an earlier
        // call, is taken over so code emitted before it keeps the right index. Otherwise a new
        // entry is appended.
        for (int i = prog.routines.size() - 1; i >= 1; i--) {
            Bytecode.RoutineProto r = prog.routines.get(i);
            if (r.name.equals(rname) && r.file.equals(currentFile) && !r.isDefined) {
                existingIdx = i;
                break;
            }
        }

        int routineIdx;
        if (existingIdx >= 0) {
            routineIdx = existingIdx;
        } else {
            Bytecode.RoutineProto proto = new Bytecode.RoutineProto();
            proto.name = rname;
            routineIdx = prog.routines.size();
            prog.routines.add(proto);
        }

        Bytecode.RoutineProto rt = prog.routines.get(routineIdx);
        rt.name = rname;
        rt.ns = currentNs;
        rt.file = currentFile;
        rt.isFunction = isFunction;
        rt.isType = isType;
        rt.isDefined = true;
        // Export and override flags already on the stub are kept and may be raised by this
        // declaration's modifiers.
        rt.isExported = rt.isExported || currentDeclExported;
        rt.isOverride = rt.isOverride || currentDeclOverride;

        // Arity, parameter data and code are rebuilt from scratch.
        rt.minArity = 0;
        rt.arity = 0;
        rt.paramTypes.clear();
        rt.paramCustomTypeRoutine.clear();
        rt.paramDefaults.clear();
        rt.code.clear();
        rt.lines.clear();
        rt.invalidateFastCache();

        // Scoping-Kontext sichern
        int savedRoutine = currentRoutineIdx;
        // Per-routine state is saved so the enclosing routine or main program continues intact
        // afterwards.
        List<LocalVar> savedLocals = locals;
        int savedDepth = scopeDepth;
        int savedNext = nextReg;
        int savedMax = maxReg;
        List<LoopContext> savedLoops = loops;
        Map<String, Integer> savedLabels = labelTargets;
        List<PendingGoto> savedGotos = pendingGotos;

        currentRoutineIdx = routineIdx;
        locals = new ArrayList<>();
        // Registers restart at 0 and parameters are declared first, so parameter i lives in
        // register i. The entry type checks below rely on that.
        scopeDepth = 1; // Parameter live in Depth 1!
        nextReg = 0;
        maxReg = 0;
        loops = new ArrayList<>();
        labelTargets = new HashMap<>();
        pendingGotos = new ArrayList<>();

        // Parameterlisten-Parsing
        List<SavedDefaultExpr> savedDefaults = new ArrayList<>();
        consume(TokenType.LParen, "Erwartet '(' nach Routinennamen");
        if (!check(TokenType.RParen)) {
            boolean seenDefault = false;
            do {
                if (check(TokenType.Dollar)) {
                    advance();
                    break;
                }
                VarType ptype = VarType.Object;
                int customT = 0;

                if (match(TokenType.KwObject)) ptype = VarType.Object;
                else if (match(TokenType.KwAtom)) ptype = VarType.Atom;
                else if (match(TokenType.KwInteger)) ptype = VarType.Integer;
                else if (match(TokenType.KwSequence)) ptype = VarType.Sequence;
                else if (check(TokenType.Identifier)) {
                    // A type given by name, optionally as ns:name, becomes a custom check only if
                    // it resolves to a type routine; otherwise the parameter is an unchecked
                    // object.
                    advance();
                    String tname = prev.lexeme;
                    String tns = "";
                    if (match(TokenType.Colon)) {
                        tns = tname;
                        if (match(TokenType.Identifier) || match(TokenType.KwObject) || match(TokenType.KwAtom) || match(TokenType.KwInteger) || match(TokenType.KwSequence)) {
                            tname = prev.lexeme;
                        }
                    }
                    int tid = resolveRoutine(tname, tns);
                    if (tid >= 0 && prog.routines.get(tid).isType) customT = tid;
                    ptype = VarType.Object;
                } else {
                    errorAt(curr, "Erwartet Parametertyp (integer, atom, sequence, object)");
                }

                consume(TokenType.Identifier, "Erwartet Parameternamen");
                int preg = declareLocal(prev.lexeme, ptype, false, customT);

                Bytecode.ParamDefault pdef = new Bytecode.ParamDefault();
                if (match(TokenType.Equal)) {
                    seenDefault = true;
                    pdef.hasDefault = true;
                    // Lexer-State sichern, damit der Default-Ausdruck später im Body-Preamble
                    // vollständig und unverändert (inkl. Mehrfach-Token-Ausdrücken wie
                    // `$[2..3]`) ausgewertet werden kann. `lexer.copy()`
                    // ist eine Deep-Kopie, unabhängig vom weiteren Lexer-Fortschritt.
                    savedDefaults.add(new SavedDefaultExpr(preg, lexer, curr));
                    // Wir müssen den Default-Ausdruck überspringen!
                    int pdepth = 0;
                    // The default's tokens are skipped up to the comma or closing parenthesis at
                    // bracket depth 0, since the preamble compiles them later.
                    while (!check(TokenType.Eof)) {
                        if (check(TokenType.LParen) || check(TokenType.LBrace) || check(TokenType.LBracket)) {
                            pdepth++;
                            advance();
                        } else if (check(TokenType.RParen) || check(TokenType.RBrace) || check(TokenType.RBracket)) {
                            if (pdepth == 0) break;
                            pdepth--;
                            advance();
                        } else if (pdepth == 0 && check(TokenType.Comma)) {
                            break;
                        } else {
                            advance();
                        }
                    }
                }

                // Parameter metadata is appended in declaration order, matching the parameters'
                // registers.
                currentRoutine().paramTypes.add(ptype);
                currentRoutine().paramCustomTypeRoutine.add(customT);
                currentRoutine().paramDefaults.add(pdef);
                // minArity counts parameters before the first default. Once a parameter has a
                // default, later ones never count.
                if (!seenDefault) currentRoutine().minArity++;
                currentRoutine().arity++;
            } while (match(TokenType.Comma));
        }
        consume(TokenType.RParen, "Erwartet ')' nach Parameterliste");

        // Wenn vorhanden, den Default-Ausdruck zu Beginn der Routine auswerten!
        if (!savedDefaults.isEmpty()) {
            // Lexer-State in einem unabhängigen Deep-Copy sichern, damit die Auswertung
            // der Default-Werte im Preamble den Source-Cursor nicht verfälscht.
            Lexer bodyLexer = lexer.copy();
            // The cursor just after ) is saved so the body is parsed from there once the defaults
            // are compiled.
            Token bodyCurr = curr;
            Token bodyPrev = prev;
            // Speichere Top-Level Include-Stack, falls parseExpr im Preamble ein Include linked
            List<IncludeFrame> savedIncStack = includeStack;
            // An empty include stack stops an end of input met inside a default expression from
            // popping the enclosing files' include frames.
            includeStack = new ArrayList<>();

            for (SavedDefaultExpr sdef : savedDefaults) {
                // Each default is parsed from a fresh copy of its saved lexer inside the new
                // routine's scope, so it may refer to earlier parameters.
                lexer = sdef.lexer.copy();
                curr = sdef.curr;
                // Wenn param == NONE, werten wir aus!
                int skipJmp = emitJump(Op.JmpIfNotNone, sdef.paramReg);
                // Callers pass None for omitted arguments, so the default is only computed when
                // the argument is missing. The jump skips past the final Move.
                int base = nextReg;
                int valReg = parseExpr();
                // A default that is just an earlier parameter yields that parameter's register, so
                // the Move copies it.
                if (valReg != sdef.paramReg) {
                    emitAbc(Op.Move, sdef.paramReg, valReg, 0);
                }
                freeRegsTo(base);
                patchJump(skipJmp);
            }

            // Stelle Lexer-Zustand nach Default-Evaluierung wieder her
            includeStack = savedIncStack;
            lexer = bodyLexer;
            curr = bodyCurr;
            prev = bodyPrev;
        }

        // Check parameter types at routine entry
        for (int i = 0; i < currentRoutine().arity; i++) {
            // The checks run after the defaults, so a defaulted value is checked as well.
            VarType pt = currentRoutine().paramTypes.get(i);
            int ct = currentRoutine().paramCustomTypeRoutine.get(i);
            if (pt != VarType.Object || ct > 0) {
                emitAbx(Op.CheckType, i, ct > 0 ? ct + 4 : pt.ordinal());
            }
        }

        // Body parsen bis "end [procedure|function|type]"
        while (!check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
            parseStatement();
        }
        // The closing keyword must match the kind: end type, end function or end procedure.
        consume(TokenType.KwEnd, "Erwartet 'end' am Ende der Routine");
        // Wiederholungs-Keyword nach 'end' erwarten
        if (isType) {
            consume(TokenType.KwType, "Erwartet 'type' nach 'end'");
        } else if (isFunction) {
            consume(TokenType.KwFunction, "Erwartet 'function' nach 'end'");
        } else {
            consume(TokenType.KwProcedure, "Erwartet 'procedure' nach 'end'");
        }

        // Goto-Ziele im Körper der Routine auflösen
        for (PendingGoto pg : pendingGotos) {
            // Labels and gotos of this routine are resolved before the saved maps come back.
            Integer target = labelTargets.get(pg.label);
            if (target == null) {
                error("Goto-Ziel-Label '" + pg.label + "' nicht in Routine gefunden");
                continue;
            }
            patchJumpTo(pg.jmpOffset, target);
        }

        // Implizites return am Ende des Bytecodes
        emitAbc(Op.Return, 0, 0, 0);

        // Kontext wiederherstellen
        currentRoutineIdx = savedRoutine;
        // All saved state is restored, including nextReg and maxReg of the enclosing routine.
        locals = savedLocals;
        scopeDepth = savedDepth;
        nextReg = savedNext;
        maxReg = savedMax;
        loops = savedLoops;
        labelTargets = savedLabels;
        pendingGotos = savedGotos;
    }

    /**
     * Layout: the condition, a JmpFalse to the next branch, the branch body and a Jmp to the end,
     * repeated for each elsif; without else the last JmpFalse goes to the end. An exit or break
     * aimed at the if context also lands at the end.
     */
    private void parseIfStatement() {
        List<Integer> endJumps = new ArrayList<>();
        int base = nextReg;
        int condReg = parseCondition();

        String label = "";
        // A label may follow the condition or then; the later one wins.
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            label = prev.strVal;
        }

        consume(TokenType.KwThen, "Erwartet 'then' nach 'if'-Bedingung");
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            label = prev.strVal;
        }

        LoopContext ctx = new LoopContext(label, false, true, scopeDepth, 0, 0);
        loops.add(ctx);

        // This JmpFalse is retargeted at the next elsif or else test, or at the end.
        int falseJmp = emitJump(Op.JmpFalse, condReg);
        // The condition's registers can be released once the jump that reads them is emitted.
        freeRegsTo(base);

        beginScope();
        while (!check(TokenType.KwElsif) && !check(TokenType.KwElse) && !check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
            parseStatement();
        }
        endScope();

        while (match(TokenType.KwElsif)) {
            // Each new branch first closes the previous one with a jump to the end, then becomes
            // the target of the previous JmpFalse.
            endJumps.add(emitJump(Op.Jmp, 0));
            patchJump(falseJmp);

            int ebase = nextReg;
            int econd = parseCondition();
            consume(TokenType.KwThen, "Erwartet 'then' nach 'elsif'-Bedingung");
            falseJmp = emitJump(Op.JmpFalse, econd);
            freeRegsTo(ebase);

            beginScope();
            while (!check(TokenType.KwElsif) && !check(TokenType.KwElse) && !check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
                parseStatement();
            }
            endScope();
        }

        if (match(TokenType.KwElse)) {
            endJumps.add(emitJump(Op.Jmp, 0));
            // The else body starts where the last failed condition jumps.
            patchJump(falseJmp);
            beginScope();
            while (!check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
                parseStatement();
            }
            endScope();
        } else {
            // With no else, a false last condition skips straight to the end.
            patchJump(falseJmp);
        }

        loops.remove(loops.size() - 1);
        consume(TokenType.KwEnd, "Erwartet 'end' nach 'if'-Block");
        consume(TokenType.KwIf, "Erwartet 'if' nach 'end'");

        for (int jmp : endJumps) {
            patchJump(jmp);
        }
        
        // Link exits
        for (int jmp : ctx.exitJumps) {
            // Exit and break jumps filed with this if context leave the whole statement.
            patchJump(jmp);
        }
    }

    /**
     * Layout: an entry Jmp, the condition at loopStart, a JmpFalse to the exit, the body, and a
     * Jmp back to loopStart. Without entry, the entry jump is patched to loopStart, the very next
     * instruction. With entry, it lands at the entry marker inside the body, so the first pass
     * runs only the code after the marker before the condition is tested.
     */
    private void parseWhileStatement() {
        boolean hasWithEntry = false;
        String label = "";

        if (match(TokenType.KwWith)) {
            consume(TokenType.KwEntry, "Erwartet 'entry' nach 'with' in 'while'");
            hasWithEntry = true;
        } else if (match(TokenType.KwEntry)) {
            hasWithEntry = true;
        }

        // JMP auf die Condition
        int entryJmp = emitJump(Op.Jmp, 0);

        // Continue jumps and the back jump return here to test the condition again.
        int loopStart = currentRoutine().code.size();
        int base = nextReg;
        int condReg = parseCondition();

        // with entry, entry and a label may also follow the condition.
        while (match(TokenType.KwWith) || match(TokenType.KwEntry) || match(TokenType.KwLabel)) {
            if (prev.type == TokenType.KwWith) {
                consume(TokenType.KwEntry, "Erwartet 'entry' nach 'with'");
                hasWithEntry = true;
            } else if (prev.type == TokenType.KwEntry) {
                hasWithEntry = true;
            } else {
                consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
                label = prev.strVal;
            }
        }

        consume(TokenType.KwDo, "Erwartet 'do' nach 'while'-Bedingung");
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            label = prev.strVal;
        }

        // Falls kein "with entry" gesetzt ist, setze den Initialjump auf die Condition
        if (!hasWithEntry) {
            // With offset 0 the entry jump simply falls through into the condition.
            patchJumpTo(entryJmp, loopStart);
        }

        int exitJmp = emitJump(Op.JmpFalse, condReg);
        freeRegsTo(base);

        // Retry jumps return here, past the condition, while continue jumps re-test it at
        // loopStart.
        int bodyStart = currentRoutine().code.size();

        beginScope();
        LoopContext ctx = new LoopContext(label, false, false, scopeDepth, loopStart, bodyStart);
        loops.add(ctx);

        boolean patchedEntry = !hasWithEntry;

        while (!check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
            // Only the first entry marker takes the entry jump.
            if (match(TokenType.KwEntry)) {
                if (!patchedEntry) {
                    patchJump(entryJmp);
                    patchedEntry = true;
                }
            } else {
                parseStatement();
            }
        }

        // with entry without a marker in the body behaves like a plain while.
        if (!patchedEntry) {
            patchJumpTo(entryJmp, loopStart);
        }

        LoopContext finishedCtx = loops.remove(loops.size() - 1);
        endScope();
        consume(TokenType.KwEnd, "Erwartet 'end' nach 'while'-Schleife");
        consume(TokenType.KwWhile, "Erwartet 'while' nach 'end'");

        // The back jump goes to the condition, and the exit jump lands just after it.
        int backJmp = emitJump(Op.Jmp, 0);
        patchJumpTo(backJmp, loopStart);
        patchJump(exitJmp);

        // Auflösen aller Sprünge
        for (int jmp : finishedCtx.exitJumps) {
            patchJump(jmp);
        }
        for (int jmp : finishedCtx.continueJumps) {
            patchJumpTo(jmp, loopStart);
        }
        for (int jmp : finishedCtx.retryJumps) {
            patchJumpTo(jmp, bodyStart);
        }
    }

    /**
     * The loop variable, limit and step sit in three consecutive registers starting at loopReg,
     * and ForPrep and ForLoop name only loopReg. ForPrep's offset points past the ForLoop, and
     * ForLoop's offset points back to the body start. continue goes to the ForLoop, retry to the
     * body start and exit past the loop.
     */
    private void parseForStatement() {
        consume(TokenType.Identifier, "Erwartet Laufvariable nach 'for'");
        String varName = prev.lexeme;
        consume(TokenType.Equal, "Erwartet '=' nach Laufvariable in 'for'");

        beginScope();
        int loopReg = declareLocal(varName, VarType.Atom, false, 0);
        // Laufvariable, Limit und Schrittweite belegen drei aufeinanderfolgende Register
        locals.get(locals.size() - 1).reservedRegs = 3;

        int limitReg = allocReg();
        int stepReg = allocReg();

        // Start, limit and step are evaluated with temporaries above the three reserved registers,
        // then moved into place.
        int startVal = parseExpr();
        if (startVal != loopReg) {
            emitAbc(Op.Move, loopReg, startVal, 0);
        }
        freeRegsTo(stepReg + 1);

        consume(TokenType.KwTo, "Erwartet 'to' in 'for'-Schleife");
        int limVal = parseExpr();
        if (limVal != limitReg) {
            emitAbc(Op.Move, limitReg, limVal, 0);
        }
        freeRegsTo(stepReg + 1);

        if (match(TokenType.KwBy)) {
            int stVal = parseExpr();
            if (stVal != stepReg) {
                emitAbc(Op.Move, stepReg, stVal, 0);
            }
            freeRegsTo(stepReg + 1);
        } else {
            // Without by the step is 1.
            emitAsbx(Op.LoadImm, stepReg, 1);
        }

        String label = "";
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            label = prev.strVal;
        }

        consume(TokenType.KwDo, "Erwartet 'do' in 'for'-Schleife");
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            label = prev.strVal;
        }

        // Its offset is patched once the ForLoop after the body exists.
        int prepJmp = emitJump(Op.ForPrep, loopReg);
        int bodyStart = currentRoutine().code.size();

        LoopContext ctx = new LoopContext(label, true, false, scopeDepth, 0, bodyStart);
        loops.add(ctx);

        while (!check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
            parseStatement();
        }

        LoopContext finishedCtx = loops.remove(loops.size() - 1);
        consume(TokenType.KwEnd, "Erwartet 'end' nach 'for'-Schleife");
        consume(TokenType.KwFor, "Erwartet 'for' nach 'end'");

        int stepPos = currentRoutine().code.size(); // continue springt hierher!
        int loopJmp = emitJump(Op.ForLoop, loopReg);
        // ForLoop jumps back to the first body instruction.
        patchJumpTo(loopJmp, bodyStart);
        patchJump(prepJmp);

        for (int jmp : finishedCtx.continueJumps) {
            patchJumpTo(jmp, stepPos);
        }
        for (int jmp : finishedCtx.retryJumps) {
            patchJumpTo(jmp, bodyStart);
        }
        for (int jmp : finishedCtx.exitJumps) {
            patchJump(jmp);
        }

        endScope();
    }

    /**
     * Layout: an optional entry Jmp, the body from bodyStart, the until condition at condPos, then
     * a JmpFalse back to bodyStart, so the body repeats while the condition is false. Without
     * until the back jump is unconditional. continue goes to condPos, retry to bodyStart and exit
     * past the loop.
     */
    private void parseLoopUntilStatement() {
        String label = "";
        boolean hasEntry = false;
        while (match(TokenType.KwWith) || match(TokenType.KwEntry) || match(TokenType.KwLabel)) {
            if (prev.type == TokenType.KwWith) {
                // with alone is accepted in the same way as with entry.
                match(TokenType.KwEntry);
                hasEntry = true;
            } else if (prev.type == TokenType.KwEntry) {
                hasEntry = true;
            } else {
                consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
                label = prev.strVal;
            }
        }
        consume(TokenType.KwDo, "Erwartet 'do' nach 'loop'");
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            label = prev.strVal;
        }

        int entryJmp = -1;
        if (hasEntry) {
            entryJmp = emitJump(Op.Jmp, 0);
        }

        int bodyStart = currentRoutine().code.size();
        beginScope();
        LoopContext ctx = new LoopContext(label, false, false, scopeDepth, 0, bodyStart);
        loops.add(ctx);

        int entryPos = -1;
        while (!check(TokenType.KwUntil) && !check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
            if (match(TokenType.KwEntry)) {
                entryPos = currentRoutine().code.size();
            } else {
                parseStatement();
            }
        }

        if (hasEntry && entryJmp >= 0) {
            // The entry jump lands at the entry marker, or at the body start when the body has
            // none. A later marker overrides an earlier one.
            patchJumpTo(entryJmp, entryPos >= 0 ? entryPos : bodyStart);
        }

        int condReg = -1;
        int condPos = currentRoutine().code.size();
        if (match(TokenType.KwUntil)) {
            condPos = currentRoutine().code.size();
            int base = nextReg;
            condReg = parseCondition();
            freeRegsTo(base);
        }

        consume(TokenType.KwEnd, "Erwartet 'end loop'");
        consume(TokenType.KwLoop, "Erwartet 'loop' nach 'end'");

        // The context is popped before the back jump is emitted, since its lists are only patched
        // afterwards.
        LoopContext finishedCtx = loops.remove(loops.size() - 1);
        endScope();

        // The condition register was released but nothing has overwritten it before this jump
        // reads it.
        if (condReg >= 0) {
            int backJmp = emitJump(Op.JmpFalse, condReg);
            patchJumpTo(backJmp, bodyStart);
        } else {
            int backJmp = emitJump(Op.Jmp, 0);
            patchJumpTo(backJmp, bodyStart);
        }

        for (int jmp : finishedCtx.continueJumps) {
            patchJumpTo(jmp, condPos);
        }
        for (int jmp : finishedCtx.retryJumps) {
            patchJumpTo(jmp, bodyStart);
        }
        for (int jmp : finishedCtx.exitJumps) {
            patchJump(jmp);
        }
    }

    /**
     * Only opens a scope. No jump context is pushed, so exit, continue and retry inside it target
     * the enclosing construct.
     */
    private void parseBlockStatement() {
        beginScope();
        while (!check(TokenType.Eof) && !check(TokenType.KwEnd)) {
            parseStatement();
        }
        consume(TokenType.KwEnd, "Erwartet 'end block'");
        consume(TokenType.KwBlock, "Erwartet 'block' nach 'end'");
        endScope();
    }

    /**
     * {a, ?, c} = f() assigns elements 1 and 3 of the result to a and c and skips element 2. Each
     * target is resolved as a local first, then as a global.
     */
    private void parseMultiAssignment() {
        List<String> targetVars = new ArrayList<>();
        List<Integer> skipIndices = new ArrayList<>();
        int elemIdx = 1; // 1-based index
        do {
            if (match(TokenType.Question)) {
                skipIndices.add(elemIdx);
                targetVars.add("");
            } else {
                consume(TokenType.Identifier, "Erwartet Variablenname in Mehrfachzuweisung");
                targetVars.add(prev.lexeme);
            }
            elemIdx++;
        } while (match(TokenType.Comma));
        consume(TokenType.RBrace, "Erwartet '}' nach Mehrfachzuweisung");
        consume(TokenType.Equal, "Erwartet '=' nach '{...}'");
        
        int base = nextReg;
        int rhsReg = parseExpr();
        for (int i = 0; i < targetVars.size(); i++) {
            if (targetVars.get(i).isEmpty()) continue; // skip '?'
            String vname = targetVars.get(i);
            int idxVal = i + 1;
            // Each element is read with its 1-based index through GetIdx into a fresh register.
            int idxReg = allocReg();
            emitAsbx(Op.LoadImm, idxReg, (short) idxVal);
            int elemReg = allocReg();
            emitAbc(Op.GetIdx, elemReg, rhsReg, idxReg);
            
            // Assign it
            int loc = resolveLocal(vname);
            // A local gets the element by Move; a global gets it by SetGlobal.
            if (loc >= 0) {
                emitAbc(Op.Move, locals.get(loc).reg, elemReg, 0);
            } else {
                int glob = resolveGlobal(vname);
                if (glob >= 0) {
                    emitAbx(Op.SetGlobal, elemReg, glob);
                } else {
                    error("Unbekannte Variable '" + vname + "' in Mehrfachzuweisung");
                }
            }
        }
        freeRegsTo(base);
    }

    /**
     * The value is copied once into an anonymous local, whose empty name no identifier can look
     * up. For each value, a case emits EqualObj into a temporary and a JmpTrue to its body, then a
     * Jmp to the next case's test. Each body ends with a jump to the end (the implicit break) or,
     * with fallthru, into the next case's body.
     */
    private void parseSwitchStatement() {
        int exprReg = parseExpr();
        beginScope();
        int switchReg = declareLocal("", VarType.Object, true, 0); // Anonymous internal switch key
        if (exprReg != switchReg) {
            emitAbc(Op.Move, switchReg, exprReg, 0);
        }

        boolean defaultFallthru = false;
        String label = "";

        while (match(TokenType.KwWith) || match(TokenType.KwWithout) || match(TokenType.KwLabel)) {
            if (prev.type == TokenType.KwWith) {
                consume(TokenType.KwFallthru, "Erwartet 'fallthru' nach 'with'");
                defaultFallthru = true;
            } else if (prev.type == TokenType.KwWithout) {
                consume(TokenType.KwFallthru, "Erwartet 'fallthru' nach 'without'");
                defaultFallthru = false;
            } else {
                consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
                label = prev.strVal;
            }
        }

        consume(TokenType.KwDo, "Erwartet 'do' in 'switch'-Anweisung");
        if (match(TokenType.KwLabel)) {
            consume(TokenType.StringLiteral, "Erwartet String-Literal nach 'label'");
            label = prev.strVal;
        }

        // break and each case's implicit break target this context.
        LoopContext ctx = new LoopContext(label, false, true, scopeDepth, 0, 0);
        loops.add(ctx);

        List<Integer> nextCaseJumps = new ArrayList<>();
        List<Integer> fallthruJumps = new ArrayList<>();
        // Je offenem ifdef: wurde schon ein Zweig übersetzt?
        List<Boolean> ifdefTakenStack = new ArrayList<>();

        // ifdef directives may surround whole cases. A copy of the lexer peeks past end to tell
        // end ifdef apart from end switch.
        while (check(TokenType.KwCase) || check(TokenType.KwIfdef) || check(TokenType.KwElsifdef) || check(TokenType.KwElsedef) || (check(TokenType.KwEnd) && lexer.copy().nextToken().type == TokenType.KwIfdef)) {
            if (match(TokenType.KwIfdef)) {
                // Tracks for each open ifdef whether a branch was taken, as the prescanner does. A
                // false branch is skipped, and when that skip consumed end ifdef its entry is
                // dropped at once.
                boolean cond = evalIfdefCondition();
                ifdefTakenStack.add(cond);
                if (!cond && skipIfdefBranch()) {
                    ifdefTakenStack.remove(ifdefTakenStack.size() - 1);
                }
                continue;
            }
            if (match(TokenType.KwElsifdef) || match(TokenType.KwElsedef)) {
                boolean cond = prev.type == TokenType.KwElsedef || evalIfdefCondition();
                boolean taken = !ifdefTakenStack.isEmpty() && ifdefTakenStack.get(ifdefTakenStack.size() - 1);
                if (!taken && cond) {
                    if (!ifdefTakenStack.isEmpty()) ifdefTakenStack.set(ifdefTakenStack.size() - 1, true);
                } else if (skipIfdefBranch() && !ifdefTakenStack.isEmpty()) {
                    ifdefTakenStack.remove(ifdefTakenStack.size() - 1);
                }
                continue;
            }
            if (check(TokenType.KwEnd) && lexer.copy().nextToken().type == TokenType.KwIfdef) {
                advance(); // end
                advance(); // ifdef
                if (!ifdefTakenStack.isEmpty()) ifdefTakenStack.remove(ifdefTakenStack.size() - 1);
                continue;
            }
            // KwCase kommt hier garantiert vor
            advance();
            
            // 1. Sprünge zum nächsten case auflösen, falls vorhanden
            for (int jmp : nextCaseJumps) patchJump(jmp);
            // The previous case's "no match" jump lands at this case's test.
            nextCaseJumps.clear();

            // case else takes the previous fallthru jumps and ends the case list. Its body runs
            // into the end without a closing jump.
            if (match(TokenType.KwElse)) {
                match(TokenType.KwThen);
                for (int jmp : fallthruJumps) patchJump(jmp);
                fallthruJumps.clear();
                beginScope();
                while (!check(TokenType.KwCase) && !check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError) {
                    parseStatement();
                }
                endScope();
                break;
            } else {
                List<Integer> bodyJumps = new ArrayList<>();
                do {
                    int cbase = nextReg;
                    int valReg = parseExpr();
                    int cmpReg = allocReg();
                    // A temporary holds each comparison result so that the switch value and the
                    // case value stay untouched.
                    emitAbc(Op.EqualObj, cmpReg, switchReg, valReg);
                    bodyJumps.add(emitJump(Op.JmpTrue, cmpReg));
                    freeRegsTo(cbase);
                } while (match(TokenType.Comma));
                consume(TokenType.KwThen, "Erwartet 'then' nach 'case'-Werten");
                nextCaseJumps.add(emitJump(Op.Jmp, 0));

                // Matching values jump past the Jmp to the next test, to the body start, where a
                // fallthru from the previous body also lands.
                for (int jmp : bodyJumps) patchJump(jmp);
                for (int jmp : fallthruJumps) patchJump(jmp);
                fallthruJumps.clear();

                boolean caseHasFallthru = defaultFallthru;
                beginScope();
                while (!check(TokenType.KwCase) && !check(TokenType.KwEnd) && !check(TokenType.Eof) && !hadError && !check(TokenType.KwIfdef) && !check(TokenType.KwElsifdef) && !check(TokenType.KwElsedef)) {
                    // A fallthru statement anywhere in the body makes this case fall into the next
                    // body.
                    if (match(TokenType.KwFallthru)) {
                        caseHasFallthru = true;
                        continue;
                    }
                    parseStatement();
                }
                endScope();

                if (caseHasFallthru) {
                    // The fallthru jump is patched at the start of the next case's body, after
                    // that case's tests.
                    fallthruJumps.add(emitJump(Op.Jmp, 0));
                } else {
                    // Implizierter Break
                    loops.get(loops.size() - 1).exitJumps.add(emitJump(Op.Jmp, 0));
                }
            }
        }

        // Patch left-over case matching jumps to end of switch
        for (int jmp : nextCaseJumps) patchJump(jmp);
        // Jumps still open after the last case go to the end of the switch.
        for (int jmp : fallthruJumps) patchJump(jmp);

        // The switch context is popped before its exit jumps are patched to just past end switch.
        LoopContext finishedCtx = loops.remove(loops.size() - 1);
        consume(TokenType.KwEnd, "Erwartet 'end' nach 'switch'");
        consume(TokenType.KwSwitch, "Erwartet 'switch' nach 'end'");

        // Link break jumps and implicitly-breaking paths
        for (int jmp : finishedCtx.exitJumps) {
            patchJump(jmp);
        }

        endScope();
    }

    /**
     * Emits a placeholder Jmp and files it with the chosen context, which patches it when its
     * construct closes.
     */
    private void parseExitOrContinue(TokenType kind) {
        if (loops.isEmpty()) {
            error("Sprunganweisung außerhalb einer Schleife oder eines Blocks");
            return;
        }

        int targetIdx = -1;
        boolean hasDepth = false;
        long depth = 0;

        // A quoted label picks the innermost context with that label.
        if (match(TokenType.StringLiteral)) {
            String targetLabel = prev.strVal;
            for (int i = loops.size() - 1; i >= 0; i--) {
                if (targetLabel.equals(loops.get(i).label)) {
                    targetIdx = i;
                    break;
                }
            }
            if (targetIdx < 0) {
                error("Block-/Schleifen-Label '" + targetLabel + "' nicht gefunden");
                return;
            }
        } else {
            if (match(TokenType.Minus)) {
                consume(TokenType.IntLiteral, "Erwartet Zahl nach '-'");
                hasDepth = true;
                depth = -prev.intVal;
            } else if (match(TokenType.IntLiteral)) {
                hasDepth = true;
                depth = prev.intVal;
            }

            // Candidates are listed outermost first: if and switch contexts for break, loops for
            // the other keywords. When there is none of the wanted kind, the innermost context is
            // used.
            List<Integer> candidates = new ArrayList<>();
            for (int i = 0; i < loops.size(); i++) {
                if (kind == TokenType.KwBreak) {
                    if (loops.get(i).isSwitchOrIf) candidates.add(i);
                } else {
                    if (!loops.get(i).isSwitchOrIf) {
                        candidates.add(i);
                    }
                }
            }
            if (candidates.isEmpty()) {
                candidates.add(loops.size() - 1);
            }

            // The depth picks a candidate. No depth means the innermost, 0 the outermost. A
            // positive n counts outward with 1 as the innermost, and -n steps n out from the
            // innermost. Out-of-range values clamp to the outermost. With three nested loops, exit
            // 2 and exit -1 both pick the middle one.
            if (hasDepth) {
                if (depth == 0) {
                    targetIdx = candidates.get(0);
                } else if (depth > 0) {
                    int idx = candidates.size() - (int) depth;
                    if (idx < 0) idx = 0;
                    targetIdx = candidates.get(idx);
                } else {
                    int idx = (candidates.size() - 1) + (int) depth;
                    if (idx < 0) idx = 0;
                    targetIdx = candidates.get(idx);
                }
            } else {
                targetIdx = candidates.get(candidates.size() - 1);
            }
        }

        // The jump's offset stays 0 until the target construct patches it.
        int jmp = emitJump(Op.Jmp, 0);
        // exit and break share the exit list.
        if (kind == TokenType.KwExit || kind == TokenType.KwBreak) {
            loops.get(targetIdx).exitJumps.add(jmp);
        } else if (kind == TokenType.KwContinue) {
            loops.get(targetIdx).continueJumps.add(jmp);
        } else if (kind == TokenType.KwRetry) {
            loops.get(targetIdx).retryJumps.add(jmp);
        }
    }

    /**
     * The target is looked up by label name when the routine or the main program is finished, so
     * forward gotos work.
     */
    private void parseGotoStatement() {
        consume(TokenType.StringLiteral, "Erwartet Label-String nach 'goto'");
        String targetLbl = prev.strVal;
        int jmp = emitJump(Op.Jmp, 0);
        pendingGotos.add(new PendingGoto(targetLbl, jmp));
    }

    private void parseReturnStatement() {
        // A return in the main program halts it.
        if (currentRoutineIdx == 0) {
            // Return im Haupt-Script beendet das Programm
            emitAbc(Op.Halt, 0, 0, 0);
            return;
        }
        if (currentRoutine().isFunction) {
            int base = nextReg;
            int r = parseExpr();
            // A function returns the value in r with B = 1; a procedure emits Return 0, 0, 0.
            emitAbc(Op.Return, r, 1, 0);
            freeRegsTo(base);
        } else {
            emitAbc(Op.Return, 0, 0, 0);
        }
    }

    /**
     * Copies the arguments into fresh consecutive registers. These start right after dest because
     * callers allocate dest immediately before calling. Missing arguments up to the routine's
     * arity, and omitted ones (? or empty), become None, which the callee's default preamble tests
     * for. Example: a two-parameter f called as f(x) gets x and None.
     */
    private void emitRoutineCall(int rIdx, int dest, List<Integer> argRegs, List<Boolean> omitted) {
        Bytecode.RoutineProto rt = prog.routines.get(rIdx);
        int totalArgs = argRegs.size();
        if (rt.arity > totalArgs) {
            totalArgs = rt.arity;
        }

        // Prepare parameters in contiguous stack registers
        for (int i = 0; i < totalArgs; i++) {
            int targetArgReg = allocReg();
            // An argument counts as omitted when it lies beyond the given list or was written as ?
            // or left empty.
            boolean isOmitted = (i >= argRegs.size() || (i < omitted.size() && omitted.get(i)));
            if (!isOmitted) {
                if (argRegs.get(i) != targetArgReg) {
                    emitAbc(Op.Move, targetArgReg, argRegs.get(i), 0);
                }
            } else {
                emitAbc(Op.LoadNone, targetArgReg, 0, 0);
            }
        }
        // Call holds dest in A and the routine index in Bx.
        emitAbx(Op.Call, dest, rIdx);
    }

    // Mapping vom compound-assignment Token zum entsprechenden Operations-Opcode
    private static Op compoundTokenToOp(TokenType t) {
        // Only called with compound tokens; any other token maps to Add.
        switch (t) {
            case PlusEq:  return Op.Add;
            case MinusEq: return Op.Sub;
            case StarEq:  return Op.Mul;
            case SlashEq: return Op.Div;
            case AmpEq:   return Op.Concat;
            default:      return Op.Add;
        }
    }

    /** Zweig von Statements, die mit einem Identifier beginnen (Zuweisung oder Routinenaufruf). */
    private void parseIdentStatement() {
        // prev is the identifier or type keyword just consumed.
        String name = prev.lexeme;
        String ns = "";
        if (match(TokenType.Colon)) {
            ns = name;
            // Nach dem Doppelpunkt muss ein Bezeichner oder Typ-Schlüsselwort folgen
            if (match(TokenType.Identifier) || match(TokenType.KwObject) || match(TokenType.KwAtom) || match(TokenType.KwInteger) || match(TokenType.KwSequence)) {
                name = prev.lexeme;
            } else {
                errorAt(curr, "Erwartet Bezeichner nach Namespace ':'");
            }
        }

        // Check for custom variable declaration: identifier identifier
        if (check(TokenType.Identifier)) {
            // ns:Type x is handled here as a declaration, since parseStatement only checks
            // unqualified type names.
            int rType = resolveRoutine(name, ns);
            if (rType >= 0 && prog.routines.get(rType).isType) {
                // Deklaration!
                boolean isGlobal = (currentRoutineIdx == 0 && scopeDepth == 0);
                parseVarDeclaration(VarType.Object, isGlobal, rType);
                return;
            }
        }

        if (match(TokenType.LParen)) {
            // Prozeduraufruf
            int base = nextReg;
            // Each argument gets its own slot in order. An empty position, as in f(a,,b), or a ?
            // becomes None and is marked omitted.
            List<Integer> argRegs = new ArrayList<>();
            List<Boolean> omitted = new ArrayList<>();
            if (!check(TokenType.RParen)) {
                do {
                    if (check(TokenType.Comma) || check(TokenType.RParen)) {
                        int slot = allocReg();
                        emitAbc(Op.LoadNone, slot, 0, 0);
                        argRegs.add(slot);
                        omitted.add(true);
                    } else if (match(TokenType.Question)) {
                        int slot = allocReg();
                        emitAbc(Op.LoadNone, slot, 0, 0);
                        argRegs.add(slot);
                        omitted.add(true);
                    } else {
                        int r = parseExpr();
                        int slot = allocReg();
                        if (r != slot) {
                            emitAbc(Op.Move, slot, r, 0);
                        }
                        argRegs.add(slot);
                        omitted.add(false);
                    }
                } while (match(TokenType.Comma));
            }
            consume(TokenType.RParen, "Erwartet ')' nach Argumentliste");

            int dest = allocReg();
            int argc = argRegs.size();
            // User routines win over builtins, except under the eu namespace. A name that is
            // neither becomes a forward procedure stub.
            int rIdx = "eu".equals(ns) ? -1 : resolveRoutine(name, ns);
            BuiltinId bid = resolveBuiltin(name);

            if (rIdx >= 0) {
                emitRoutineCall(rIdx, dest, argRegs, omitted);
            } else if (bid != null) {
                // prepare args for built-in call
                for (int i = 0; i < argc; i++) {
                    int targetArgReg = allocReg();
                    if (omitted.get(i)) {
                        emitAbc(Op.LoadNone, targetArgReg, 0, 0);
                    } else if (argRegs.get(i) != targetArgReg) {
                        emitAbc(Op.Move, targetArgReg, argRegs.get(i), 0);
                    }
                }
                // Builtin arguments are copied into the registers after dest, and the count goes
                // into operand C.
                emitAbc(Op.Builtin, dest, bid.ordinal(), argc);
            } else {
                // Unbekannte Routine: Als globalen Forward-Stub registrieren und auflösen
                int fwdIdx = getOrDeclareForwardRoutine(name, false);
                emitRoutineCall(fwdIdx, dest, argRegs, omitted);
            }
            // A call statement discards its result, so every register it used is released.
            freeRegsTo(base);
            return;
        }

        // Assignment zu Variable
        int localIdx = ns.isEmpty() ? resolveLocal(name) : -1;
        // A qualified name is never looked up as a local.
        int globalIdx = (localIdx < 0) ? resolveGlobal(name, ns) : -1;
        if (localIdx < 0 && globalIdx < 0) {
            error("Nicht deklarierte Variable: '" + name + "'");
            return;
        }

        // Constant locals and globals are rejected at compile time.
        if (localIdx >= 0 && locals.get(localIdx).isConstant || globalIdx >= 0 && prog.globals.get(globalIdx).isConstant) {
            error("Konstante '" + name + "' kann nicht verändert werden");
            return;
        }

        int base = nextReg;
        int targetReg;
        if (localIdx >= 0) {
            targetReg = locals.get(localIdx).reg;
        } else {
            // A global target works through a temporary register.
            targetReg = allocReg();
        }

        // Check if it's sequence assignment: s[idx] = val (inkl. Slices, Verschachtelung und '$')
        if (match(TokenType.LBracket)) {
            // Each bracket level adds one step. For s[i][j] the first step is (s, i) and the
            // second is (t, j), where t = s[i] has been extracted into a new register.
            List<AccessStep> chain = new ArrayList<>();
            if (globalIdx >= 0) {
                // The global's current value is loaded so inner levels can be read from it.
                emitAbx(Op.GetGlobal, targetReg, globalIdx);
            }
            int curSeq = targetReg;

            while (true) {
                // Referenz auf Sequenz auf den Stack schieben, damit '$' korrekt auflösen kann
                dollarSeqStack.add(curSeq);

                // While the index is parsed, $ stands for the length of the sequence indexed at
                // this level.
                int idx1 = allocReg();
                int e1 = parseExpr();
                if (e1 != idx1) {
                    emitAbc(Op.Move, idx1, e1, 0);
                }
                // Keeps the index register alive while releasing the index expression's
                // temporaries.
                freeRegsTo(idx1 + 1);

                boolean isSlice = false;
                if (match(TokenType.DotDot)) {
                    isSlice = true;
                    int idx2 = allocReg();
                    int e2 = parseExpr();
                    if (e2 != idx2) {
                        emitAbc(Op.Move, idx2, e2, 0);
                    }
                    freeRegsTo(idx2 + 1);
                }

                // '$'-Referenz nach Index-Berechnung wieder abnehmen
                dollarSeqStack.remove(dollarSeqStack.size() - 1);
                consume(TokenType.RBracket, "Erwartet ']' nach Index oder Slice");

                chain.add(new AccessStep(isSlice, curSeq, idx1));

                // Another bracket means the element just addressed is itself indexed, so it is
                // read out before the next level.
                if (match(TokenType.LBracket)) {
                    // Es folgt eine weitere Verschachtelung (z.B. s[i][j]). Extrahiere den inneren Wert!
                    int nextSeq = allocReg();
                    if (isSlice) {
                        emitAbc(Op.GetSlice, nextSeq, curSeq, idx1);
                    } else {
                        emitAbc(Op.GetIdx, nextSeq, curSeq, idx1);
                    }
                    curSeq = nextSeq;
                } else {
                    break; // Letzte Ebene der Verschachtelung erreicht!
                }
            }

            // Check compound assignment operator for the tail or simple assignment
            TokenType assignTok = curr.type;
            // After the last bracket one of the assignment operators must follow, or the statement
            // is rejected.
            if (!match(TokenType.Equal) && !match(TokenType.PlusEq) && !match(TokenType.MinusEq) &&
                !match(TokenType.StarEq) && !match(TokenType.SlashEq) && !match(TokenType.AmpEq)) {
                errorAt(curr, "Erwartet Zuweisungsoperator ('=', '+=', etc.) nach Sequenz-Index");
                freeRegsTo(base);
                return;
            }
            // The right-hand side is evaluated after all index registers are set, above them on
            // the register stack.
            int rhsReg = parseExpr();

            // Wendet für komplexe Verschachtelungen (z.B. +=) den Compound-Operand erst auf das tiefste Element an!
            AccessStep last = chain.get(chain.size() - 1);
            // For a compound operator, the old element or slice is read from the deepest level and
            // combined with the right-hand side. s[i][j] += 1 computes t[j] + 1, stores it into
            // t[j], then stores t into s[i].
            if (assignTok != TokenType.Equal) {
                int oldVal = allocReg();
                if (last.isSlice) {
                    emitAbc(Op.GetSlice, oldVal, last.seqReg, last.idxReg);
                } else {
                    emitAbc(Op.GetIdx, oldVal, last.seqReg, last.idxReg);
                }
                emitAbc(compoundTokenToOp(assignTok), oldVal, oldVal, rhsReg);
                rhsReg = oldVal;
            }

            // Bei globalen Variablen wird der Wert per TakeGlobal ins Register übernommen
            // und am Ende per SetGlobal zurückgeschrieben.
            if (globalIdx >= 0) {
                // The global is taken into the register only after the right-hand side and the old
                // element are computed, immediately before the stores.
                emitAbx(Op.TakeGlobal, targetReg, globalIdx);
            }

            // Mutations-Ausführung von der tiefsten Ebene weg:
            if (last.isSlice) {
                // The deepest level is written first.
                emitAbc(Op.SetSlice, last.seqReg, last.idxReg, rhsReg);
            } else {
                emitAbc(Op.SetIdx, last.seqReg, last.idxReg, rhsReg);
            }

            // Alle vorhergehenden Ebenen in Richtung Wurzel mutieren
            for (int i = chain.size() - 2; i >= 0; i--) {
                // Each outer level receives the modified inner sequence at its own index, up to
                // the root register.
                AccessStep step = chain.get(i);
                int modifiedChild = chain.get(i + 1).seqReg;
                if (step.isSlice) {
                    emitAbc(Op.SetSlice, step.seqReg, step.idxReg, modifiedChild);
                } else {
                    emitAbc(Op.SetIdx, step.seqReg, step.idxReg, modifiedChild);
                }
            }

            // Das Ergebnis in die globale Variable zurückschreiben
            if (globalIdx >= 0) {
                // The updated root goes back into the global.
                emitAbx(Op.SetGlobal, targetReg, globalIdx);
            }
            freeRegsTo(base);
            return;
        }

        // Normale Zuweisung oder Compound Assignment: target = expr(OP) ...
        TokenType assignTok = curr.type;
        if (match(TokenType.Equal) || match(TokenType.PlusEq) || match(TokenType.MinusEq) ||
            match(TokenType.StarEq) || match(TokenType.SlashEq) || match(TokenType.AmpEq)) {
            int rhs = parseExpr();

            if (assignTok == TokenType.Equal) {
                // Locals are assigned in place and checked against their declared type.
                if (localIdx >= 0) {
                    // Wenn rhs bereits im targetReg liegt, ist keine Kopie nötig
                    if (rhs != targetReg) {
                        emitAbc(Op.Move, targetReg, rhs, 0);
                    }
                    VarType vt = locals.get(localIdx).type;
                    int ct = locals.get(localIdx).customTypeRoutine;
                    if (vt != VarType.Object || ct > 0) {
                        emitAbx(Op.CheckType, targetReg, ct > 0 ? ct + 4 : vt.ordinal());
                    }
                } else {
                    // Globale Zuweisungen emittieren stets ein SetGlobal
                    int ct = prog.globals.get(globalIdx).customTypeRoutine;
                    // Globals are checked only for custom types, before the store.
                    if (ct > 0) {
                        emitAbx(Op.CheckType, rhs, ct + 4);
                    }
                    emitAbx(Op.SetGlobal, rhs, globalIdx);
                }
            } else {
                // Compound assignment
                if (globalIdx >= 0) {
                    // A compound update reads the global, applies the operator in place, checks
                    // the result and writes it back.
                    emitAbx(Op.GetGlobal, targetReg, globalIdx);
                }
                Op bop = compoundTokenToOp(assignTok);
                emitAbc(bop, targetReg, targetReg, rhs);
                // The compound result is checked against the local's declared type just like a
                // plain assignment.
                if (localIdx >= 0) {
                    VarType vt = locals.get(localIdx).type;
                    int ct = locals.get(localIdx).customTypeRoutine;
                    if (vt != VarType.Object || ct > 0) {
                        emitAbx(Op.CheckType, targetReg, ct > 0 ? ct + 4 : vt.ordinal());
                    }
                } else {
                    int ct = prog.globals.get(globalIdx).customTypeRoutine;
                    if (ct > 0) {
                        emitAbx(Op.CheckType, targetReg, ct + 4);
                    }
                    emitAbx(Op.SetGlobal, targetReg, globalIdx);
                }
            }
            freeRegsTo(base);
            return;
        }

        // Reached when the identifier is followed by neither a call, an index nor an assignment
        // operator.
        errorAt(curr, "Erwartet '=' oder '(' nach Bezeichner '" + name + "'");
    }

    // ---- Ausdrucks-Parsing ----

    private int parseCondition() {
        // Short-circuit mode is switched on for the whole condition and the previous mode is put
        // back afterwards, so nesting inside other expressions keeps working.
        boolean saved = inCondition;
        inCondition = true;
        int res = parseOr();
        inCondition = saved;
        return res;
    }

    private int parseExpr() {
        // Clears short-circuit mode so nested expressions, such as call arguments and indexes,
        // compile and and or as plain operators. Parentheses in parsePrimary call parseOr directly
        // and keep the current mode.
        boolean saved = inCondition;
        inCondition = false;
        int res = parseOr();
        inCondition = saved;
        return res;
    }

    private int parseOr() {
        int lhs = parseAnd();
        
        // In a condition, or short-circuits. dst holds the first operand, each or emits a JmpTrue
        // on dst to the end, and each following operand is moved into dst. The result is the first
        // true operand, or the last one.
        if (inCondition && check(TokenType.KwOr)) {
            int dst = allocReg();
            if (lhs != dst) {
                emitAbc(Op.Move, dst, lhs, 0);
            }
            List<Integer> trueJumps = new ArrayList<>();
            while (match(TokenType.KwOr)) {
                // The jump reads dst before the next operand overwrites it.
                trueJumps.add(emitJump(Op.JmpTrue, dst));
                int rhs = parseAnd();
                if (rhs != dst) {
                    emitAbc(Op.Move, dst, rhs, 0);
                }
            }
            for (int j : trueJumps) {
                patchJump(j);
            }
            return dst;
        } else {
            // Outside conditions, or and xor evaluate both sides and combine them left to right,
            // each into a new register.
            while (match(TokenType.KwOr) || match(TokenType.KwXor)) {
                Op op = (prev.type == TokenType.KwOr) ? Op.Or : Op.Xor;
                int rhs = parseAnd();
                int dst = allocReg();
                emitAbc(op, dst, lhs, rhs);
                lhs = dst;
            }
            return lhs;
        }
    }

    private int parseAnd() {
        int lhs = parseComparison();
        
        // In a condition, and mirrors the or chain with JmpFalse: the first false operand ends the
        // chain and stays in dst.
        if (inCondition && check(TokenType.KwAnd)) {
            int dst = allocReg();
            if (lhs != dst) {
                emitAbc(Op.Move, dst, lhs, 0);
            }
            List<Integer> falseJumps = new ArrayList<>();
            while (match(TokenType.KwAnd)) {
                // The jump targets the end of the whole chain and is patched after the last
                // operand.
                falseJumps.add(emitJump(Op.JmpFalse, dst));
                int rhs = parseComparison();
                if (rhs != dst) {
                    emitAbc(Op.Move, dst, rhs, 0);
                }
            }
            for (int j : falseJumps) {
                patchJump(j);
            }
            return dst;
        } else {
            while (match(TokenType.KwAnd)) {
                int rhs = parseComparison();
                int dst = allocReg();
                emitAbc(Op.And, dst, lhs, rhs);
                lhs = dst;
            }
            return lhs;
        }
    }

    private int parseComparison() {
        int lhs = parseConcat();
        // Comparisons are left-associative, so a < b < c compares the result of a < b with c.
        while (match(TokenType.Equal) || match(TokenType.NotEqual) ||
               match(TokenType.Less) || match(TokenType.LessEq) ||
               match(TokenType.Greater) || match(TokenType.GreaterEq)) {
            TokenType t = prev.type;
            int rhs = parseConcat();
            int dst = allocReg();
            Op op;
            switch (t) {
                case Equal:      op = Op.Eq; break;
                case NotEqual:   op = Op.Neq; break;
                case Less:       op = Op.Lt; break;
                case LessEq:     op = Op.Le; break;
                case Greater:    op = Op.Gt; break;
                case GreaterEq:  op = Op.Ge; break;
                default:         op = Op.Eq; break;
            }
            emitAbc(op, dst, lhs, rhs);
            lhs = dst;
        }
        return lhs;
    }

    /**
     * Precedence from low to high: or/xor, and, comparisons, &, + and -, * and /, unary, primary.
     * Each level takes its operands from the next one up.
     */
    private int parseConcat() {
        int lhs = parseTerm();
        while (match(TokenType.Ampersand)) {
            int rhs = parseTerm();
            int dst = allocReg();
            emitAbc(Op.Concat, dst, lhs, rhs);
            lhs = dst;
        }
        return lhs;
    }

    private int parseTerm() {
        int lhs = parseFactor();
        // + and - associate left to right, each result in a new register.
        while (match(TokenType.Plus) || match(TokenType.Minus)) {
            Op op = (prev.type == TokenType.Plus) ? Op.Add : Op.Sub;
            int rhs = parseFactor();
            int dst = allocReg();
            emitAbc(op, dst, lhs, rhs);
            lhs = dst;
        }
        return lhs;
    }

    private int parseFactor() {
        int lhs = parseUnary();
        while (match(TokenType.Star) || match(TokenType.Slash)) {
            // * and / bind tighter than + and - because parseTerm calls this for its operands.
            Op op = (prev.type == TokenType.Star) ? Op.Mul : Op.Div;
            int rhs = parseUnary();
            int dst = allocReg();
            emitAbc(op, dst, lhs, rhs);
            lhs = dst;
        }
        return lhs;
    }

    private int parseUnary() {
        // Unary minus and not nest, as in - - x, and a unary plus emits nothing.
        if (match(TokenType.Minus)) {
            int operand = parseUnary();
            int dst = allocReg();
            emitAbc(Op.Neg, dst, operand, 0);
            return dst;
        }
        if (match(TokenType.Plus)) {
            return parseUnary();
        }
        if (match(TokenType.KwNot)) {
            int operand = parseUnary();
            int dst = allocReg();
            emitAbc(Op.Not, dst, operand, 0);
            return dst;
        }
        return parsePrimary();
    }

    private int parsePrimary() {
        // Integers that fit a signed 16-bit field load as immediates; larger ones, such as 40000,
        // go to the constant pool.
        if (match(TokenType.IntLiteral)) {
            int dst = allocReg();
            long v = prev.intVal;
            if (v >= -32768 && v <= 32767) {
                emitAsbx(Op.LoadImm, dst, (int) v);
            } else {
                int k = addConstant(Value.fromInt(v));
                emitAbx(Op.LoadK, dst, k);
            }
            return parsePostfix(dst);
        }

        if (match(TokenType.FloatLiteral)) {
            int dst = allocReg();
            int k = addConstant(Value.fromF64(prev.floatVal));
            emitAbx(Op.LoadK, dst, k);
            return parsePostfix(dst);
        }

        if (match(TokenType.StringLiteral)) {
            int dst = allocReg();
            int k;
            // When the lexer supplies numeric element values, the literal becomes a sequence of
            // integers; otherwise the string value is stored.
            if (prev.seqVals != null && !prev.seqVals.isEmpty()) {
                Sequence s = new Sequence(prev.seqVals.size(), Value.fromInt(0L));
                for (int i = 0; i < prev.seqVals.size(); i++) {
                    s.setElement(i, Value.fromInt(prev.seqVals.get(i).longValue()));
                }
                k = addConstant(Value.fromSeq(s));
            } else {
                k = addConstant(Value.fromString(prev.strVal));
            }
            emitAbx(Op.LoadK, dst, k);
            return parsePostfix(dst);
        }

        // $ is the length of the innermost sequence being indexed, so s[$] is its last element.
        // Outside an index it is an error.
        if (match(TokenType.Dollar)) {
            if (dollarSeqStack.isEmpty()) {
                error("'$' darf nur innerhalb eines Sequenz-Index 's[...]' verwendet werden");
                return allocReg();
            }
            int dst = allocReg();
            // Len reads the sequence register pushed by the enclosing index.
            emitAbc(Op.Len, dst, dollarSeqStack.get(dollarSeqStack.size() - 1), 0);
            return dst;
        }

        if (match(TokenType.LBrace)) {
            int seqReg = parseSequenceLiteral();
            // A sequence literal can be indexed directly, as in {1, 2, 3}[2].
            return parsePostfix(seqReg);
        }

        if (match(TokenType.LParen)) {
            // Parentheses parse with parseOr and so keep the caller's condition mode.
            int reg = parseOr();
            consume(TokenType.RParen, "Erwartet ')' nach Ausdruck");
            return parsePostfix(reg);
        }

        // Call expression or identifier
        if (match(TokenType.KwAtom) || match(TokenType.KwInteger) || match(TokenType.KwSequence) || match(TokenType.KwObject) || match(TokenType.Identifier)) {
            // Type keywords count as names here, so sequence(x) calls the builtin.
            String name = prev.lexeme;
            String ns = "";
            if (match(TokenType.Colon)) {
                ns = name;
                if (match(TokenType.Identifier) || match(TokenType.KwAtom) || match(TokenType.KwInteger) || match(TokenType.KwSequence) || match(TokenType.KwObject)) {
                    name = prev.lexeme;
                } else {
                    errorAt(curr, "Erwartet Bezeichner nach ':'");
                }
            }

            if (match(TokenType.LParen)) {
                // Funktionsaufruf
                List<Integer> argRegs = new ArrayList<>();
                List<Boolean> omitted = new ArrayList<>();
                if (!check(TokenType.RParen)) {
                    do {
                        if (check(TokenType.Comma) || check(TokenType.RParen)) {
                            int slot = allocReg();
                            emitAbc(Op.LoadNone, slot, 0, 0);
                            argRegs.add(slot);
                            omitted.add(true);
                        } else if (match(TokenType.Question)) {
                            int slot = allocReg();
                            emitAbc(Op.LoadNone, slot, 0, 0);
                            argRegs.add(slot);
                            omitted.add(true);
                        } else {
                            int r = parseExpr();
                            int slot = allocReg();
                            if (r != slot) {
                                emitAbc(Op.Move, slot, r, 0);
                            }
                            argRegs.add(slot);
                            omitted.add(false);
                        }
                    } while (match(TokenType.Comma));
                }
                consume(TokenType.RParen, "Erwartet ')' nach Argumentliste");

                // Unknown names in expressions become forward function stubs rather than
                // procedures.
                int dest = allocReg();
                int argc = argRegs.size();
                int rIdx = "eu".equals(ns) ? -1 : resolveRoutine(name, ns);
                BuiltinId bid = resolveBuiltin(name);

                if (rIdx >= 0) {
                    emitRoutineCall(rIdx, dest, argRegs, omitted);
                } else if (bid != null) {
                    for (int i = 0; i < argc; i++) {
                        int targetArgReg = allocReg();
                        if (omitted.get(i)) {
                            emitAbc(Op.LoadNone, targetArgReg, 0, 0);
                        } else if (argRegs.get(i) != targetArgReg) {
                            emitAbc(Op.Move, targetArgReg, argRegs.get(i), 0);
                        }
                    }
                    emitAbc(Op.Builtin, dest, bid.ordinal(), argc);
                } else {
                    // Forward reference for functions!
                    int fwdIdx = getOrDeclareForwardRoutine(name, true);
                    emitRoutineCall(fwdIdx, dest, argRegs, omitted);
                }
                // Argument copies above dest are released, and only the result register stays.
                freeRegsTo(dest + 1);
                return parsePostfix(dest);
            }

            // Variablenauflösung
            int localIdx = ns.isEmpty() ? resolveLocal(name) : -1;
            // A local returns its own register without copying. Callers compare the returned
            // register with their target and emit Move only when they differ.
            if (localIdx >= 0) {
                return parsePostfix(locals.get(localIdx).reg);
            }
            // A global is loaded into a fresh register, so writing to that register never touches
            // the global.
            int globalIdx = resolveGlobal(name, ns);
            if (globalIdx >= 0) {
                int dst = allocReg();
                emitAbx(Op.GetGlobal, dst, globalIdx);
                return parsePostfix(dst);
            }

            // After the error a fresh register is returned so parsing can continue.
            error("Nicht deklarierte Variable: '" + name + "'");
            return allocReg();
        }

        errorAt(curr, "Ausdruck erwartet");
        advance();
        return allocReg();
    }

    /**
     * Applies any number of index or slice suffixes, as in x[1][2..3]. Each result overwrites the
     * first index register, so the chain ends in one register. A slice's end index is in the
     * register right after it.
     */
    private int parsePostfix(int baseReg) {
        int cur = baseReg;
        while (match(TokenType.LBracket)) {
            // Pushed for the whole bracket so that $ inside it means the length of cur.
            dollarSeqStack.add(cur);

            int idx1 = allocReg();
            int e1 = parseExpr();
            if (e1 != idx1) {
                emitAbc(Op.Move, idx1, e1, 0);
            }
            // Temporäre Register der Index-Berechnung freigeben
            freeRegsTo(idx1 + 1);

            if (match(TokenType.DotDot)) {
                int idx2 = allocReg();
                int e2 = parseExpr();
                if (e2 != idx2) {
                    emitAbc(Op.Move, idx2, e2, 0);
                }
                freeRegsTo(idx2 + 1);
                dollarSeqStack.remove(dollarSeqStack.size() - 1);

                consume(TokenType.RBracket, "Erwartet ']' nach Slice-Bereich");
                // GetSlice reads the start from idx1 and the end from the next register, then
                // overwrites idx1 with the slice.
                emitAbc(Op.GetSlice, idx1, cur, idx1);
                freeRegsTo(idx1 + 1);
                cur = idx1;
            } else {
                dollarSeqStack.remove(dollarSeqStack.size() - 1);
                consume(TokenType.RBracket, "Erwartet ']' nach Sequenz-Index");
                emitAbc(Op.GetIdx, idx1, cur, idx1);
                freeRegsTo(idx1 + 1);
                cur = idx1;
            }
        }
        return cur;
    }

    /**
     * Parses a Sequence Literal `{e1, e2, ..., $}`.
     * Elements are collected in chunks of 32 via NEWSEQ and joined with CONCAT.
     */
    private int parseSequenceLiteral() {
        // dest is reserved first, and the elements go into consecutive registers from firstElem.
        // Every 32 elements are packed with NewSeq and appended to dest with Concat, so a literal
        // never holds more than 32 element registers. Example: 70 elements give two full chunks of
        // 32 and a last chunk of 6.
        int dest = allocReg();
        int firstElem = nextReg;
        int count = 0;
        boolean hasAccum = false;

        if (!check(TokenType.RBrace)) {
            do {
                // $ ends the list, so {1, 2, $} has two elements. {} builds an empty sequence with
                // count 0.
                if (check(TokenType.RBrace) || check(TokenType.Dollar)) {
                    match(TokenType.Dollar);
                    break;
                }
                // The first full chunk becomes dest itself; later chunks are packed in place at
                // firstElem and concatenated onto it.
                if (count == 32) {
                    if (!hasAccum) {
                        emitAbc(Op.NewSeq, dest, firstElem, count);
                        hasAccum = true;
                    } else {
                        emitAbc(Op.NewSeq, firstElem, firstElem, count);
                        emitAbc(Op.Concat, dest, dest, firstElem);
                    }
                    count = 0;
                    freeRegsTo(firstElem);
                }
                int target = allocReg();
                int val = parseExpr();
                if (val != target) {
                    emitAbc(Op.Move, target, val, 0);
                }
                freeRegsTo(target + 1);
                count++;
            } while (match(TokenType.Comma));
        }
        consume(TokenType.RBrace, "Erwartet '}' am Ende des Sequenz-Literals");

        // Without a full chunk, the elements gathered so far form the whole sequence; otherwise
        // any remainder is appended.
        if (!hasAccum) {
            emitAbc(Op.NewSeq, dest, firstElem, count);
        } else {
            if (count > 0) {
                emitAbc(Op.NewSeq, firstElem, firstElem, count);
                emitAbc(Op.Concat, dest, dest, firstElem);
            }
        }
        // Releases the element registers and keeps only dest.
        freeRegsTo(dest + 1);
        return dest;
    }
}
