/*
 * Runs a Language Server Protocol endpoint over standard input and output for a line-oriented
 * scripting language with function, procedure and type blocks and namespaced includes. When the
 * class loads, it fills static indexes: fixed keyword, snippet, template and built-in tables, plus
 * routines and constants found by scanning the .e files of a std library directory. runStdio reads
 * Content-Length framed JSON-RPC messages one at a time, and handleMessage dispatches each one by
 * method name. Open and change events store the full text in OPEN_DOCS and trigger a compile that
 * publishes diagnostics. The feature handlers answer completion, signature help, hover,
 * definition, symbols and formatting from that stored text and the indexes, using line-based
 * regular expressions rather than a syntax tree.
 */
package eu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Holds only static state; the indexes are written while the class initializes and are only read
 * afterwards, while OPEN_DOCS is written and read by the single message loop.
 */
public final class LspServer {

    /**
     * One shared mapper parses every incoming payload and builds every outgoing JSON tree.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    // ── Documents currently opened in editors ─────────────────────────────────
    private static final Map<String, String> OPEN_DOCS = new ConcurrentHashMap<>();

    // ── Indexes ───────────────────────────────────────────────────────────────
    public record RoutineDoc(String name, String ns, String signature, String desc, String filePath, int line, List<String> paramNames, int kind) {}
    private static final Map<String, RoutineDoc> BUILTIN_DOCS = new LinkedHashMap<>();
    /**
     * Maps each namespace to every routine and constant indexed under it, in scan order; the same
     * RoutineDoc objects are also listed in GLOBAL_STD_DOCS, and duplicates are kept, with lookups
     * taking the first match.
     */
    private static final Map<String, List<RoutineDoc>> NAMESPACE_DOCS = new LinkedHashMap<>();
    /**
     * Keyed by the lower-cased name so lookups ignore case; a name declared in several std files
     * maps to a list whose first element wins, and that order follows the directory walk.
     */
    private static final Map<String, List<RoutineDoc>> GLOBAL_STD_DOCS = new LinkedHashMap<>();
    /**
     * Markdown text shown on hover for each keyword; its key set is also the list of keywords
     * offered in general completion.
     */
    private static final Map<String, String> KEYWORD_DOCS = new LinkedHashMap<>();
    /**
     * Snippet bodies are looked up during completion by the keys of KEYWORD_DOCS, and a keyword
     * without one is inserted as plain text.
     */
    private static final Map<String, String> KEYWORD_SNIPPETS = new LinkedHashMap<>();
    /**
     * Multi-line starter programs offered as snippet completions, with the map key as the label.
     */
    private static final Map<String, String> TEMPLATE_SNIPPETS = new LinkedHashMap<>();
    /**
     * Descriptions are paired with TEMPLATE_SNIPPETS by key; a template without an entry here gets
     * empty documentation.
     */
    private static final Map<String, String> TEMPLATE_DOCS = new LinkedHashMap<>();

    static {
        // Runs once at class load, so the first protocol message already sees filled indexes; a
        // missing std directory just leaves the std maps empty.
        initDocCache();
        indexStandardLibrary();
    }

