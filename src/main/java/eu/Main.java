/*
 * Command-line front end that turns arguments into one of several actions on a script: run
 * Euphoria source, run a saved bytecode file, compile source to a bytecode file, bind bytecode
 * behind a shell stub into one runnable file, run such a bound file, evaluate a snippet, or start
 * a line-by-line REPL. main parses every option first, then dispatches in a fixed order: bound
 * file, -e snippet, REPL, .exb bytecode, compile, bind, watch, plain run. Every source path goes
 * through the same sequence: new Compiler, register include dirs and defines, compile into a fresh
 * Bytecode.Program, then optionally disassemble and execute it on a new VM. The watch mode adds a
 * polling loop that restarts the script in a virtual thread whenever a watched file changes.
 */
package eu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.MalformedInputException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

// =============================================================================
// EUI-JAVA -- CLI, REPL und Entry-Point
// =============================================================================
public final class Main {

    /**
     * Compiles and runs one piece of source and returns true only if both compiling and executing
     * succeed; the REPL, -e, watch mode and the plain file run all share it. On a compile error
     * the message is printed and no VM is created.
     */
    private static boolean runSource(String src, String filePath, boolean dumpBytecode, boolean benchmarkTime, List<String> cliArgs, List<String> includeDirs, List<String> defines) {
        // The three timestamps split the run into compile (t0 to t1) and execution (t1 to t2), and
        // the disassembly dump falls inside the execution span.
        long t0 = System.nanoTime();
        Compiler compiler = new Compiler(src, filePath);
        for (String dir : includeDirs) {
            compiler.addIncludeDir(dir);
        }
        for (String def : defines) {
            compiler.defineSymbol(def);
        }
        // The script arguments are attached to the Program before compiling so they travel with it
        // into the VM.
        Bytecode.Program prog = new Bytecode.Program();
        prog.cliArgs.addAll(cliArgs);
        // Include dirs and defines must be registered before compile(), since they are added to
        // the compiler and not to the Program.
        if (!compiler.compile(prog)) {
            System.err.println(compiler.errorMessage());
            return false;
        }
        long t1 = System.nanoTime();

        if (dumpBytecode) {
            prog.disassemble(System.out);
        }
        VM vm = new VM();
        boolean ok = vm.execute(prog);
        long t2 = System.nanoTime();

        // Milliseconds come from nanosecond differences, e.g. t1 - t0 = 12_345_678 ns gives 12.35
        // ms with the %.2f format; the report goes to stderr so it never mixes with program output
        // on stdout.
        if (benchmarkTime) {
            double compileMs = (t1 - t0) / 1_000_000.0;
            double execMs = (t2 - t1) / 1_000_000.0;
            double totalMs = (t2 - t0) / 1_000_000.0;
            System.err.printf("[TIME-INTERPRETER] Lexer & Compiler: %.2f ms | VM-Ausführung: %.2f ms | Gesamt: %.2f ms%n",
                    compileMs, execMs, totalMs);
        }

        // A failed run with an empty error text prints nothing, so a quiet failure is reported
        // only through the false return value.
        if (!ok && !vm.error().isEmpty()) {
            System.err.println(vm.error());
        }
        return ok;
    }

    /**
     * Same flow as runSource but without a compiler: the program is read from a saved bytecode
     * file, and the first timing span measures loading instead of compiling.
     */
    private static boolean runBytecode(Path path, boolean dumpBytecode, boolean benchmarkTime, List<String> cliArgs) {
        long t0 = System.nanoTime();
        Bytecode.Program prog;
        try {
            prog = Bytecode.Program.load(path);
        } catch (IOException e) {
            System.err.println("Fehler beim Laden der Bytecode-Datei: " + e.getMessage());
            return false;
        }
        long t1 = System.nanoTime();

        // Arguments are appended after loading, since a saved file is written without them:
        // compileToBytecode never fills cliArgs.
        prog.cliArgs.addAll(cliArgs);
        if (dumpBytecode) {
            prog.disassemble(System.out);
        }
        VM vm = new VM();
        boolean ok = vm.execute(prog);
        long t2 = System.nanoTime();

        if (benchmarkTime) {
            double loadMs = (t1 - t0) / 1_000_000.0;
            double execMs = (t2 - t1) / 1_000_000.0;
            double totalMs = (t2 - t0) / 1_000_000.0;
            System.err.printf("[TIME-BYTECODE] Bytecode-Laden: %.2f ms | VM-Ausführung: %.2f ms | Gesamt: %.2f ms%n",
                    loadMs, execMs, totalMs);
        }

        if (!ok && !vm.error().isEmpty()) {
            System.err.println(vm.error());
        }
        return ok;
    }

