/*
 * Runs compiled Euphorix bytecode from the command line, without compiling anything. The bytecode
 * comes either from a standalone bytecode file or from a payload appended to a bound executable
 * after a text marker. Options come first. The first non-option argument, or the file after
 * --run-bound, ends option parsing, and every later argument passes unchanged to the script. Both
 * run paths share the same flags and the scriptArgs list, whose first entry is the runtime's own
 * path. Each path loads a Bytecode.Program, appends the script arguments to it, optionally
 * disassembles it, runs a fresh VM and turns the result into exit code 0 or 1.
 */
package eu;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;

/**
 * Euphorix Runtime Environment.
 *
 * Reine Ausführungsumgebung für bereits kompilierte Euphorix-Bytecode-Programme
 * (ohne Compiler oder Lexer).
 */
public final class RuntimeMain {
    /**
     * Separates the host binary from the appended bytecode. It is searched for as UTF-8 bytes, and
     * because it is pure ASCII that equals its character sequence of 28 bytes.
     */
    private static final String BOUND_PAYLOAD_MARKER = "\n__EUPHORIX_BOUND_PAYLOAD__\n";

    /** Führt ein kompiliertes Bytecode-Programm (.exb) aus. */
    private static boolean runBytecode(Path path, boolean dumpBytecode, boolean benchmarkTime, List<String> cliArgs) {
        // t1 is taken right after loading. The reported VM time therefore also includes appending
        // the arguments and any disassembly output.
        long t0 = System.nanoTime();
        Bytecode.Program prog;
        try {
            prog = Bytecode.Program.load(path);
        } catch (IOException e) {
            // A load failure is only reported here, and the false result becomes exit code 1 in
            // main.
            System.err.println("Fehler beim Laden der Bytecode-Datei: " + e.getMessage());
            return false;
        }
        long t1 = System.nanoTime();

        // The arguments must be appended before execute so the program can read them; element 0 is
        // the runtime path from main.
        prog.cliArgs.addAll(cliArgs);
        if (dumpBytecode) {
            prog.disassemble(System.out);
        }
        VM vm = new VM();
        boolean ok = vm.execute(prog);
        long t2 = System.nanoTime();

        if (benchmarkTime) {
            double loadMs = (t1 - t0) / 1e6;
            double execMs = (t2 - t1) / 1e6;
            double totalMs = (t2 - t0) / 1e6;
            System.err.printf("[TIME-BYTECODE-RT] Bytecode-Laden: %.2f ms | VM-Ausführung: %.2f ms | Gesamt: %.2f ms%n",
                    loadMs, execMs, totalMs);
        }
        // The VM error text is printed only when execution failed and a message was actually
        // recorded.
        if (!ok && !vm.error().isEmpty())
            System.err.println(vm.error());
        return ok;
    }