    /**
     * Fills the fixed tables; the strings are user-facing text sent unchanged to the editor as
     * hover, detail or documentation.
     */
    private static void initDocCache() {
        // ── Keywords ──────────────────────────────────────────────────────────
        KEYWORD_DOCS.put("function", "**function** `name(params) ... return val ... end function`\n\nDefiniert eine Funktion mit Rückgabewert.");
        KEYWORD_DOCS.put("procedure", "**procedure** `name(params) ... end procedure`\n\nDefiniert eine Prozedur ohne Rückgabewert.");
        KEYWORD_DOCS.put("type", "**type** `name(object x) ... return bool ... end type`\n\nDefiniert einen benutzerdefinierten Typ (Prädikatfunktion).");
        KEYWORD_DOCS.put("sequence", "**sequence** – Dynamische, 1-basierte Liste beliebiger Länge und Schachtelungstiefe.");
        KEYWORD_DOCS.put("atom", "**atom** – Numerischer Wert: 48-Bit Integer oder 64-Bit IEEE-754 Fließkommazahl.");
        KEYWORD_DOCS.put("integer", "**integer** – 48-Bit Ganzzahlwert ohne Nachkommastellen.");
        KEYWORD_DOCS.put("object", "**object** – Universeller Basistyp: Kann jedes atom oder jede sequence halten.");
        KEYWORD_DOCS.put("constant", "**constant** `NAME = wert` – Deklariert unveränderliche Konstanten.");
        KEYWORD_DOCS.put("enum", "**enum** `A, B, C` – Deklariert aufzählbare Konstanten.");
        KEYWORD_DOCS.put("public", "**public** – Exportiert Symbole für externe Dateien.");
        KEYWORD_DOCS.put("export", "**export** – Exportiert Symbole für die direkt inkludierende Datei.");
        KEYWORD_DOCS.put("global", "**global** – Exportiert Symbole global für alle Projektdateien.");
        KEYWORD_DOCS.put("include", "**include** `pfad [as alias]` – Bindet externe Euphoria-Bibliotheken ein.");
        KEYWORD_DOCS.put("if", "**if** `bedingung then ... [elsif ... then] [else ...] end if` – Bedingte Verzweigung.");
        KEYWORD_DOCS.put("while", "**while** `bedingung do ... end while` – Kopfgesteuerte Schleife.");
        KEYWORD_DOCS.put("for", "**for** `var = start to ende [by schritt] do ... end for` – Zählschleife.");
        KEYWORD_DOCS.put("loop", "**loop ... until** `bedingung` – Fußgesteuerte Schleife mit optionalem `entry`.");
        KEYWORD_DOCS.put("switch", "**switch** `wert [with fallthru] do case X then ... case else ... end switch`");
        KEYWORD_DOCS.put("return", "**return** `[wert]` – Beendet Routine und gibt optional einen Wert zurück.");
        KEYWORD_DOCS.put("exit", "**exit** `[label]` – Verlässt die aktuelle oder benannte Schleife vorzeitig.");
        KEYWORD_DOCS.put("break", "**break** `[label]` – Verlässt einen switch- oder Schleifenblock.");
        KEYWORD_DOCS.put("continue", "**continue** `[label]` – Springt zum nächsten Schleifendurchlauf.");
        KEYWORD_DOCS.put("retry", "**retry** – Wiederholt den aktuellen Schleifendurchlauf ohne Inkrement.");

        // ── Snippets ──────────────────────────────────────────────────────────
        KEYWORD_SNIPPETS.put("function", "function ${1:name}(${2:params})\n\t${0}\n\treturn 0\nend function");
        // In each snippet, ${1}, ${2} and so on are tab stops visited in order, ${0} is the final
        // caret position, and the escaped \n and \t become line breaks and indentation in the
        // inserted text.
        KEYWORD_SNIPPETS.put("procedure", "procedure ${1:name}(${2:params})\n\t${0}\nend procedure");
        KEYWORD_SNIPPETS.put("type", "type ${1:name}(object x)\n\treturn ${0:1}\nend type");
        KEYWORD_SNIPPETS.put("if", "if ${1:condition} then\n\t${0}\nend if");
        KEYWORD_SNIPPETS.put("ifelse", "if ${1:condition} then\n\t${2}\nelse\n\t${0}\nend if");
        KEYWORD_SNIPPETS.put("for", "for ${1:i} = ${2:1} to ${3:count} do\n\t${0}\nend for");
        KEYWORD_SNIPPETS.put("while", "while ${1:condition} do\n\t${0}\nend while");
        KEYWORD_SNIPPETS.put("switch", "switch ${1:val} do\n\tcase ${2:1} then\n\t\t${0}\n\tcase else\nend switch");
        KEYWORD_SNIPPETS.put("loop", "loop do\n\t${0}\nuntil ${1:condition}\nend loop");

        // ── Zentrale Bausteine / Blueprints ──────────────────────────────────
        TEMPLATE_SNIPPETS.put("mcp_server", "include std/mcp.e\n\ninteger srv = mcp:server(\"${1:my-mcp-server}\", \"1.0.0\", \"${2:Euphorix MCP Server}\")\n\nfunction on_${3:tool}(sequence args)\n\treturn mcp:tool_result(\"${4:Tool result OK}\")\nend function\nmcp:register_tool(srv, \"${3:tool}\", \"${5:Beschreibung}\", routine_id(\"on_${3:tool}\"))\n\nmcp:run_stdio(srv)\n");
        // A placeholder number used more than once, as with ${3:tool} in the server template, is a
        // linked tab stop, so typing the tool name once fills each copy.
        TEMPLATE_DOCS.put("mcp_server", "### MCP Server Template\nErstellt einen vollständigen Stdio-basierten MCP Server für Claude Desktop und KI-Agenten.");

        TEMPLATE_SNIPPETS.put("mcp_tool", "function on_${1:tool_name}(sequence args)\n\tsequence val = mcp:arg(args, \"${2:param}\", \"\")\n\t${0}\n\treturn mcp:tool_result(\"Ergebnis: \" & val)\nend function\nmcp:register_tool(srv, \"${1:tool_name}\", \"${3:Beschreibung}\", routine_id(\"on_${1:tool_name}\"))\n");
        TEMPLATE_DOCS.put("mcp_tool", "### MCP Tool Registration Template\nRegistriert ein aufrufbares Werkzeug mit Argument-Parser und Rückgabewert.");

        TEMPLATE_SNIPPETS.put("rag_pipeline", "include std/rag.e\n\nsequence kb = rag:create_kb(\"${1:knowledge_base}\", {}, \":memory:\")\nrag:add_document(kb, \"doc1\", \"${2:Titel}\", \"${3:Inhalt}\")\nsequence results = rag:retrieve(kb, \"${4:Suchbegriff}\", 3)\n");
        TEMPLATE_DOCS.put("rag_pipeline", "### RAG Pipeline Template\nInitialisiert eine semantische Wissensdatenbank mit Volltext- und Vektorspeicher.");

        TEMPLATE_SNIPPETS.put("llm_chat", "include std/llm.e\n\nsequence cli = llm:client(llm:PROVIDER_OLLAMA, {{\"model\", \"${1:llama3}\"}})\nsequence reply = llm:complete(cli, \"${2:Frage an das Modell}\")\nputs(1, reply & \"\\n\")\n");
        TEMPLATE_DOCS.put("llm_chat", "### Universal LLM Client Template\nVerbindet mit lokalem Ollama oder OpenAI/Anthropic/DeepSeek und führt Prompts aus.");

        TEMPLATE_SNIPPETS.put("vsui_app", "include std/vsui.e as vsui\n\ninteger app = vsui:app(\"${1:Meine Anwendung}\", ${2:8089})\n\nfunction on_submit(sequence ctx)\n\tsequence name = vsui:val(ctx, \"name\")\n\treturn vsui:updates({vsui:set_val(\"out\", \"Hallo, \" & name)})\nend function\nvsui:on_click(app, \"btn_submit\", routine_id(\"on_submit\"))\n\nvsui:run(app)\n");
        TEMPLATE_DOCS.put("vsui_app", "### VS-UI Web-Anwendung Template\nStartet eine reaktive Browser-GUI mit DIN 5008 Steuerelementen und Event-Schleife.");

        TEMPLATE_SNIPPETS.put("thread_spawn", "include std/thread.e\n\nprocedure worker_task()\n\t${0}\nend procedure\nthread:spawn(routine_id(\"worker_task\"), {})\n");
        TEMPLATE_DOCS.put("thread_spawn", "### Loom Virtual Thread Template\nFührt eine Routine nebenläufig in einem leichtgewichtigen Java 25 Virtual Thread aus.");

        // ── Eingebaute Built-ins ──────────────────────────────────────────────
        addBuiltin("puts", "puts(integer fn, object text)", "Gibt einen Text oder Zeichencodes auf die Datei oder Konsole fn aus (1=stdout, 2=stderr).", List.of("fn", "text"));
        // The parameter names are stored apart from the signature text because signature help
        // picks the active parameter from this list by index.
        addBuiltin("printf", "printf(integer fn, sequence fmt, object args)", "Gibt formatierten Text gemäß Formatstring fmt aus.", List.of("fn", "fmt", "args"));
        addBuiltin("print", "print(integer fn, object x)", "Gibt eine vollständige Datenstruktur in Euphoria-Syntax aus.", List.of("fn", "x"));
        addBuiltin("length", "length(sequence s)", "Liefert die Anzahl der Elemente in der Sequenz s.", List.of("s"));
        addBuiltin("append", "append(sequence s, object item)", "Hängt ein Element als eigenständiges letztes Element an s an.", List.of("s", "item"));
        addBuiltin("prepend", "prepend(sequence s, object item)", "Fügt ein Element am Anfang von s ein.", List.of("s", "item"));
        addBuiltin("equal", "equal(object a, object b)", "Vergleicht a und b auf strukturelle Gleichheit (1 = gleich, 0 = ungleich).", List.of("a", "b"));
        addBuiltin("compare", "compare(object a, object b)", "Vergleicht a und b (-1: a < b, 0: gleich, 1: a > b).", List.of("a", "b"));
        addBuiltin("find", "find(object item, sequence s, integer start=1)", "Sucht das erste Vorkommen von item in s und liefert den 1-basierten Index (oder 0).", List.of("item", "s", "start"));
        addBuiltin("match", "match(sequence needle, sequence haystack, integer start=1)", "Sucht das Vorkommen einer Teilsequenz in haystack.", List.of("needle", "haystack", "start"));
        addBuiltin("routine_id", "routine_id(sequence name)", "Liefert die numerische Kennung einer Routine für dynamische Callbacks.", List.of("name"));
        addBuiltin("call_func", "call_func(integer id, sequence args)", "Ruft eine Funktion dynamisch über ihre routine_id auf.", List.of("id", "args"));
        addBuiltin("call_proc", "call_proc(integer id, sequence args)", "Ruft eine Prozedur dynamisch über ihre routine_id auf.", List.of("id", "args"));
        addBuiltin("command_line", "command_line()", "Liefert die Liste aller Aufrufparameter der Kommandozeile als Sequenz.", List.of());
        addBuiltin("getenv", "getenv(sequence varname)", "Liest den Wert einer Umgebungsvariable aus dem Betriebssystem.", List.of("varname"));
        addBuiltin("abort", "abort(integer exit_code)", "Beendet das Programm sofort mit dem angegebenen Exit-Code.", List.of("exit_code"));
        addBuiltin("power", "power(atom base, atom exp)", "Berechnet base hoch exp.", List.of("base", "exp"));
        addBuiltin("sqrt", "sqrt(atom x)", "Berechnet die Quadratwurzel aus x.", List.of("x"));
        addBuiltin("rand", "rand(integer max_val)", "Erzeugt eine Pseudozufallszahl zwischen 1 und max_val.", List.of("max_val"));
        addBuiltin("time", "time()", "Liefert die vergangene Systemzeit in Sekunden (mit Mikrosekundenauflösung).", List.of());
        addBuiltin("date", "date()", "Liefert aktuelles Datum/Uhrzeit als 8-teilige Sequenz {Jahr, Monat, Tag, Std, Min, Sek, Wochentag, Jahrestag}.", List.of());
        addBuiltin("system", "system(sequence cmd, integer mode=0)", "Führt einen Betriebssystembefehl in einer Subshell aus.", List.of("cmd", "mode"));
        addBuiltin("system_exec", "system_exec(sequence cmd, integer mode=0)", "Führt einen Betriebssystembefehl direkt aus und liefert den Exit-Code.", List.of("cmd", "mode"));
        addBuiltin("open", "open(sequence filename, sequence mode)", "Öffnet eine Datei (\"r\", \"w\", \"a\", \"rb\", \"wb\").", List.of("filename", "mode"));
        addBuiltin("close", "close(integer fn)", "Schließt ein geöffnetes Dateihandle.", List.of("fn"));
        addBuiltin("gets", "gets(integer fn)", "Liest die nächste Zeile aus der Datei fn inklusive Newline.", List.of("fn"));
        addBuiltin("getc", "getc(integer fn)", "Liest das nächste Zeichen (Byte) aus der Datei fn oder -1 bei EOF.", List.of("fn"));
    }

    /**
     * Every built-in gets kind 12, the same number the std indexer gives functions, even for
     * procedures such as puts; a repeated name replaces the earlier entry.
     */
    private static void addBuiltin(String name, String sig, String desc, List<String> params) {
        BUILTIN_DOCS.put(name, new RoutineDoc(name, "", sig, desc, "", 0, params, 12));
    }

    /* ── Indizierung der std/ Bibliotheken ─────────────────────────────────── */

    public static Path findStdDir() {
        // Relative candidates resolve against the process working directory; they are tried in
        // this order and the first existing directory wins.
        String[] candidates = {
            "eu_include/std",
            "../eu_include/std",
            "/home/developer/prj/intpret/eu_include/std"
        };
        for (String c : candidates) {
            Path p = Path.of(c).toAbsolutePath().normalize();
            if (Files.isDirectory(p)) return p;
        }
        // A null result means no std library was found; indexing then adds nothing, and include
        // resolution skips its std steps.
        return null;
    }

    /**
     * Indexing happens once here, while findStdDir is also called again on each include
     * resolution, so the two can disagree if the working directory's contents change.
     */
    private static void indexStandardLibrary() {
        Path stdDir = findStdDir();
        // Without a std directory, the std completions, hovers and namespace lookups all see empty
        // maps.
        if (stdDir == null) return;

        // Walks at most two levels down, so std/x.e and std/net/y.e are indexed but deeper files
        // are not; an exception in one file is swallowed so the remaining files are still indexed.
        try (Stream<Path> stream = Files.walk(stdDir, 2)) {
            stream.filter(p -> Files.isRegularFile(p) && p.toString().endsWith(".e"))
                  .forEach(p -> {
                      try {
                          indexStdFile(p);
                      } catch (Exception ignored) {}
                  });
        } catch (Exception ignored) {}
    }