    /**
     * Compiles source and writes the Program to outPath without executing it, so no VM is created
     * and no script arguments are set. Returns false on a compile error or when saving fails.
     */
    private static boolean compileToBytecode(String src, String srcPath, String outPath, List<String> includeDirs, List<String> defines, boolean dumpBytecode) {
        Compiler compiler = new Compiler(src, srcPath);
        for (String dir : includeDirs) {
            compiler.addIncludeDir(dir);
        }
        for (String def : defines) {
            compiler.defineSymbol(def);
        }

        Bytecode.Program prog = new Bytecode.Program();
        if (!compiler.compile(prog)) {
            System.err.println(compiler.errorMessage());
            return false;
        }

        if (dumpBytecode) {
            prog.disassemble(System.out);
        }

        // The size is read back from the written file, so the printed byte count is what actually
        // landed on disk, along with the constant and routine counts of the Program.
        Path out = Path.of(outPath);
        try {
            prog.save(out);
            long sz = Files.size(out);
            System.out.printf("[BYTECODE] Kompiliert: %s -> %s (%d Bytes, %d Konstanten, %d Routinen)%n",
                    srcPath, outPath, sz, prog.constants.size(), prog.routines.size());
            return true;
        } catch (IOException e) {
            System.err.println("Fehler beim Speichern der Bytecode-Datei: " + e.getMessage());
            return false;
        }
    }

    /**
     * Separates the shell stub from the bytecode in a bound file; bindToExecutable writes it as
     * the stub's last bytes and runBoundExecutable searches for its first occurrence to find where
     * the bytecode starts.
     */
    private static final String BOUND_PAYLOAD_MARKER = "\n__EUPHORIX_BOUND_PAYLOAD__\n";

    /**
     * Writes a single file made of a shell script stub, the marker and then the serialized
     * bytecode. The stub looks for a runtime launcher on the PATH, then next to the file, then in
     * fixed fallback locations, and re-executes it with --run-bound, the file's own path and all
     * original arguments; if none is found it prints an error and exits with status 127.
     */
    private static boolean bindToExecutable(String src, String srcPath, String outPath, List<String> includeDirs, List<String> defines) {
        Compiler compiler = new Compiler(src, srcPath);
        for (String dir : includeDirs) {
            compiler.addIncludeDir(dir);
        }
        for (String def : defines) {
            compiler.defineSymbol(def);
        }

        Bytecode.Program prog = new Bytecode.Program();
        if (!compiler.compile(prog)) {
            System.err.println(compiler.errorMessage());
            return false;
        }

        Path out = Path.of(outPath);
        try {
            // 1. Serialisiere den Bytecode direkt in den Byte-Pufferspeicher
            try (java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream()) {
                // Serializing into memory first means a serialization failure leaves no
                // half-written output file behind.
                prog.save(baos);
                byte[] bytecode = baos.toByteArray();

                // 2. Schreibe den Shell-Startblock (Stub) in die Ausgabedatei
                String stub = "#!/bin/sh\n"
                        + "# Euphorix Bound Executable Stub (Self-Executing Bytecode)\n"
                        + "SELF=\"$0\"\n"
                        + "if command -v euphorix-rt >/dev/null 2>&1; then\n"
                        + "    exec euphorix-rt --run-bound \"$SELF\" \"$@\"\n"
                        + "elif command -v runtime >/dev/null 2>&1; then\n"
                        + "    exec runtime --run-bound \"$SELF\" \"$@\"\n"
                        + "elif command -v euphorix >/dev/null 2>&1; then\n"
                        + "    exec euphorix --run-bound \"$SELF\" \"$@\"\n"
                        + "fi\n"
                        + "DIR=\"$(cd \"$(dirname \"$0\")\" && pwd)\"\n"
                        + "if [ -x \"$DIR/euphorix-rt\" ]; then\n"
                        + "    exec \"$DIR/euphorix-rt\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -f \"$DIR/runtime.jar\" ]; then\n"
                        + "    exec java -jar \"$DIR/runtime.jar\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -f \"$DIR/euphorix-rt.jar\" ]; then\n"
                        + "    exec java -jar \"$DIR/euphorix-rt.jar\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -x \"$DIR/euphorix\" ]; then\n"
                        + "    exec \"$DIR/euphorix\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -f \"$DIR/euphorix.jar\" ]; then\n"
                        + "    exec java -jar \"$DIR/euphorix.jar\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -f \"$HOME/.cache/euphorix/java25-runtime/runtime.jar\" ]; then\n"
                        + "    exec java -jar \"$HOME/.cache/euphorix/java25-runtime/runtime.jar\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -f \"$HOME/.cache/euphorix/java25-runtime/euphorix.jar\" ]; then\n"
                        + "    exec java -jar \"$HOME/.cache/euphorix/java25-runtime/euphorix.jar\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -x \"/home/devuser/prj/intpret/euphorix-rt\" ]; then\n"
                        + "    exec \"/home/devuser/prj/intpret/euphorix-rt\" --run-bound \"$SELF\" \"$@\"\n"
                        + "elif [ -x \"/home/devuser/prj/intpret/euphorix\" ]; then\n"
                        + "    exec \"/home/devuser/prj/intpret/euphorix\" --run-bound \"$SELF\" \"$@\"\n"
                        + "fi\n"
                        + "echo \"Fehler: Euphorix-Laufzeitumgebung ('euphorix-rt', 'runtime.jar' oder 'euphorix') nicht im Pfad gefunden!\" >&2\n"
                        + "exit 127"
                        + BOUND_PAYLOAD_MARKER;
                        
                // The stub ends with exit 127 right before the marker, so the shell always stops
                // at one of the exec lines or at that exit and never reads the binary payload as
                // script text.
                try (FileOutputStream fos = new FileOutputStream(out.toFile())) {
                    fos.write(stub.getBytes(StandardCharsets.UTF_8));
                    fos.write(bytecode);
                }

                // 3. Datei unter POSIX-Systemen ausfuehrbar machen
                out.toFile().setExecutable(true, false);

                // setExecutable(true, false) grants execute permission to all users, not only the
                // owner; its boolean result is ignored, so on file systems without that permission
                // the file is still reported as created.
                long sz = Files.size(out);
                System.out.printf("[BIND] Ausführbare Binärdatei erstellt: %s (%d Bytes)%n", outPath, sz);
                return true;
            }
        } catch (IOException e) {
            System.err.println("Fehler beim Erstellen der gebundenen Binärdatei: " + e.getMessage());
            return false;
        }
    }