    /** Führt ein gebundenes Standalone-Bytecode-Executable aus (Trailer-Payload). */
    private static boolean runBoundExecutable(String boundFile, boolean dumpBytecode, boolean benchmarkTime, List<String> cliArgs) {
        Path p = Path.of(boundFile);
        if (!Files.isRegularFile(p)) {
            System.err.println("Fehler: Gebundene Datei nicht gefunden: " + boundFile);
            return false;
        }
        long t0 = System.nanoTime();
        byte[] markerBytes = BOUND_PAYLOAD_MARKER.getBytes(StandardCharsets.UTF_8);
        try {
            // The whole file is read into memory and scanned for the first occurrence of the
            // marker, so a marker-like byte run earlier in the host binary would be taken as the
            // start.
            byte[] all = Files.readAllBytes(p);
            int offset = -1;
            // The upper bound keeps i + j inside the array. A file shorter than the marker skips
            // the loop, and offset stays -1.
            for (int i = 0; i <= all.length - markerBytes.length; i++) {
                boolean match = true;
                for (int j = 0; j < markerBytes.length; j++) {
                    if (all[i + j] != markerBytes[j]) {
                        match = false;
                        break;
                    }
                }
                if (match) {
                    // The payload begins right after the marker; for example, a marker found at
                    // index 100 gives offset 128.
                    offset = i + markerBytes.length;
                    break;
                }
            }
            if (offset < 0) {
                System.err.println("Fehler: Kein Euphorix-Bytecode-Payload in '" + boundFile + "' gefunden.");
                return false;
            }
            // The stream covers only the bytes after the marker, from offset to the end of the
            // array.
            ByteArrayInputStream bais = new ByteArrayInputStream(all, offset, all.length - offset);
            Bytecode.Program prog = Bytecode.Program.load(bais);
            // Here the load time covers reading the file, scanning for the marker and parsing the
            // payload.
            long t1 = System.nanoTime();

            prog.cliArgs.addAll(cliArgs);
            if (dumpBytecode) {
                prog.disassemble(System.out);
            }
            VM vm = new VM();
            boolean ok = vm.execute(prog);
            long t2 = System.nanoTime();

            if (benchmarkTime) {
                double loadMs = (t1 - t0) / 1e6;
                double execMs = (t2 - t1) / 1e6;
                double totalMs = (t2 - t0) / 1e6;
                System.err.printf("[TIME-BOUND-RT] Payload-Load: %.2f ms | VM-Ausführung: %.2f ms | Gesamt: %.2f ms%n",
                        loadMs, execMs, totalMs);
            }
            if (!ok && !vm.error().isEmpty())
                System.err.println(vm.error());
            return ok;
        } catch (IOException e) {
            System.err.println("Fehler beim Ausführen der gebundenen Datei: " + e.getMessage());
            return false;
        }
    }

    public static void main(String[] args) {
        // The antialiasing defaults are set only when not already defined, so values passed with
        // -D on the command line win.
        if (System.getProperty("awt.useSystemAAFontSettings") == null)
            System.setProperty("awt.useSystemAAFontSettings", "lcd");
        if (System.getProperty("swing.aatext") == null)
            System.setProperty("swing.aatext", "true");

        boolean dumpBytecode = false;
        boolean benchmarkTime = false;
        String runBoundFile = null;
        String filename = null;
        List<String> scriptArgs = new ArrayList<>();

        // The runtime path is searched in this order: the eui.bin property, then euphorix-rt,
        // runtime or euphorix next to the code location, then the working directory, and finally
        // the bare name "runtime".
        String selfExe = System.getProperty("eui.bin");
        if (selfExe == null || selfExe.isBlank()) {
            try {
                CodeSource cs = RuntimeMain.class.getProtectionDomain().getCodeSource();
                if (cs != null && cs.getLocation() != null) {
                    // The parent of the code source location is the directory containing the jar
                    // or the class folder; any failure here is swallowed and falls back below.
                    Path jarDir = Path.of(cs.getLocation().toURI()).getParent();
                    if (jarDir != null) {
                        if (Files.exists(jarDir.resolve("euphorix-rt"))) selfExe = jarDir.resolve("euphorix-rt").toAbsolutePath().toString();
                        else if (Files.exists(jarDir.resolve("runtime"))) selfExe = jarDir.resolve("runtime").toAbsolutePath().toString();
                        else if (Files.exists(jarDir.resolve("euphorix"))) selfExe = jarDir.resolve("euphorix").toAbsolutePath().toString();
                    }
                }
            } catch (Exception e) {}
            if (selfExe == null || selfExe.isBlank()) {
                if (Files.exists(Path.of("euphorix-rt"))) selfExe = "./euphorix-rt";
                else if (Files.exists(Path.of("runtime"))) selfExe = "./runtime";
                else selfExe = "runtime";
            }
        }
        // scriptArgs[0] plays the role of argv[0] for the script.
        scriptArgs.add(selfExe);

        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            // The batch flag is accepted but has no effect on this runtime.
            if (arg.equals("-batch") || arg.equals("--batch")) continue;
            
            if (arg.equals("-t") || arg.equals("--time")) { benchmarkTime = true; continue; }
            // When --run-bound is the last argument this branch does not match, and the word is
            // taken as the bytecode file name further down.
            if (arg.equals("--run-bound") && i + 1 < args.length) {
                runBoundFile = args[++i];
                scriptArgs.add(runBoundFile);
                // Everything after the bound file is handed on without parsing, so options placed
                // there reach the script.
                scriptArgs.addAll(List.of(args).subList(i + 1, args.length));
                break;
            }
            if (arg.equals("-v") || arg.equals("--version")) {
                System.out.println("Euphorix Runtime 1.0.0 (Java 25 VM / Bytecode Runner)");
                // Version and help exit at once, so arguments after them are never examined.
                System.exit(0);
            }
            if (arg.equals("--disasm") || arg.equals("-disasm")) { dumpBytecode = true; continue; }
            if (arg.equals("-h") || arg.equals("--help")) {
                System.out.println("Verwendung: runtime [-t|--time] [--disasm] datei.exb [args...]");
                System.out.println("            runtime --run-bound binärdatei [args...]");
                System.out.println();
                System.out.println("Reine Euphorix Bytecode-Laufzeitumgebung (ohne Compiler/Lexer).");
                System.out.println("Optionen:");
                System.out.println("  -t, --time          Misst Bytecode-Lade- und VM-Ausführungszeit");
                System.out.println("  --disasm            Gibt Bytecode-Instruktionen disassembliert aus");
                System.out.println("  --run-bound <bin>   Führt ein gebundenes Binär-Executable aus");
                System.out.println("  -v, --version       Zeigt die Version der Runtime an");
                System.out.println("  -h, --help          Zeigt diese Hilfe an");
                System.exit(0);
            }
            // Everything after the bytecode file belongs to the script, as after --run-bound.
            filename = arg;
            scriptArgs.add(filename);
            scriptArgs.addAll(List.of(args).subList(i + 1, args.length));
            break;
        }