    /**
     * Scans one file line by line and collects comment lines into a buffer that attaches to the
     * next routine or constant declaration. The namespace starts as the file name and switches at
     * any namespace line, applying to declarations below it. Each declaration becomes one
     * RoutineDoc added to both NAMESPACE_DOCS and GLOBAL_STD_DOCS.
     */
    private static void indexStdFile(Path file) throws Exception {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        String fileName = file.getFileName().toString();
        // Removes the two characters of ".e", which every caller's file name ends with; for
        // example, "map.e" gives "map", and "net/dns.e" gives "dns".
        String defaultNs = fileName.substring(0, fileName.length() - 2);
        String ns = defaultNs;

        // The prefix (?i) makes all three patterns case-insensitive, so "NAMESPACE io" and "Public
        // Function" are recognized too.
        Pattern nsPattern = Pattern.compile("(?i)^\\s*namespace\\s+([a-zA-Z0-9_]+)");
        // The parameter list must close on the same line, up to the first ")"; for example,
        // "public function find_all(sequence s, integer from = 1)" captures "find_all" and
        // "sequence s, integer from = 1".
        Pattern routinePattern = Pattern.compile("(?i)^\\s*(public|export|global)?\\s*(function|procedure|type)\\s+([a-zA-Z0-9_]+)\\s*\\(([^)]*)\\)");
        // Only the first name after constant is captured, so "constant A = 1, B = 2" indexes A
        // alone.
        Pattern constPattern = Pattern.compile("(?i)^\\s*(public|export|global)?\\s*constant\\s+([a-zA-Z0-9_]+)");

        // Holds the comment block seen since the last declaration or code line; it is emptied
        // after being attached and by any non-blank code line.
        StringBuilder docBuf = new StringBuilder();

        for (int l = 0; l < lines.size(); l++) {
            String line = lines.get(l);
            String trimmed = line.trim();

            // Comment lines never reach the declaration matchers; the leading dashes plus any run
            // of asterisks and spaces are stripped, so "--** Returns x" becomes "Returns x".
            if (trimmed.startsWith("--**") || trimmed.startsWith("--")) {
                String commentText = trimmed.replaceFirst("^--\\**\\s*", "");
                // Divider lines that start with === or --- after stripping are left out of the
                // text but do not clear the buffer, so a block framed by dividers still attaches.
                if (!commentText.startsWith("===") && !commentText.startsWith("---")) {
                    // Joins comment lines with single newlines and never puts one before the first
                    // line.
                    if (!docBuf.isEmpty()) docBuf.append("\n");
                    docBuf.append(commentText);
                }
                continue;
            }

            // A namespace line matches neither declaration pattern, so it also clears any comment
            // text gathered above it.
            Matcher nsm = nsPattern.matcher(line);
            if (nsm.find()) {
                ns = nsm.group(1);
            }

            Matcher rm = routinePattern.matcher(line);
            if (rm.find()) {
                String type = rm.group(2).toLowerCase();
                String rName = rm.group(3);
                // Group 4 is the raw text between the parentheses, kept with defaults and types
                // for the signature string.
                String paramsStr = rm.group(4).trim();
                
                List<String> pNames = new ArrayList<>();
                // Each parameter contributes the last word before any "=": "integer start=1" gives
                // "start", and "object x" gives "x"; an empty list yields no names.
                if (!paramsStr.isEmpty()) {
                    for (String part : paramsStr.split(",")) {
                        String clean = part.trim().split("=")[0].trim();
                        String[] words = clean.split("\\s+");
                        pNames.add(words[words.length - 1]);
                    }
                }
                
                // For example, namespace "map", name "new" and parameters "integer size=8" give
                // "map:new(integer size=8)".
                String signature = String.format("%s:%s(%s)", ns, rName, paramsStr);
                String docText = docBuf.toString().trim();
                // Emptying the buffer here makes a comment block document one declaration only.
                docBuf.setLength(0);

                // Functions get 12, procedures 6 and types 5; these numbers go straight into
                // completion items as their kind.
                int kind = type.equals("function") ? 12 : (type.equals("procedure") ? 6 : 5);
                // The loop index l is 0-based, the same numbering the protocol uses, so definition
                // responses can send it without adjustment.
                RoutineDoc doc = new RoutineDoc(rName, ns, signature, docText, file.toAbsolutePath().toString(), l, pNames, kind);
                NAMESPACE_DOCS.computeIfAbsent(ns, k -> new ArrayList<>()).add(doc);
                // The lower-cased key lets hover and completion find "Map_New" when "map_new" is
                // typed.
                GLOBAL_STD_DOCS.computeIfAbsent(rName.toLowerCase(), k -> new ArrayList<>()).add(doc);
            } else {
                // Constants are only checked on lines that declared no routine.
                Matcher cm = constPattern.matcher(line);
                if (cm.find()) {
                    String cName = cm.group(2);
                    // For example, "public constant MAX_LEN = 10" under namespace "text" gives
                    // "constant text:MAX_LEN", with kind 14 and no parameters.
                    String signature = String.format("constant %s:%s", ns, cName);
                    String docText = docBuf.toString().trim();
                    docBuf.setLength(0);
                    RoutineDoc doc = new RoutineDoc(cName, ns, signature, docText, file.toAbsolutePath().toString(), l, List.of(), 14);
                    NAMESPACE_DOCS.computeIfAbsent(ns, k -> new ArrayList<>()).add(doc);
                    GLOBAL_STD_DOCS.computeIfAbsent(cName.toLowerCase(), k -> new ArrayList<>()).add(doc);
                } else {
                    // Blank lines keep the buffer, so an empty line between a comment block and
                    // its declaration does not break the link.
                    if (!trimmed.isEmpty()) {
                        docBuf.setLength(0);
                    }
                }
            }
        }
    }

    /* ── JSON-RPC Stdio IO-Schleife ────────────────────────────────────────── */

    public static void runStdio() {
        // Status text goes to stderr because stdout carries only framed protocol messages.
        System.err.println("[EUPHORIX-LSP] Language Server 1.0 gestartet (bereit für NetBeans / VS Code).");
        try {
            InputStream in = System.in;
            OutputStream out = System.out;

            // Messages are handled strictly one after another on this thread, so a slow compile
            // during diagnostics delays every later request.
            while (true) {
                JsonNode request = readMessage(in);
                // A null result also comes from a truncated payload or a header block without
                // Content-Length, which ends the server the same way.
                if (request == null) break; // Verbindung geschlossen

                handleMessage(request, out);
            }
        } catch (Exception e) {
            // Any exception from reading, parsing or a handler ends the loop and this method
            // returns; no single message is skipped and resumed.
            System.err.println("[EUPHORIX-LSP] Beendet: " + e.getMessage());
        }
    }

    /**
     * Reads header lines until an empty line, keeps the Content-Length value, then reads exactly
     * that many bytes and parses them as JSON; for example, "Content-Length: 52" followed by a
     * blank line and 52 bytes yields one JsonNode.
     */
    private static JsonNode readMessage(InputStream in) throws Exception {
        int contentLength = -1;
        ByteArrayOutputStream lineBuf = new ByteArrayOutputStream();

        while (true) {
            // Headers are read one byte at a time so that no byte of the payload is consumed
            // before its length is known.
            int b = in.read();
            if (b < 0) return null;
            // Carriage returns are dropped, so headers ending in CRLF or in bare LF both work, and
            // the first empty line ends the header block.
            if (b == '\n') {
                String line = lineBuf.toString(StandardCharsets.US_ASCII).trim();
                lineBuf.reset();
                if (line.isEmpty()) break;
                if (line.toLowerCase().startsWith("content-length:")) {
                    // The offset 15 is the length of "content-length:"; a value that is not a
                    // number throws NumberFormatException, which ends runStdio.
                    contentLength = Integer.parseInt(line.substring(15).trim());
                }
            } else if (b != '\r') {
                lineBuf.write(b);
            }
        }

        // Other headers, such as Content-Type, are read and ignored; only a missing length aborts.
        if (contentLength < 0) return null;

        // readNBytes blocks until the full count arrives or the stream ends, so a short array can
        // only mean end of input.
        byte[] payload = in.readNBytes(contentLength);
        if (payload.length < contentLength) return null;

        // Malformed JSON throws here and, through runStdio, stops the server.
        return MAPPER.readTree(payload);
    }

    /**
     * Serializes the message, then writes the framing header followed by the body.
     */
    private static void sendMessage(OutputStream out, JsonNode msg) throws Exception {
        byte[] bytes = MAPPER.writeValueAsBytes(msg);
        // The length counts the bytes of the serialized JSON, not its characters, so non-ASCII
        // text such as umlauts in the documentation strings is measured correctly.
        String header = "Content-Length: " + bytes.length + "\r\n\r\n";
        // Locking the stream keeps a header and its body together if messages are ever sent from
        // more than one thread.
        synchronized (out) {
            out.write(header.getBytes(StandardCharsets.US_ASCII));
            out.write(bytes);
            out.flush();
        }
    }

    /**
     * Builds the JSON-RPC response envelope and echoes the request id unchanged so the client can
     * match it to its request.
     */
    private static void sendResponse(OutputStream out, JsonNode id, Object result) throws Exception {
        ObjectNode res = MAPPER.createObjectNode();
        res.put("jsonrpc", "2.0");
        res.set("id", id);
        // A null result is written as "result": null, the reply used for shutdown, for unknown
        // requests and for lookups that found nothing.
        res.set("result", MAPPER.valueToTree(result));
        sendMessage(out, res);
    }