    /**
     * Entry point for the --run-bound option that the stub passes: loads the bytecode embedded
     * after the marker in boundFile and runs it like runBytecode.
     */
    private static boolean runBoundExecutable(String boundFile, boolean dumpBytecode, boolean benchmarkTime, List<String> cliArgs) {
        Path p = Path.of(boundFile);
        if (!Files.isRegularFile(p)) {
            System.err.println("Fehler: Gebundene Datei nicht gefunden: " + boundFile);
            return false;
        }
        long t0 = System.nanoTime();
        // The marker is matched as UTF-8 bytes because bindToExecutable wrote the stub, including
        // the marker, with that encoding.
        byte[] markerBytes = BOUND_PAYLOAD_MARKER.getBytes(StandardCharsets.UTF_8);
        
        try {
            // The whole file is read into memory, stub and payload together, before searching.
            byte[] all = Files.readAllBytes(p);
            int offset = -1;
            // Plain byte-by-byte search for the first occurrence of the marker. Since the marker
            // ends the stub, the first match sits right after the stub; for a file shorter than
            // the marker the loop does not run and offset stays -1.
            for (int i = 0; i <= all.length - markerBytes.length; i++) {
                boolean match = true;
                for (int j = 0; j < markerBytes.length; j++) {
                    if (all[i + j] != markerBytes[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // offset points to the first byte after the marker, e.g. a stub ending at byte
                    // 2000 with a marker of n bytes starting there gives offset 2000 + n.
                    offset = i + markerBytes.length;
                    break;
                }
            }

            if (offset < 0) {
                System.err.println("Fehler: Kein Euphorix-Bytecode-Payload in '" + boundFile + "' gefunden.");
                return false;
            }

            // The stream covers only the bytes from offset to the end of the file, so the loader
            // sees the payload as if it were a standalone bytecode file.
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(all, offset, all.length - offset);
            Bytecode.Program prog = Bytecode.Program.load(bais);
            long t1 = System.nanoTime();

            // Arguments are added after loading, as with runBytecode.
            prog.cliArgs.addAll(cliArgs);
            if (dumpBytecode) prog.disassemble(System.out);
            
            VM vm = new VM();
            boolean ok = vm.execute(prog);
            long t2 = System.nanoTime();

            if (benchmarkTime) {
                double loadMs = (t1 - t0) / 1_000_000.0;
                double execMs = (t2 - t1) / 1_000_000.0;
                double totalMs = (t2 - t0) / 1_000_000.0;
                System.err.printf("[TIME-BOUND] Payload-Load: %.2f ms | VM-Ausführung: %.2f ms | Gesamt: %.2f ms%n",
                        loadMs, execMs, totalMs);
            }

            if (!ok && !vm.error().isEmpty()) {
                System.err.println(vm.error());
            }
            return ok;
        } catch (IOException e) {
            System.err.println("Fehler beim Ausführen der gebundenen Datei: " + e.getMessage());
            return false;
        }
    }

    /**
     * Reads one line at a time from standard input and compiles and runs each line separately
     * through runSource, with a new Compiler, Program and VM per line. Ends on end of input, on
     * "exit" or "quit", or on an I/O error, which is swallowed.
     */
    private static void runRepl(boolean dumpBytecode, List<String> includeDirs, List<String> defines) {
        System.out.println("Euphorix 1.0.0 (Java 25 VM für OpenEuphoria-Syntax)");
        System.out.println("Tippe Euphoria-Anweisungen ein (oder 'exit' zum Beenden):");
        
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            while (true) {
                System.out.print("euphorix> ");
                System.out.flush();
                // A null line means end of input; the extra println moves the shell prompt onto a
                // fresh line after the echoed prompt.
                String line = reader.readLine();
                if (line == null) {
                    System.out.println();
                    break; // EOF/Ctrl+D
                }
                if (line.equals("exit") || line.equals("quit")) {
                    break;
                }
                // Blank lines skip compiling entirely instead of running an empty program.
                if (line.isBlank()) continue;
                
                // Each REPL line receives a fixed two-element argument list instead of the
                // arguments collected by main, and timing is always off.
                runSource(line, "<repl>", dumpBytecode, false, List.of("euphorix", "<repl>"), includeDirs, defines);
            }
        } catch (IOException e) {
            // Ignoriere I/O-Fehler
        }
    }

    /**
     * Sets font rendering properties only if the user has not set them, parses all arguments into
     * flags and lists, then performs exactly one action and ends the process through System.exit
     * with 0 on success or 1 on failure.
     */
    public static void main(String[] args) {
        // Anti-Aliasing der Schriften (LCD-Subpixel) aktivieren, sofern nicht bereits gesetzt
        if (System.getProperty("awt.useSystemAAFontSettings") == null) {
            // Only filled in when unset, so a value given with -D on the java command line still
            // wins.
            System.setProperty("awt.useSystemAAFontSettings", "lcd");
        }
        if (System.getProperty("swing.aatext") == null) {
            System.setProperty("swing.aatext", "true");
        }

        boolean dumpBytecode = false;
        boolean watchMode = false;
        boolean compileMode = false;
        boolean bindMode = false;
        boolean benchmarkTime = false;
        String runBoundFile = null;
        String outFile = null;
        String filename = null;
        String evalCode = null;
        List<String> includeDirs = new ArrayList<>();
        List<String> defines = new ArrayList<>();
        
        List<String> scriptArgs = new ArrayList<>();
        // The first script argument names the executable itself: the eui.bin system property if
        // set, otherwise a launcher named euphorix or eui-java found in the directory holding this
        // class's code source, otherwise the same names in the current directory, otherwise the
        // bare name euphorix.
        String selfExe = System.getProperty("eui.bin");
        if (selfExe == null || selfExe.isBlank()) {
            try {
                java.security.CodeSource cs = Main.class.getProtectionDomain().getCodeSource();
                if (cs != null && cs.getLocation() != null) {
                    // toURI can throw for unusual code source locations; the empty catch just
                    // drops down to the current-directory fallback.
                    Path jarDir = Path.of(cs.getLocation().toURI()).getParent();
                    if (jarDir != null) {
                        if (Files.exists(jarDir.resolve("euphorix"))) {
                            selfExe = jarDir.resolve("euphorix").toAbsolutePath().toString();
                        } else if (Files.exists(jarDir.resolve("eui-java"))) {
                            selfExe = jarDir.resolve("eui-java").toAbsolutePath().toString();
                        }
                    }
                }
            } catch (Exception e) {}
            if (selfExe == null || selfExe.isBlank()) {
                if (Files.exists(Path.of("euphorix"))) {
                    selfExe = "./euphorix";
                } else if (Files.exists(Path.of("eui-java"))) {
                    selfExe = "./eui-java";
                } else {
                    selfExe = "euphorix";
                }
            }
        }
        scriptArgs.add(selfExe);

        // EUPHORIX_INC takes precedence and EUINC is read only when the first is unset or blank.
        // These directories are added before any from the command line, so they come first in the
        // include list.
        String euinc = System.getenv("EUPHORIX_INC");
        if (euinc == null || euinc.isBlank()) {
            euinc = System.getenv("EUINC");
        }
        if (euinc != null && !euinc.isBlank()) {
            // The platform path separator is quoted because split takes a regular expression;
            // blank entries are skipped and the rest trimmed, e.g. "a: b::c" on a colon platform
            // gives a, b and c.
            for (String p : euinc.split(java.util.regex.Pattern.quote(File.pathSeparator))) {
                if (!p.isBlank()) {
                    includeDirs.add(p.trim());
                }
            }
        }

        // Options and the script name may be interleaved: the first argument that matches no
        // option becomes the script file and every later unmatched argument is passed to the
        // script. Options that take a value consume the next argument through args[++i].
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // Branch order matters because several checks are prefix tests; an option that expects
            // a value but is the last argument falls through to the final else and is treated as a
            // file name or script argument.
            if (arg.equals("-batch") || arg.equals("--batch")) {
                // Wird akzeptiert, hat aber keine Wirkung.
            } else if (arg.equals("-w") || arg.equals("--watch")) {
                watchMode = true;
            } else if (arg.equals("-t") || arg.equals("--time")) {
                benchmarkTime = true;
            } else if (arg.equals("-b") || arg.equals("--compile")) {
                compileMode = true;
            } else if (arg.equals("--bind")) {
                bindMode = true;
            } else if (arg.equals("--run-bound") && i + 1 < args.length) {
                // Every argument after the bound file belongs to the program, which sees the
                // file where a source run sees its .ex path.
                runBoundFile = args[++i];
                scriptArgs.add(runBoundFile);
                scriptArgs.addAll(List.of(args).subList(i + 1, args.length));
                break;
            } else if (arg.equals("-o") && i + 1 < args.length) {
                outFile = args[++i];
            } else if (arg.startsWith("-o=")) {
                outFile = arg.substring(3);
            } else if (arg.equals("-v") || arg.equals("--version")) {
                // --version, --lsp and --help end the process as soon as they are reached, so any
                // arguments after them are never parsed.
                System.out.println("Euphorix 1.0.0 (Java 25 VM / OpenEuphoria 4.x Syntax)");
                System.exit(0);
            } else if (arg.equals("--lsp") || arg.equals("-lsp")) {
                LspServer.runStdio();
                System.exit(0);
            } else if (arg.equals("--disasm") || arg.equals("-disasm")) {
                dumpBytecode = true;
            } else if (arg.equals("-e") && i + 1 < args.length) {
                evalCode = args[++i];
            } else if (arg.equals("-c") && i + 1 < args.length) {
                String cfgFile = args[++i];
                loadCfgFile(cfgFile, includeDirs, defines);
            } else if (arg.startsWith("-c=")) {
                String cfgFile = arg.substring(3);
                loadCfgFile(cfgFile, includeDirs, defines);
            } else if ((arg.equals("-i") || arg.equals("-I")) && i + 1 < args.length) {
                includeDirs.add(args[++i]);
            } else if (arg.startsWith("-i=") || arg.startsWith("-I=")) {
                includeDirs.add(arg.substring(3));
            } else if (arg.startsWith("-d=") || arg.startsWith("-D=")) {
                defines.add(arg.substring(3));
            } else if ((arg.equals("-d") || arg.equals("-D")) && i + 1 < args.length) {
                defines.add(args[++i]);
            } else if ((arg.startsWith("-D") || arg.startsWith("-d")) && arg.length() > 2) {
                defines.add(arg.substring(2));
            } else if (arg.equals("-h") || arg.equals("--help")) {
                System.out.println("Verwendung: euphorix [-batch] [--watch] [--disasm] [--time] [-b|--compile] [--bind] [-o out] [-i dir] [-D TAG] [-e \"code\"] [datei.ex|.exb [args...]]");
                System.out.println("Optionen:");
                System.out.println("  -b, --compile       Kompiliert Euphoria-Quellcode (.ex) in Standalone-Bytecode (.exb)");
                System.out.println("  --bind              Bündet Quellcode & Bytecode in ein selbst-ausführendes Executable");
                System.out.println("  -o <datei>          Ausgabedateiname für --compile oder --bind");
                System.out.println("  -t, --time          Misst Parse/Compile- vs. VM-Ausführungszeit (Benchmark)");
                System.out.println("  --disasm            Gibt Bytecode-Instruktionen disassembliert im Klartext aus");
                System.out.println("  --lsp               Startet den Language Server Protocol (LSP) Dienst (für NetBeans/VSCode)");
                System.out.println("  -w, --watch         Auto-Reload bei Änderungen der Quelldateien");
                System.out.println("  -i <dir>            Fügt ein Verzeichnis zu den Include-Pfaden hinzu");
                System.out.println("  -D <TAG>            Definiert ein Präprozessor-Symbol");
                System.out.println("  -e \"code\"           Führt einen Euphoria-Code-Schnipsel direkt aus");
                System.exit(0);
            } else {
                // Both the script name and its own arguments go into scriptArgs after the
                // executable name, e.g. "prog.ex a b" yields [exe, prog.ex, a, b].
                if (filename == null) {
                    filename = arg;
                    scriptArgs.add(filename);
                } else {
                    scriptArgs.add(arg);
                }
            }
        }

        // ---- Bound Executable Ausführen
        if (runBoundFile != null) {
            // Runs before every other action, so when the stub calls back with --run-bound, any
            // compile, bind or file options are ignored.
            boolean ok = runBoundExecutable(runBoundFile, dumpBytecode, benchmarkTime, scriptArgs);
            System.exit(ok ? 0 : 1);
        }

        // ---- Code direkt evaluieren
        if (evalCode != null) {
            // "-e" is appended to the script arguments after whatever was collected, so a snippet
            // run with no file sees [exe, -e].
            scriptArgs.add("-e");
            boolean ok = runSource(evalCode, "<eval>", dumpBytecode, benchmarkTime, scriptArgs, includeDirs, defines);
            System.exit(ok ? 0 : 1);
        }

        // ---- Ohne Dateiargument: REPL starten
        if (filename == null) {
            // Reached only when no file argument was given and neither --run-bound nor -e was
            // used.
            runRepl(dumpBytecode, includeDirs, defines);
            System.exit(0);
        }

        Path path = Path.of(filename);
        // Every mode from here on needs an existing regular file; directories and missing paths
        // end with status 1.
        if (!Files.isRegularFile(path)) {
            System.err.printf("Fehler: Datei '%s' konnte nicht geöffnet werden.%n", filename);
            System.exit(1);
        }

        // ---- Direktes Ausführen von .exb Dateien
        if (!compileMode && !bindMode && (filename.toLowerCase().endsWith(".exb") || Bytecode.Program.isBytecodeFile(path))) {
            boolean ok = runBytecode(path, dumpBytecode, benchmarkTime, scriptArgs);
            System.exit(ok ? 0 : 1);
        }

        String source;
        try {
            // UTF-8 is tried first; on a malformed sequence the file is read again as ISO-8859-1,
            // which maps every byte to a character, so the second read does not fail for encoding
            // reasons.
            source = Files.readString(path, StandardCharsets.UTF_8);
        } catch (MalformedInputException mie) {
            try {
                source = Files.readString(path, StandardCharsets.ISO_8859_1);
            } catch (IOException e) {
                System.err.printf("Fehler: Datei '%s' konnte nicht geöffnet werden.%n", filename);
                System.exit(1);
                // The return after System.exit lets the compiler see source as definitely assigned
                // on every path that continues.
                return;
            }
        } catch (IOException e) {
            System.err.printf("Fehler: Datei '%s' konnte nicht geöffnet werden.%n", filename);
            System.exit(1);
            return;
        }

        // ---- Compile zu .exb Bytecode speichern
        if (compileMode) {
            // Default output name replaces the last extension with .exb, e.g. "prog.ex" becomes
            // "prog.exb"; a name whose only dot is at index 0, like ".hidden", keeps its full text
            // and becomes ".hidden.exb".
            String targetOut = outFile;
            if (targetOut == null || targetOut.isBlank()) {
                int dotIdx = filename.lastIndexOf('.');
                targetOut = (dotIdx > 0 ? filename.substring(0, dotIdx) : filename) + ".exb";
            }
            boolean ok = compileToBytecode(source, filename, targetOut, includeDirs, defines, dumpBytecode);
            System.exit(ok ? 0 : 1);
        }

        // ---- Bind zu einheitlichem Executable
        if (bindMode) {
            String targetOut = outFile;
            if (targetOut == null || targetOut.isBlank()) {
                // The bound file drops the extension entirely, e.g. "prog.ex" becomes "prog", so
                // it can be invoked like a normal command. A file name without an extension, such
                // as "prog" or ".hidden", gets ".bound" appended, so the source is not overwritten.
                int dotIdx = filename.lastIndexOf('.');
                targetOut = dotIdx > filename.lastIndexOf('/') + 1 ? filename.substring(0, dotIdx) : filename + ".bound";
            }
            boolean ok = bindToExecutable(source, filename, targetOut, includeDirs, defines);
            System.exit(ok ? 0 : 1);
        }

        // ---- Watch-Modus
        if (watchMode) {
            // The file contents read above are not used here; the watch loop reads the file again
            // for every run.
            runWatchLoop(filename, dumpBytecode, scriptArgs, includeDirs, defines);
            System.exit(0);
        }

        // Default action: compile and run the source once.
        boolean ok = runSource(source, filename, dumpBytecode, benchmarkTime, scriptArgs, includeDirs, defines);
        System.exit(ok ? 0 : 1);
    }