        // A bound run takes precedence and ends the process, so the file checks below apply only
        // to the plain bytecode path.
        if (runBoundFile != null) {
            boolean ok = runBoundExecutable(runBoundFile, dumpBytecode, benchmarkTime, scriptArgs);
            System.exit(ok ? 0 : 1);
        }

        // filename is still null when no arguments were given or only options were.
        if (filename == null) {
            System.err.println("Fehler: Keine Bytecode-Datei (.exb) angegeben.");
            System.err.println("Verwendung: java -jar runtime.jar [-t] datei.exb [args...]");
            System.err.println("            oder: ./euphorix-rt [-t] datei.exb [args...]");
            System.exit(1);
        }

        Path path = Path.of(filename);
        if (!Files.isRegularFile(path)) {
            System.err.printf("Fehler: Datei '%s' konnte nicht geöffnet werden.%n", filename);
            System.exit(1);
        }

        // A file is rejected only when it fails the content check and also lacks the .exb
        // extension; either one alone is enough to proceed.
        if (!Bytecode.Program.isBytecodeFile(path) && !filename.toLowerCase().endsWith(".exb")) {
            System.err.printf("Fehler: Datei '%s' ist kein gültiger Euphorix-Bytecode (.exb).%n", filename);
            if (filename.toLowerCase().endsWith(".ex") || filename.toLowerCase().endsWith(".e")) {
                System.err.println();
                System.err.println("Hinweis: Dies ist die reine Runtime (runtime.jar / euphorix-rt) ohne Compiler.");
                System.err.println("Bitte kompilieren Sie die Datei zuerst mit dem Euphorix-Compiler:");
                // The regex strips the last extension, so "prog.ex" yields the suggestion
                // "prog.exb".
                System.err.printf("    euphorix --compile %s -o %s.exb%n", filename, filename.replaceAll("\\.[^.]+$", ""));
                System.err.println("und führen Sie sie anschließend mit der Runtime aus:");
                System.err.printf("    java -jar runtime.jar %s.exb%n", filename.replaceAll("\\.[^.]+$", ""));
            }
            System.exit(1);
        }

        boolean ok = runBytecode(path, dumpBytecode, benchmarkTime, scriptArgs);
        System.exit(ok ? 0 : 1);
    }
}