    /**
     * Notifications carry a method but no id, so the client sends no reply to them.
     */
    private static void sendNotification(OutputStream out, String method, Object params) throws Exception {
        ObjectNode note = MAPPER.createObjectNode();
        note.put("jsonrpc", "2.0");
        note.put("method", method);
        note.set("params", MAPPER.valueToTree(params));
        sendMessage(out, note);
    }

    /**
     * Dispatches one incoming message by its method name; the textDocument events update OPEN_DOCS
     * before any handler reads it.
     */
    private static void handleMessage(JsonNode msg, OutputStream out) throws Exception {
        // path() never returns null, so missing fields become missing nodes; a message without a
        // method gets "" and falls through to the default branch.
        String method = msg.path("method").asText("");
        JsonNode id = msg.path("id");
        JsonNode params = msg.path("params");

        switch (method) {
            case "initialize" -> handleInitialize(id, params, out);
            case "initialized" -> { /* ok */ }
            case "shutdown" -> sendResponse(out, id, null);
            // Ends the process at once without a reply, whether or not shutdown came first.
            case "exit" -> System.exit(0);

            // Stores the full text before diagnosing so later requests for this URI read the same
            // content that was checked.
            case "textDocument/didOpen" -> {
                String uri = params.path("textDocument").path("uri").asText();
                String text = params.path("textDocument").path("text").asText();
                OPEN_DOCS.put(uri, text);
                diagnoseDocument(uri, text, out);
            }
            case "textDocument/didChange" -> {
                String uri = params.path("textDocument").path("uri").asText();
                JsonNode contentChanges = params.path("contentChanges");
                // Initialize announces full-document sync, so each change carries the whole text;
                // taking the last entry keeps the newest, and an empty or missing list changes
                // nothing.
                if (contentChanges.isArray() && !contentChanges.isEmpty()) {
                    String text = contentChanges.get(contentChanges.size() - 1).path("text").asText();
                    OPEN_DOCS.put(uri, text);
                    diagnoseDocument(uri, text, out);
                }
            }
            case "textDocument/didClose" -> {
                String uri = params.path("textDocument").path("uri").asText();
                // Forgets the text and then publishes an empty diagnostics array, which clears any
                // error markers the editor still shows for the closed file.
                OPEN_DOCS.remove(uri);
                ObjectNode p = MAPPER.createObjectNode();
                p.put("uri", uri);
                p.set("diagnostics", MAPPER.createArrayNode());
                sendNotification(out, "textDocument/publishDiagnostics", p);
            }

            case "textDocument/completion" -> handleCompletion(id, params, out);
            case "textDocument/signatureHelp" -> handleSignatureHelp(id, params, out);
            case "textDocument/hover" -> handleHover(id, params, out);
            case "textDocument/definition" -> handleDefinition(id, params, out);
            case "textDocument/documentSymbol" -> handleDocumentSymbol(id, params, out);
            case "textDocument/formatting" -> handleFormatting(id, params, out);

            // Requests carry an id and expect an answer, so unknown requests get a null result,
            // while notifications without an id get no reply at all.
            default -> {
                // Unbekannte Methoden: nur Anfragen (mit id) leer beantworten
                if (!id.isMissingNode() && !id.isNull()) {
                    sendResponse(out, id, null);
                }
            }
        }
    }

    /**
     * Announces what the server supports, matching the handlers in handleMessage; the client's own
     * capabilities in params are not read.
     */
    private static void handleInitialize(JsonNode id, JsonNode params, OutputStream out) throws Exception {
        ObjectNode capabilities = MAPPER.createObjectNode();
        capabilities.put("textDocumentSync", 1); // 1 = Voll-Dokument Sync

        ObjectNode comp = MAPPER.createObjectNode();
        comp.put("resolveProvider", false);
        // These characters make the client ask for completion without an explicit shortcut: ":"
        // after a namespace name, and "/", space or a quote while an include path is being typed,
        // which the regular expressions in handleCompletion then recognize.
        ArrayNode triggers = comp.putArray("triggerCharacters");
        triggers.add(":");
        triggers.add(".");
        triggers.add("%");
        triggers.add("/");
        triggers.add(" ");
        triggers.add("(");
        triggers.add("\"");
        capabilities.set("completionProvider", comp);

        ObjectNode sig = MAPPER.createObjectNode();
        // "(" opens signature help, and "," asks again, so the active parameter moves as
        // handleSignatureHelp counts commas.
        ArrayNode sigTriggers = sig.putArray("triggerCharacters");
        sigTriggers.add("(");
        sigTriggers.add(",");
        capabilities.set("signatureHelpProvider", sig);

        capabilities.put("hoverProvider", true);
        capabilities.put("definitionProvider", true);
        capabilities.put("documentSymbolProvider", true);
        capabilities.put("documentFormattingProvider", true);

        // Fixed identity reported to the client; it is not read from build metadata.
        ObjectNode serverInfo = MAPPER.createObjectNode();
        serverInfo.put("name", "euphorix-lsp");
        serverInfo.put("version", "1.0.0");

        ObjectNode result = MAPPER.createObjectNode();
        result.set("capabilities", capabilities);
        result.set("serverInfo", serverInfo);

        sendResponse(out, id, result);
    }

    /* ── Hilfsmethoden für Pfade und Include-Auflösung ────────────────────── */

    public static String uriToPath(String uri) {
        // A null or blank URI gives "", which resolveIncludePath treats as having no document
        // folder.
        if (uri == null || uri.isBlank()) return "";
        // Only file: URIs are converted; any other scheme is returned unchanged, so a later
        // Path.of may treat it as a relative path.
        if (uri.startsWith("file:")) {
            try {
                // The standard URI-to-path conversion decodes escapes, so "%20" becomes a space.
                return Path.of(URI.create(uri)).toAbsolutePath().toString();
            } catch (Exception ex) {
                String s = uri;
                if (s.startsWith("file:///")) s = s.substring(7);
                else if (s.startsWith("file://")) s = s.substring(6);
                else if (s.startsWith("file:")) s = s.substring(5);
                try {
                    return Paths.get(s).toAbsolutePath().toString();
                } catch (Exception e2) {
                    // When even the stripped text is no valid path, it is returned as it is.
                    return s;
                }
            }
        }
        return uri;
    }

    public static Path resolveIncludePath(String target, String currentDocPath) {
        // Returns the first existing location, in a fixed order: below the std library's parent,
        // inside the std directory, next to the current document, then in the working directory;
        // each hit is absolute and normalized, and null means none exists.
        if (target == null || target.isBlank()) return null;
        
        // Bereinige Anführungszeichen und Spaces
        target = target.replace("\"", "").replace("'", "").trim();

        // 1. Standardbibliothek prüfen
        Path stdDir = findStdDir();
        // Quotes and surrounding spaces were removed above, so "\"std/io.e\"" and std/io.e resolve
        // alike.
        if (stdDir != null) {
            Path stdParent = stdDir.getParent(); // eu_include/
            
            // Versuch 1: target als exakte Datei unter eu_include
            Path candidate1 = stdParent.resolve(target);
            // For example, "std/io.e" resolves against the parent directory to
            // eu_include/std/io.e.
            if (Files.exists(candidate1)) return candidate1.toAbsolutePath().normalize();
            
            // Versuch 2: target ohne "std/" Präfix suchen (falls std/io.e angefragt wird)
            Path candidate2 = stdDir.resolve(target.startsWith("std/") ? target.substring(4) : target);
            // This step also accepts a bare name: "io.e" and "std/io.e" both map to the file io.e
            // inside the std directory.
            if (Files.exists(candidate2)) return candidate2.toAbsolutePath().normalize();
        }

        // 2. Relativ zum aktuellen Dokument suchen
        if (currentDocPath != null && !currentDocPath.isBlank()) {
            // The current document's path comes from uriToPath, so an editor-local file resolves
            // its includes relative to its own folder.
            Path docFile = Path.of(currentDocPath);
            Path parent = docFile.getParent();
            if (parent != null) {
                Path localCandidate = parent.resolve(target);
                if (Files.exists(localCandidate)) return localCandidate.toAbsolutePath().normalize();
            }
        }

        // 3. Direkt im Arbeitsverzeichnis prüfen
        Path wsCandidate = Path.of(target);
        // A relative target resolves against the process working directory; an absolute target is
        // checked as given.
        if (Files.exists(wsCandidate)) return wsCandidate.toAbsolutePath().normalize();

        return null;
    }

    /* ── Diagnosen (Fehler) an Editor senden ───────────────────────────────── */