    /**
     * Starts the script once, then polls the script's directory every 600 ms and restarts the
     * script whenever a watched file is added, modified or removed. Blocks until the running flag
     * is cleared by the shutdown hook or the polling thread is interrupted.
     */
    private static void runWatchLoop(String filename, boolean dumpBytecode, List<String> scriptArgs, List<String> includeDirs, List<String> defines) {
        Path scriptPath = Path.of(filename).toAbsolutePath();
        Path watchDir = scriptPath.getParent();
        if (watchDir == null) {
            watchDir = Path.of(".");
        }
        System.out.println("[WATCH] Beobachte '" + filename + "' und Verzeichnis '" + watchDir + "' auf Änderungen...");
        System.out.println("[WATCH] Drücke Strg+C zum Beenden.");

        final Path finalWatchDir = watchDir;
        // currentWorker holds the thread running the script right now, so both the restart logic
        // and the shutdown hook can interrupt it; running lets the hook stop the polling loop.
        final java.util.concurrent.atomic.AtomicReference<Thread> currentWorker = new java.util.concurrent.atomic.AtomicReference<>();
        final java.util.concurrent.atomic.AtomicBoolean running = new java.util.concurrent.atomic.AtomicBoolean(true);

        // Shutdown Hook anhaengen, um die Schleife und den Worker-Thread zu beenden
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            // On shutdown the loop stops at its next check and the running script is interrupted.
            running.set(false);
            Thread t = currentWorker.get();
            if (t != null) {
                t.interrupt();
            }
        }));

        // Ausführungs-Starter Routine (startet Anwendungs-Instanz in virtuellem Thread)
        java.util.function.Consumer<String> starter = (reason) -> {
            // getAndSet(null) takes ownership of the old worker so it is interrupted only once,
            // and the wait is capped at 1000 ms, after which a new worker starts even if the old
            // one is still running.
            Thread old = currentWorker.getAndSet(null);
            if (old != null) {
                old.interrupt();
                try { old.join(1000); } catch (InterruptedException e) {}
            }
            if (reason != null) {
                System.out.println("\n[WATCH] " + reason + " -> Starte Anwendung neu...");
            }
            // Every run re-reads the script from disk with the same UTF-8 then ISO-8859-1
            // fallback, so the restart picks up the latest edit. Any exception is caught and
            // printed so a failing run does not end the watch loop.
            Thread worker = Thread.ofVirtual().name("watch-worker").start(() -> {
                try {
                    String source;
                    try {
                        source = Files.readString(scriptPath, StandardCharsets.UTF_8);
                    } catch (MalformedInputException mie) {
                        source = Files.readString(scriptPath, StandardCharsets.ISO_8859_1);
                    }
                    // Timing is always off in watch mode, and the same scriptArgs list is reused
                    // for every restart.
                    runSource(source, filename, dumpBytecode, false, scriptArgs, includeDirs, defines);
                } catch (Exception e) {
                    System.err.println("[WATCH] Ausführungsfehler: " + e.getMessage());
                }
            });
            currentWorker.set(worker);
        };

        // Ersten Lauf starten
        starter.accept(null);

        // Directory snapshots init
        Map<Path, Long> lastModified = getDirectorySnapshots(finalWatchDir);

        // Dateisystem-Polling
        while (running.get()) {
            try {
                Thread.sleep(600); // 600ms Polling Interval
            } catch (InterruptedException e) {
                break; // Abbruch bei Interrupt
            }

            // A full snapshot is taken each round and compared against the previous one; only the
            // first change found is named in the restart message.
            Map<Path, Long> current = getDirectorySnapshots(finalWatchDir);
            String changedFile = null;

            // Check for added/modified files
            for (Map.Entry<Path, Long> entry : current.entrySet()) {
                // A path missing from the old map counts as added and a different timestamp as
                // modified.
                Long oldTs = lastModified.get(entry.getKey());
                if (oldTs == null || !oldTs.equals(entry.getValue())) {
                    changedFile = entry.getKey().getFileName().toString();
                    break;
                }
            }

            // Check for deleted files
            if (changedFile == null) {
                // Deletions are checked only when nothing was added or changed, because one
                // restart covers every change of the round.
                for (Path oldKey : lastModified.keySet()) {
                    if (!current.containsKey(oldKey)) {
                        changedFile = oldKey.getFileName().toString() + " (gelöscht)";
                        break;
                    }
                }
            }

            if (changedFile != null) {
                // The baseline is replaced only when a change is seen; rounds without a change
                // keep the old snapshot.
                lastModified = current;
                starter.accept("Änderung erkannt in '" + changedFile + "'");
            }
        }
    }

    /**
     * Maps each watched file under dir to its last-modified time in milliseconds, walking at most
     * three levels deep. Only files ending in .ex, .e, .html, .css or .js are recorded, compared
     * case-insensitively, so changes to other files never trigger a restart.
     */
    private static Map<Path, Long> getDirectorySnapshots(Path dir) {
        Map<Path, Long> map = new HashMap<>();
        try {
            // Durchsucht das Verzeichnis bis Tiefe 3
            Files.walkFileTree(dir, Set.of(), 3, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                    // Lowercasing first makes "MAIN.EX" match ".ex" as well.
                    String name = file.getFileName().toString().toLowerCase();
                    if (name.endsWith(".ex") || name.endsWith(".e") || name.endsWith(".html") || name.endsWith(".css") || name.endsWith(".js")) {
                        map.put(file, attrs.lastModifiedTime().toMillis());
                    }
                    return FileVisitResult.CONTINUE;
                }
                @Override
                public FileVisitResult visitFileFailed(Path file, IOException exc) {
                    // Unreadable entries are skipped instead of aborting the walk, and any
                    // exception escaping the walk is swallowed, so the caller gets whatever was
                    // collected so far.
                    return FileVisitResult.SKIP_SUBTREE;
                }
            });
        } catch (Exception e) {
            // Ignore errors
        }
        return map;
    }

    /**
     * Reads options from a text file and adds only define and include options to the given lists;
     * everything else in the file is silently ignored, as is a missing file or a read error.
     */
    private static void loadCfgFile(String pathStr, List<String> includeDirs, List<String> defines) {
        Path p = Path.of(pathStr);
        if (!Files.exists(p)) return;
        try {
            for (String line : Files.readAllLines(p)) {
                line = line.trim();
                // Lines are trimmed first, so indented "--" lines are also treated as comments.
                if (line.isEmpty() || line.startsWith("--")) {
                    continue;
                }
                // Tokens are split on runs of whitespace, so "-i dir" and "-i=dir" on one line
                // work just like the command-line forms, but a path containing spaces is split
                // into several tokens.
                String[] tokens = line.split("\\s+");
                for (int i = 0; i < tokens.length; i++) {
                    String t = tokens[i];
                    // The bare -d and -i forms consume the next token on the same line; at the end
                    // of a line they are dropped, since a value is never taken from the following
                    // line.
                    if ((t.equals("-d") || t.equals("-D")) && i + 1 < tokens.length) {
                        defines.add(tokens[++i]);
                    } else if (t.startsWith("-d=") || t.startsWith("-D=")) {
                        defines.add(t.substring(3));
                    } else if ((t.startsWith("-D") || t.startsWith("-d")) && t.length() > 2) {
                        defines.add(t.substring(2));
                    } else if ((t.equals("-i") || t.equals("-I")) && i + 1 < tokens.length) {
                        includeDirs.add(tokens[++i]);
                    } else if (t.startsWith("-i=") || t.startsWith("-I=")) {
                        includeDirs.add(t.substring(3));
                    }
                }
            }
        } catch (IOException e) {}
    }


}