    private static void diagnoseDocument(String uri, String text, OutputStream out) throws Exception {
        // Compiles the whole text on every open and change and publishes at most one diagnostic,
        // for the error the compiler reports; a successful compile publishes an empty list, which
        // clears older markers.
        String fsPath = uriToPath(uri);
        Compiler compiler = new Compiler(text, fsPath);
        Bytecode.Program prog = new Bytecode.Program();
        boolean ok = compiler.compile(prog);

        ObjectNode p = MAPPER.createObjectNode();
        p.put("uri", uri);
        ArrayNode diags = p.putArray("diagnostics");

        if (!ok) {
            ObjectNode d = diags.addObject();
            
            // Splitting with limit -1 keeps trailing empty lines, so the line count matches the
            // editor's.
            String[] docLines = text.split("\r?\n", -1);
            int safeLine = Math.min(Math.max(0, compiler.errorLine - 1), Math.max(0, docLines.length - 1));
            String lineContent = safeLine < docLines.length ? docLines[safeLine] : "";
            // The column is converted the same way and capped at the line length, so it never
            // points past the line.
            int safeCol = Math.min(Math.max(0, compiler.errorCol - 1), lineContent.length());
            // The range spans up to five characters but stays within the line, and is at least one
            // character wide; for a 20-character line with start 3, the end is 8, and for a
            // 2-character line with start 2, the end is 3.
            int endCol = Math.min(safeCol + 5, Math.max(safeCol + 1, lineContent.length()));

            ObjectNode range = d.putObject("range");
            ObjectNode start = range.putObject("start");
            start.put("line", safeLine);
            start.put("character", safeCol);
            ObjectNode end = range.putObject("end");
            end.put("line", safeLine);
            end.put("character", endCol);

            d.put("severity", 1); // 1 = Fehler
            d.put("source", "euphorix");
            // The raw compiler text is preferred, with the formatted errorMessage() used only when
            // the raw text is null or blank.
            d.put("message", (compiler.errorRaw != null && !compiler.errorRaw.isBlank()) ? compiler.errorRaw : compiler.errorMessage());
        }

        // Diagnostics are sent as a notification; the triggering didOpen or didChange gets no
        // response.
        sendNotification(out, "textDocument/publishDiagnostics", p);
    }

    /* ── LSP Feature-Handler Implementierung ───────────────────────────────── */

    private static void handleCompletion(JsonNode id, JsonNode params, OutputStream out) throws Exception {
        // Chooses one of three modes from the text before the caret, in this order: include path,
        // namespace member, or a general list. Within the general list, seenLabels keeps each
        // label once, so a source listed earlier hides a later one with the same name.
        String uri = params.path("textDocument").path("uri").asText();
        int line = params.path("position").path("line").asInt();
        int character = params.path("position").path("character").asInt();

        // A URI that was never opened is treated as an empty document.
        String doc = OPEN_DOCS.getOrDefault(uri, "");
        String[] lines = doc.split("\r?\n", -1);
        String currentLine = (line >= 0 && line < lines.length) ? lines[line] : "";
        // A caret column past the line end takes the whole line as the prefix.
        String prefixBeforeCursor = (character <= currentLine.length()) ? currentLine.substring(0, character) : currentLine;

        // The word at the caret is used only to filter std routines in the general list; the other
        // sources are sent unfiltered, and the client narrows them.
        String curWord = extractWordAt(currentLine, character).toLowerCase();

        ArrayNode items = MAPPER.createArrayNode();

        Set<String> seenLabels = new HashSet<>();

        // 1. Include/Sprachmodule Auto-Pfad/Datei Vervollständigung
        Matcher incMatcher = Pattern.compile("(?i)include\\s+[\"']?([a-zA-Z0-9_/\\.\\-]*)$").matcher(prefixBeforeCursor);
        // The pattern is anchored at the end of the prefix, so "include std/ma" and "include
        // \"std/ma" both give the partial "std/ma".
        if (incMatcher.find()) {
            String partial = incMatcher.group(1).toLowerCase();
            // The offered include paths come from this fixed list, not from the std directory on
            // disk.
            String[] stdIncludes = {
                "std/io.e", "std/vsui.e", "std/map.e", "std/json.e", "std/json_schema.e",
                "std/mcp.e", "std/rag.e", "std/llm.e", "std/gui.e", "std/thread.e",
                "std/channel.e", "std/task.e", "std/cron.e", "std/sqlite.e", "std/pgsql.e",
                "std/eds.e", "std/utf8.e", "std/xml.e", "std/excel.e", "std/csv.e",
                "std/pdf_report.e", "std/auth.e", "std/session.e", "std/sse.e",
                "std/socket.e", "std/net/dns.e", "std/net/url.e", "std/ui5.e",
                "std/sequence.e", "std/text.e", "std/regex.e", "std/math.e", "std/stats.e",
                "std/rand.e", "std/datetime.e", "std/filesys.e", "std/pipeio.e", "std/search.e",
                "std/sort.e", "std/console.e", "std/os.e", "std/unittest.e", "std/java.e", "std/jsondb.e"
            };
            for (String inc : stdIncludes) {
                // A path matches by its full text or by its name without "std/": the partial "ma"
                // offers std/map.e and std/math.e, and an empty partial offers every entry.
                if (partial.isEmpty() || inc.toLowerCase().startsWith(partial) || (inc.startsWith("std/") && inc.substring(4).toLowerCase().startsWith(partial))) {
                    ObjectNode item = items.addObject();
                    item.put("label", inc);
                    item.put("kind", 17); // 17 = File
                    item.put("detail", "Standardbibliothek Include");
                    item.put("insertText", inc);
                }
            }
        } 
        // 2. Namespace-Vervollständigung: mcp: / rag: / vs: / io:
        else if (Pattern.compile("([a-zA-Z0-9_]+):([a-zA-Z0-9_]*)$").matcher(prefixBeforeCursor).find()) {
            // The pattern is run a second time only to read its groups; for example, "x = map:ne"
            // gives namespace "map" and partial "ne".
            Matcher nsMatcher = Pattern.compile("([a-zA-Z0-9_]+):([a-zA-Z0-9_]*)$").matcher(prefixBeforeCursor);
            if (nsMatcher.find()) {
                String ns = nsMatcher.group(1);
                String partial = nsMatcher.group(2).toLowerCase();
                // The namespace must equal an indexed key exactly, case included, and an unknown
                // one yields an empty list rather than the general list.
                List<RoutineDoc> docs = NAMESPACE_DOCS.get(ns);
                if (docs != null) {
                    for (RoutineDoc r : docs) {
                        if (partial.isEmpty() || r.name().toLowerCase().startsWith(partial)) {
                            // The same name can appear twice in a namespace's list, and only the
                            // first copy is offered.
                            if (seenLabels.add(r.name())) {
                                ObjectNode item = items.addObject();
                                item.put("label", r.name());
                                item.put("kind", r.kind());
                                item.put("detail", r.signature());
                                item.put("documentation", r.desc());
                                item.put("insertText", r.name());
                            }
                        }
                    }
                }
            }
        } 
        // 3. Globale Schlüsselwörter, Built-ins, Standarddokument-Symbole
        else {
            // Templates / Blueprints
            for (Map.Entry<String, String> entry : TEMPLATE_SNIPPETS.entrySet()) {
                // Templates are listed first, so a keyword, routine or variable with the same name
                // would be hidden by the template.
                String name = entry.getKey();
                if (seenLabels.add(name)) {
                    ObjectNode item = items.addObject();
                    item.put("label", name);
                    item.put("kind", 15); // 15 = Snippet
                    item.put("detail", "Euphorix Template: " + name);
                    item.put("documentation", TEMPLATE_DOCS.getOrDefault(name, ""));
                    // Format 2 tells the client to expand the ${n} tab stops instead of inserting
                    // them literally.
                    item.put("insertTextFormat", 2); // SnippetFormat
                    item.put("insertText", entry.getValue());
                }
            }

            // Schlüsselwörter
            for (Map.Entry<String, String> entry : KEYWORD_DOCS.entrySet()) {
                String kw = entry.getKey();
                if (seenLabels.add(kw)) {
                    ObjectNode item = items.addObject();
                    item.put("label", kw);
                    item.put("kind", 14); // 14 = Keyword
                    item.put("detail", "Euphoria Schlüsselwort");
                    item.put("documentation", entry.getValue());
                    // Keywords with a snippet insert a whole block skeleton; the others insert
                    // just the word.
                    String snippet = KEYWORD_SNIPPETS.get(kw);
                    if (snippet != null) {
                        item.put("insertTextFormat", 2); // SnippetFormat
                        item.put("insertText", snippet);
                    } else {
                        item.put("insertText", kw);
                    }
                }
            }

            // Built-in Routinen
            for (RoutineDoc r : BUILTIN_DOCS.values()) {
                // Built-ins keep their stored signature as detail but are always sent with kind 3.
                if (seenLabels.add(r.name())) {
                    ObjectNode item = items.addObject();
                    item.put("label", r.name());
                    item.put("kind", 3); // 3 = Function
                    item.put("detail", r.signature());
                    item.put("documentation", r.desc());
                    item.put("insertText", r.name());
                }
            }

            // Standardbibliotheks Namespaces
            for (String ns : NAMESPACE_DOCS.keySet()) {
                // Each namespace is offered as "name:", so accepting it types the colon, which is
                // itself a completion trigger and switches the next request to namespace mode.
                String label = ns + ":";
                if (seenLabels.add(label)) {
                    ObjectNode item = items.addObject();
                    item.put("label", label);
                    item.put("kind", 9); // 9 = Module
                    item.put("detail", "Standardmodul " + ns);
                    item.put("insertText", label);
                }
            }

            // Lokal deklarierte Routinen & Typen
            Pattern userRoutinePattern = Pattern.compile("(?i)(public|export|global)?\\s*(function|procedure|type)\\s+([a-zA-Z0-9_]+)\\s*\\(([^)]*)\\)");
            // The pattern is not anchored to line starts, so text shaped like a declaration
            // anywhere in the document counts; functions get kind 3, procedures 2 and types 5.
            Matcher m = userRoutinePattern.matcher(doc);
            while (m.find()) {
                String type = m.group(2).toLowerCase();
                String name = m.group(3);
                String args = m.group(4);
                if (seenLabels.add(name)) {
                    ObjectNode item = items.addObject();
                    item.put("label", name);
                    item.put("kind", type.equals("function") ? 3 : (type.equals("procedure") ? 2 : 5));
                    item.put("detail", type + " " + name + "(" + args + ")");
                    item.put("insertText", name);
                }
            }

            // Konstanten
            Pattern constPattern = Pattern.compile("(?i)^\\s*(public|export|global)?\\s*constant\\s+([a-zA-Z0-9_]+)");
            // Constants are found per line, and each line adds only its first constant name.
            for (String l : lines) {
                Matcher cm = constPattern.matcher(l);
                if (cm.find()) {
                    String cname = cm.group(2);
                    if (seenLabels.add(cname)) {
                        ObjectNode item = items.addObject();
                        item.put("label", cname);
                        item.put("kind", 21); // 21 = Constant
                        item.put("detail", "constant " + cname);
                        item.put("insertText", cname);
                    }
                }
            }

            // Variablen-Deklarationen (integer, sequence, atom, object)
            Pattern varPattern = Pattern.compile("(?i)^\\s*(public|export|global)?\\s*(integer|atom|sequence|object)\\s+([a-zA-Z0-9_,\\s=]+)");
            // The captured list stops at the first character outside letters, digits, "_", ",",
            // "=" and whitespace, so "sequence s = foo(1, 2)" yields only "s".
            for (String l : lines) {
                Matcher vm = varPattern.matcher(l);
                if (vm.find()) {
                    String vtype = vm.group(2).toLowerCase();
                    String decls = vm.group(3);
                    for (String part : decls.split(",")) {
                        // Each comma-separated part keeps the text before "=": "integer a, b = 2,
                        // c" yields a, b and c; the name is recorded in seenLabels before the
                        // first-letter test, so a part that fails the test still blocks the same
                        // label later.
                        String vname = part.split("=")[0].trim();
                        if (!vname.isEmpty() && seenLabels.add(vname) && Character.isLetter(vname.charAt(0))) {
                            ObjectNode item = items.addObject();
                            item.put("label", vname);
                            item.put("kind", 6); // 6 = Variable
                            item.put("detail", vtype + " " + vname);
                            item.put("insertText", vname);
                        }
                    }
                }
            }

            // Globale Standardbibliotheksroutinen automatisch einschließen!
            int stdCount = 0;
            // Std routines and constants from every namespace close the list, filtered by the word
            // at the caret and capped at 60 items from this source.
            for (Map.Entry<String, List<RoutineDoc>> entry : GLOBAL_STD_DOCS.entrySet()) {
                String rNameLower = entry.getKey();
                // With no word at the caret, every std name qualifies; otherwise the lower-cased
                // key must start with that word, so "len" keeps "length_of" but drops "max_len".
                if (!curWord.isEmpty() && !rNameLower.startsWith(curWord)) continue;
                
                for (RoutineDoc r : entry.getValue()) {
                    // A name already offered by an earlier source is skipped and does not count
                    // toward the limit.
                    if (!seenLabels.add(r.name())) continue;
                    
                    ObjectNode item = items.addObject();
                    item.put("label", r.name());
                    item.put("kind", r.kind());
                    item.put("detail", r.signature() + " (std/" + r.ns() + ".e)");
                    if (r.desc() != null && !r.desc().isBlank()) {
                        // Longer descriptions are cut to 247 characters plus "...", exactly 250 in
                        // all.
                        String shortDesc = r.desc().length() > 250 ? r.desc().substring(0, 247) + "..." : r.desc();
                        item.put("documentation", shortDesc);
                    }
                    item.put("insertText", r.name());
                    
                    stdCount++;
                    // The inner break leaves the current name's list, and the check after it
                    // leaves the outer loop over names.
                    if (stdCount >= 60) break; // Vorschlagslimit
                }
                if (stdCount >= 60) break;
            }
        }

        ObjectNode result = MAPPER.createObjectNode();
        // Marking the list complete lets the client filter further typing locally instead of
        // asking again.
        result.put("isIncomplete", false);
        result.set("items", items);
        sendResponse(out, id, result);
    }

    private static void handleSignatureHelp(JsonNode id, JsonNode params, OutputStream out) throws Exception {
        // Finds the innermost unclosed "(" before the caret on the current line, looks up the name
        // right before it, and reports that routine's parameters; only the caret's line is
        // examined.
        String uri = params.path("textDocument").path("uri").asText();
        int line = params.path("position").path("line").asInt();
        int character = params.path("position").path("character").asInt();

        String doc = OPEN_DOCS.getOrDefault(uri, "");
        String[] lines = doc.split("\r?\n", -1);
        // A position outside the document gets a null result, which tells the client there is no
        // signature to show.
        if (line < 0 || line >= lines.length) {
            sendResponse(out, id, null);
            return;
        }

        String curLine = lines[line];
        // A caret column past the line end is clamped so that substring cannot fail.
        if (character > curLine.length()) character = curLine.length();
        String prefix = curLine.substring(0, character);

        // Parameterstack analysieren
        int parenDepth = 0;
        int commaCount = 0;
        int openParenIdx = -1;

        // Scans backward: a ")" adds one level, a "(" at level 0 is the call's opening paren, and
        // only level-0 commas count; for "printf(1, f(x), " this finds the printf paren with two
        // commas.
        for (int i = prefix.length() - 1; i >= 0; i--) {
            char ch = prefix.charAt(i);
            if (ch == ')') parenDepth++;
            else if (ch == '(') {
                if (parenDepth > 0) parenDepth--;
                else {
                    openParenIdx = i;
                    break;
                }
            } else if (ch == ',' && parenDepth == 0) {
                commaCount++;
            }
        }

        // A paren at column 0 has no name before it, so it gets no signature, just like the case
        // where no open paren is found.
        if (openParenIdx <= 0) {
            sendResponse(out, id, null);
            return;
        }

        // Routinennamen vor der Klammer
        int fnEnd = openParenIdx;
        while (fnEnd > 0 && Character.isWhitespace(prefix.charAt(fnEnd - 1))) fnEnd--;
        // Spaces between the name and the paren are skipped, and ":" is part of the name, so
        // "map:new (" gives "map:new", which findRoutine looks up in that namespace.
        int fnStart = fnEnd;
        while (fnStart > 0 && (Character.isLetterOrDigit(prefix.charAt(fnStart - 1)) || prefix.charAt(fnStart - 1) == '_' || prefix.charAt(fnStart - 1) == ':')) fnStart--;
        
        String fullFnName = prefix.substring(fnStart, fnEnd).trim();

        if (fullFnName.isEmpty()) {
            sendResponse(out, id, null);
            return;
        }

        // Lookup order is namespace, then built-in, then std, then a declaration in this document;
        // see findRoutine.
        RoutineDoc found = findRoutine(fullFnName, doc, uri);
        if (found == null) {
            sendResponse(out, id, null);
            return;
        }

        ObjectNode sigHelp = MAPPER.createObjectNode();
        ArrayNode sigs = sigHelp.putArray("signatures");
        ObjectNode sig = sigs.addObject();
        sig.put("label", found.signature());
        if (found.desc() != null && !found.desc().isBlank()) {
            ObjectNode docNode = sig.putObject("documentation");
            docNode.put("kind", "markdown");
            docNode.put("value", found.desc());
        }

        ArrayNode paramsArr = sig.putArray("parameters");
        for (String p : found.paramNames()) {
            ObjectNode paramNode = paramsArr.addObject();
            paramNode.put("label", p);
        }

        sigHelp.put("activeSignature", 0);
        // The comma count picks the active parameter, clamped to the last one: printf with two
        // commas selects "args", extra commas stay on the last parameter, and a routine without
        // parameters gets 0.
        sigHelp.put("activeParameter", Math.min(commaCount, Math.max(0, found.paramNames().size() - 1)));

        sendResponse(out, id, sigHelp);
    }

    private static void handleHover(JsonNode id, JsonNode params, OutputStream out) throws Exception {
        // Resolves the word under the caret through six sources in fixed priority and answers with
        // the first Markdown text found, or null when none applies.
        String uri = params.path("textDocument").path("uri").asText();
        int line = params.path("position").path("line").asInt();
        int character = params.path("position").path("character").asInt();

        String doc = OPEN_DOCS.getOrDefault(uri, "");
        String[] lines = doc.split("\r?\n", -1);
        if (line < 0 || line >= lines.length) {
            sendResponse(out, id, null);
            return;
        }

        String curLine = lines[line];
        // The caret may sit just after the word; see extractWordAt.
        String word = extractWordAt(curLine, character);
        if (word.isEmpty()) {
            sendResponse(out, id, null);
            return;
        }

        String markdown = null;

        // 1. Namespace Auflösung (z.B. mcp:server)
        String ns = extractNamespacePrefix(curLine, character);
        // The namespace source applies only when "ns:" stands directly before the word and ns is
        // indexed; the routine name must then match exactly, case included.
        if (ns != null && NAMESPACE_DOCS.containsKey(ns)) {
            for (RoutineDoc r : NAMESPACE_DOCS.get(ns)) {
                if (r.name().equals(word)) {
                    markdown = String.format("### `%s`\n\n%s\n\n*Definiert in `std/%s.e`*", r.signature(), r.desc(), ns);
                    break;
                }
            }
        }

        // 2. Euphoria Builtins
        if (markdown == null && BUILTIN_DOCS.containsKey(word)) {
            // Built-ins are matched by exact name, so "Length" falls through to the later sources.
            RoutineDoc r = BUILTIN_DOCS.get(word);
            markdown = String.format("### `%s`\n\n%s\n\n*Euphoria Built-in*", r.signature(), r.desc());
        }

        // 3. Standard Libraries (Globalsuch)
        if (markdown == null && GLOBAL_STD_DOCS.containsKey(word.toLowerCase())) {
            // The std lookup ignores case and shows the first declaration found under that name.
            List<RoutineDoc> matches = GLOBAL_STD_DOCS.get(word.toLowerCase());
            if (!matches.isEmpty()) {
                RoutineDoc r = matches.get(0);
                markdown = String.format("### `%s`\n\n%s\n\n*Standardbibliothek `std/%s.e`*", r.signature(), r.desc(), r.ns());
            }
        }

        // 4. Schlüsselwörter
        if (markdown == null && KEYWORD_DOCS.containsKey(word)) {
            // Keyword lookup is case-sensitive, so only lower-case keywords get their
            // documentation.
            markdown = KEYWORD_DOCS.get(word);
        }

        // 5. Namespaces
        if (markdown == null && NAMESPACE_DOCS.containsKey(word)) {
            // Hovering a bare namespace name, such as "map" in "map:new", reports how many entries
            // it holds, counting constants along with routines.
            markdown = String.format("### Standardmodul `%s`\n\nStellt %d Routinen und Konstanten bereit.", word, NAMESPACE_DOCS.get(word).size());
        }

        // 6. Lokal im Dokument deklariert?
        if (markdown == null) {
            // Only routines with a function, procedure or type keyword are found here, at their
            // first occurrence; group 2 keeps the keyword's case as written.
            Pattern p = Pattern.compile("(?i)(public|export|global)?\\s*(function|procedure|type)\\s+" + Pattern.quote(word) + "\\s*\\(([^)]*)\\)");
            Matcher m = p.matcher(doc);
            if (m.find()) {
                markdown = String.format("### `%s %s(%s)`\n\n*Im aktuellen Dokument deklariert*", m.group(2), word, m.group(3));
            }
        }

        if (markdown != null) {
            ObjectNode hover = MAPPER.createObjectNode();
            ObjectNode contents = hover.putObject("contents");
            contents.put("kind", "markdown");
            contents.put("value", markdown);
            sendResponse(out, id, hover);
        } else {
            sendResponse(out, id, null);
        }
    }

    private static void handleDefinition(JsonNode id, JsonNode params, OutputStream out) throws Exception {
        // Tries three targets in order: the include path under the caret, a declaration in the
        // current document, then the std index; the first hit answers, and null answers when none
        // does.
        String uri = params.path("textDocument").path("uri").asText();
        int line = params.path("position").path("line").asInt();
        int character = params.path("position").path("character").asInt();

        String doc = OPEN_DOCS.getOrDefault(uri, "");
        String[] lines = doc.split("\r?\n", -1);
        if (line < 0 || line >= lines.length) {
            sendResponse(out, id, null);
            return;
        }

        String curLine = lines[line];

        // 1. Prüfen ob Strg+Klick auf einem Include-String ist
        Matcher incMatcher = Pattern.compile("(?i)include\\s+[\"']?([a-zA-Z0-9_/\\.\\-]+)[\"']?").matcher(curLine);
        // Only the first include on the line is considered; its path is captured without quotes.
        if (incMatcher.find()) {
            int incStart = incMatcher.start(1);
            int incEnd = incMatcher.end(1);

            // The end bound is inclusive, so a caret placed right after the path still opens it.
            if (character >= incStart && character <= incEnd) {
                String target = incMatcher.group(1);
                // The target is resolved relative to this document's own folder among the other
                // places; when nothing exists, the code falls through to word lookup.
                Path resolved = resolveIncludePath(target, uriToPath(uri));
                if (resolved != null && Files.exists(resolved)) {
                    ObjectNode loc = MAPPER.createObjectNode();
                    loc.put("uri", resolved.toUri().toString());
                    ObjectNode range = loc.putObject("range");
                    ObjectNode start = range.putObject("start");
                    start.put("line", 0);
                    start.put("character", 0);
                    ObjectNode end = range.putObject("end");
                    end.put("line", 0);
                    end.put("character", 0);
                    sendResponse(out, id, loc);
                    return;
                }
            }
        }

        // 2. Routinen/Konstanten/Variablen im aktuellen Dokument suchen
        String word = extractWordAt(curLine, character);
        // Without a word at the caret, no declaration or std entry can be searched, so the answer
        // is null.
        if (word.isEmpty()) {
            sendResponse(out, id, null);
            return;
        }

        // The name counts only right after the keyword or type, where it is declared.
        Pattern p = Pattern.compile("(?i)^\\s*(public|export|global)?\\s*(function|procedure|type|constant|integer|atom|sequence|object)\\s+" + Pattern.quote(word) + "\\b");
        // The first matching line wins; \b stops "count" from matching "counter", and with
        // "integer a, b" only a is found, because the name must follow the type directly.
        for (int l = 0; l < lines.length; l++) {
            Matcher m = p.matcher(lines[l]);
            if (m.find()) {
                ObjectNode loc = MAPPER.createObjectNode();
                loc.put("uri", uri);
                ObjectNode range = loc.putObject("range");
                ObjectNode start = range.putObject("start");
                start.put("line", l);
                // The match is anchored at the line start, so the range begins at column 0 and
                // covers the leading whitespace and keyword up to the end of the name.
                start.put("character", m.start());
                ObjectNode end = range.putObject("end");
                end.put("line", l);
                end.put("character", m.end());
                sendResponse(out, id, loc);
                return;
            }
        }

        // 3. In Standardbibliotheken suchen
        String ns = extractNamespacePrefix(curLine, character);
        // A namespace before the word makes the key "ns:word", which restricts the std lookup to
        // that namespace; for example, hovering "new" in "map:new" gives "map:new".
        String searchKey = (ns != null && !ns.isEmpty()) ? ns + ":" + word : word;
        
        RoutineDoc stdDoc = findRoutine(searchKey, doc, uri);
        if (stdDoc != null && stdDoc.filePath() != null && !stdDoc.filePath().isBlank()) {
            Path stdPath = Path.of(stdDoc.filePath());
            if (Files.exists(stdPath)) {
                ObjectNode loc = MAPPER.createObjectNode();
                loc.put("uri", stdPath.toUri().toString());
                ObjectNode range = loc.putObject("range");
                ObjectNode start = range.putObject("start");
                start.put("line", Math.max(0, stdDoc.line()));
                start.put("character", 0);
                ObjectNode end = range.putObject("end");
                end.put("line", Math.max(0, stdDoc.line()));
                // The highlighted range always spans the first 20 columns of the declaration line.
                end.put("character", 20);
                sendResponse(out, id, loc);
                return;
            }
        }

        sendResponse(out, id, null);
    }

    private static void handleDocumentSymbol(JsonNode id, JsonNode params, OutputStream out) throws Exception {
        // Lists one flat symbol for each line that starts a function, procedure, type, constant or
        // enum; variables and nesting are not reported.
        String uri = params.path("textDocument").path("uri").asText();
        String doc = OPEN_DOCS.getOrDefault(uri, "");
        String[] lines = doc.split("\r?\n", -1);

        ArrayNode symbols = MAPPER.createArrayNode();
        // Only the first name after the keyword is taken, so "enum A, B, C" contributes one symbol
        // named A.
        Pattern p = Pattern.compile("(?i)^\\s*(public|export|global)?\\s*(function|procedure|type|constant|enum)\\s+([a-zA-Z0-9_]+)");

        for (int l = 0; l < lines.length; l++) {
            Matcher m = p.matcher(lines[l]);
            if (m.find()) {
                String type = m.group(2).toLowerCase();
                String name = m.group(3);
                int kind = switch (type) {
                    case "function" -> 12;     // Function
                    case "procedure" -> 6;     // Method
                    case "type" -> 5;          // Class
                    case "constant" -> 14;     // Constant
                    case "enum" -> 10;         // Enum
                    default -> 13;             // Variable
                };

                ObjectNode s = symbols.addObject();
                s.put("name", name);
                s.put("kind", kind);
                s.put("detail", type);
                ObjectNode range = s.putObject("range");
                ObjectNode start = range.putObject("start");
                start.put("line", l);
                start.put("character", 0);
                ObjectNode end = range.putObject("end");
                end.put("line", l);
                end.put("character", lines[l].length());
                // The same range node serves as the selection range, so the full line is both the
                // extent and the highlighted part.
                s.set("selectionRange", range);
            }
        }

        sendResponse(out, id, symbols);
    }

    private static void handleFormatting(JsonNode id, JsonNode params, OutputStream out) throws Exception {
        // Re-indents the whole document line by line from block keywords, trimming each line, and
        // answers with one edit that replaces the entire text.
        String uri = params.path("textDocument").path("uri").asText();
        JsonNode options = params.path("options");
        // Without options, the code indents with four spaces.
        int tabSize = options.path("tabSize").asInt(4);
        boolean insertSpaces = options.path("insertSpaces").asBoolean(true);

        // With spaces, tabSize 4 gives "    " for each level; with tabs, each level is one "\t"
        // and tabSize is ignored.
        String indentStr = insertSpaces ? " ".repeat(tabSize) : "\t";
        String doc = OPEN_DOCS.getOrDefault(uri, "");
        String[] lines = doc.split("\r?\n", -1);

        StringBuilder formatted = new StringBuilder();
        int currentIndent = 0;

        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            String trimmed = raw.trim();
            // Lines of only whitespace are written empty and never change the indent level.
            if (trimmed.isEmpty()) {
                // The empty piece after a final line break adds none of its own.
                if (i < lines.length - 1) formatted.append("\n");
                continue;
            }

            String lower = trimmed.toLowerCase();

            // Dedent triggers
            boolean dedentThis = false;
            // A line starting with one of these closing or continuing words moves one level out
            // before it is written; the test is a plain prefix check on the lower-cased text.
            if (lower.startsWith("end ") || lower.equals("end") || 
                lower.startsWith("else") || lower.startsWith("elsif ") || 
                lower.startsWith("case ") || lower.startsWith("case\t") || lower.equals("case") ||
                lower.startsWith("until ") || lower.startsWith("entry")) {
                dedentThis = true;
            }

            // The level never drops below zero, so an unmatched "end if" just stays at the left
            // margin.
            if (dedentThis && currentIndent > 0) {
                currentIndent--;
            }

            // Apply indent
            for (int k = 0; k < currentIndent; k++) {
                formatted.append(indentStr);
            }
            formatted.append(trimmed).append("\n");

            // Indent triggers (increment AFTER appending line)
            boolean indentNext = false;
            // An opener adds one level for the lines after it; for "if a then", "x = 1", "else",
            // "y = 2", "end if", the levels are 0, 1, 0, 1, 0, because "else" first moves out and
            // then opens again.
            if (lower.startsWith("function ") || lower.startsWith("procedure ") || lower.startsWith("type ") ||
                lower.startsWith("public function ") || lower.startsWith("public procedure ") || lower.startsWith("public type ") ||
                lower.startsWith("export function ") || lower.startsWith("export procedure ") || lower.startsWith("export type ") ||
                lower.startsWith("global function ") || lower.startsWith("global procedure ") || lower.startsWith("global type ")) {
                indentNext = true;
            } else if (lower.startsWith("if ") && lower.endsWith("then")) {
                // A one-line "if c then x = 1 end if" does not end with "then", so it opens no
                // level.
                indentNext = true;
            } else if (lower.startsWith("elsif ") && lower.endsWith("then")) {
                indentNext = true;
            } else if (lower.equals("else") || lower.equals("entry")) {
                indentNext = true;
            } else if (lower.startsWith("while ") && lower.endsWith("do")) {
                indentNext = true;
            } else if (lower.startsWith("for ") && lower.endsWith("do")) {
                indentNext = true;
            } else if (lower.equals("loop") || lower.equals("loop do") || lower.startsWith("until ")) {
                // "until c" stands at the level of "loop do" and "end loop" closes the body again.
                indentNext = true;
            } else if (lower.startsWith("switch ") && lower.contains("do")) {
                // "contains" rather than "endsWith" also accepts "switch v with fallthru do"; each
                // following "case ... then" moves out to the switch's level and opens its own
                // body.
                indentNext = true;
            } else if (lower.startsWith("case ") && lower.endsWith("then")) {
                indentNext = true;
            }

            if (indentNext) {
                currentIndent++;
            }
        }

        String resText = formatted.toString();
        // Every written line ends with "\n"; when the original text had no final line break, the
        // last one is removed so the ending is kept.
        if (!doc.endsWith("\n") && resText.endsWith("\n")) {
            resText = resText.substring(0, resText.length() - 1);
        }

        ObjectNode edit = MAPPER.createObjectNode();
        ObjectNode range = edit.putObject("range");
        ObjectNode start = range.putObject("start");
        start.put("line", 0);
        start.put("character", 0);
        ObjectNode end = range.putObject("end");
        end.put("line", Math.max(0, lines.length));
        end.put("character", 0);
        edit.put("newText", resText);

        ArrayNode edits = MAPPER.createArrayNode();
        edits.add(edit);

        sendResponse(out, id, edits);
    }

    /* ── Hilfsfunktionen für Textanalyse ───────────────────────────────────── */

    private static RoutineDoc findRoutine(String key, String currentDoc, String uri) {
        // Keys of the form "ns:name" search only that namespace and ignore the name's case; plain
        // names try built-ins by exact case, then std by lower-cased name, then a declaration in
        // currentDoc; null means no match.
        if (key.contains(":")) {
            // The split limit of 2 leaves any further colons in the name, so "a:b:c" searches
            // namespace "a" for "b:c".
            String[] parts = key.split(":", 2);
            String ns = parts[0];
            String rName = parts[1];
            List<RoutineDoc> docs = NAMESPACE_DOCS.get(ns);
            if (docs != null) {
                for (RoutineDoc r : docs) {
                    if (r.name().equalsIgnoreCase(rName)) return r;
                }
            }
        } else {
            // A built-in with the same name as a std routine is found first.
            if (BUILTIN_DOCS.containsKey(key)) return BUILTIN_DOCS.get(key);
            List<RoutineDoc> stdMatches = GLOBAL_STD_DOCS.get(key.toLowerCase());
            if (stdMatches != null && !stdMatches.isEmpty()) return stdMatches.get(0);
            
            // The RoutineDoc for a local declaration is built fresh on each call and not cached,
            // so edits to the document show up on the next request.
            Pattern p = Pattern.compile("(?i)(public|export|global)?\\s*(function|procedure|type)\\s+" + Pattern.quote(key) + "\\s*\\(([^)]*)\\)");
            Matcher m = p.matcher(currentDoc);
            if (m.find()) {
                String type = m.group(2).toLowerCase();
                String args = m.group(3).trim();
                List<String> pNames = new ArrayList<>();
                if (!args.isEmpty()) {
                    for (String part : args.split(",")) {
                        String clean = part.trim().split("=")[0].trim();
                        String[] words = clean.split("\\s+");
                        pNames.add(words[words.length - 1]);
                    }
                }
                String sig = String.format("%s %s(%s)", type, key, args);
                return new RoutineDoc(key, "", sig, "Im aktuellen Dokument deklariert", uriToPath(uri), 0, pNames, type.equals("function") ? 12 : 6);
            }
        }
        return null;
    }

    private static String extractNamespacePrefix(String curLine, int character) {
        // A caret at column 0 or past the line end has no namespace before it.
        if (curLine == null || character <= 0 || character > curLine.length()) return null;
        // Only a colon right before the word at the caret names its namespace.
        int colonIdx = character - 1;
        while (colonIdx >= 0 && (Character.isLetterOrDigit(curLine.charAt(colonIdx)) || curLine.charAt(colonIdx) == '_')) colonIdx--;
        // The colon must not be the first character; for "map:new" with the caret at 6, the scan
        // stops at the colon at index 3 and the name runs back to index 0, giving "map".
        if (colonIdx > 0 && curLine.charAt(colonIdx) == ':') {
            int nsStart = colonIdx - 1;
            while (nsStart >= 0 && (Character.isLetterOrDigit(curLine.charAt(nsStart)) || curLine.charAt(nsStart) == '_')) {
                nsStart--;
            }
            // When the character before the colon is not a word character, the result is "", which
            // callers treat as having no namespace.
            return curLine.substring(nsStart + 1, colonIdx);
        }
        return null;
    }

    private static String extractWordAt(String line, int pos) {
        // Returns the run of letters, digits and "_" that touches the caret on either side, or ""
        // when there is none.
        if (line == null || line.isEmpty() || pos < 0 || pos > line.length()) return "";
        // The scan back starts just before the caret, so a caret right after a word finds it.
        int start = Math.min(pos, line.length()) - 1;
        while (start >= 0 && (Character.isLetterOrDigit(line.charAt(start)) || line.charAt(start) == '_')) {
            start--;
        }
        // After the scan, start points one past the last non-word character, which is the word's
        // first index.
        start++;

        // For "x = length(s)" with the caret at 10, just before "(", the backward scan stops at
        // the space at 3 and the forward scan stops at once, so the word is "length".
        int end = Math.min(pos, line.length());
        while (end < line.length() && (Character.isLetterOrDigit(line.charAt(end)) || line.charAt(end) == '_')) {
            end++;
        }
        // A caret between two non-word characters leaves start equal to end, which gives "".
        return start < end ? line.substring(start, end) : "";
    }
}
