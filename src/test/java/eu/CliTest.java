/*
 * Runs the euphorix and euphorix-rt programs as separate processes inside a fresh temporary folder
 * through the Euphorix helper, then checks exit codes and the text on standard output and standard
 * error. Euphorix.script writes the source to prog.ex and runs it, run starts euphorix with
 * arguments, and exec starts any program with a given environment and standard input. Most tests
 * use the shared ARGS script, whose echoed arguments show what reached the script and whose exit
 * code 3 shows that it ran to the end.
 */
package eu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1-5, 8 and 9: the two programs started as a user starts them. */
class CliTest {
    /**
     * The loop starts at 2 so the program's own entry is skipped and cmd[2], the script or file
     * name, is printed first. abort(3) makes the exit code prove that the script ran and that its
     * code was passed through.
     */
    static final String ARGS = """
            sequence cmd = command_line()
            for i = 2 to length(cmd) do
                puts(1, cmd[i] & "\\n")
            end for
            abort(3)
            """;

    /**
     * JUnit creates a new folder for each test method, so files from one test never reach another.
     */
    @TempDir Path dir;

    @Test
    void runsSourceFileWithArgumentsAndAbortCode() throws Exception {
        Euphorix.Result r = Euphorix.script(dir, ARGS, "a", "b c");
        assertEquals(3, r.code(), r.err());
        // "b c" comes back on one line, showing that an argument containing a space is not split
        // again.
        assertEquals("prog.ex\na\nb c\n", r.out());
    }

    @Test
    void evaluatesSnippetAndReadsReplLines() throws Exception {
        // -e evaluates the given text as a program, and ? prints the value.
        assertEquals("42\n", Euphorix.run(dir, "-e", "? 6 * 7").out());
        // With no file argument the program reads lines from standard input. The blank line is
        // passed over, and exit ends the session, so "? 99" never runs.
        Euphorix.Result r = Euphorix.exec(dir, Map.of(), "? 2 + 3\n\nexit\n? 99\n", "euphorix");
        assertEquals(0, r.code());
        assertTrue(r.out().contains("euphorix> 5\n"), r.out());
        assertTrue(!r.out().contains("99"), r.out());
    }

    @Test
    void compiledBytecodeRunsWithBothPrograms() throws Exception {
        Files.writeString(dir.resolve("prog.ex"), ARGS);
        // -b compiles to bytecode, written to the name given after -o.
        assertEquals(0, Euphorix.run(dir, "-b", "prog.ex", "-o", "p.exb").code());
        for (String program : new String[] {"euphorix", "euphorix-rt"}) {
            Euphorix.Result r = Euphorix.exec(dir, Map.of(), null, program, "p.exb", "x");
            assertEquals(3, r.code(), r.err());
            assertEquals("p.exb\nx\n", r.out());
        }
        // Options placed after the bytecode file reach the script instead of being taken by the
        // runtime.
        Euphorix.Result r = Euphorix.exec(dir, Map.of(), null, "euphorix-rt", "p.exb", "-t", "-v");
        assertEquals("p.exb\n-t\n-v\n", r.out(), r.err());
    }

    @Test
    void boundFileRunsThroughItsStub() throws Exception {
        Files.writeString(dir.resolve("prog.ex"), ARGS);
        // --bind writes an executable named by -o. It is run with the environment from
        // Euphorix.pathEnv(), unlike the Map.of() runs, and only the end of its output is checked.
        assertEquals(0, Euphorix.run(dir, "--bind", "prog.ex", "-o", "app").code());
        Euphorix.Result r = Euphorix.exec(dir, Euphorix.pathEnv(), null, "./app", "x", "-v");
        assertEquals(3, r.code(), r.err());
        assertTrue(r.out().endsWith("x\n-v\n"), r.out());
        // With --run-bound, even --help after the file goes to the script rather than to
        // euphorix-rt.
        r = Euphorix.exec(dir, Map.of(), null, "euphorix-rt", "--run-bound", "app", "--help");
        assertEquals(3, r.code(), r.err());
        assertEquals("app\n--help\n", r.out());
        Files.writeString(dir.resolve("tool"), ARGS);
        // Without -o, the bound program is written to tool.bound, and the next check shows the
        // source file is left unchanged.
        assertEquals(0, Euphorix.run(dir, "--bind", "tool").code());
        assertEquals(ARGS, Files.readString(dir.resolve("tool")));
        assertEquals(3, Euphorix.exec(dir, Euphorix.pathEnv(), null, "./tool.bound").code());
    }

    @Test
    void disassemblesAndTimes() throws Exception {
        // --disasm prints a listing that includes the PRINTQ instruction, and -t writes a timing
        // line to standard error.
        Euphorix.Result r = Euphorix.run(dir, "--disasm", "-t", "-e", "? 1");
        assertTrue(r.out().contains("PRINTQ"), r.out());
        assertTrue(r.err().contains("[TIME-INTERPRETER]"), r.err());
        Files.writeString(dir.resolve("prog.ex"), "? 1\n");
        // -b without -o writes prog.exb next to the source, which the next run reads.
        Euphorix.run(dir, "-b", "prog.ex");
        r = Euphorix.exec(dir, Map.of(), null, "euphorix-rt", "-t", "--disasm", "prog.exb");
        assertTrue(r.out().contains("PRINTQ") && r.err().contains("[TIME-"), r.out() + r.err());
    }

    @Test
    void includeFoldersDefinesAndConfigFile() throws Exception {
        Files.createDirectory(dir.resolve("lib"));
        // The included file lives only in lib, so each run must be given that folder by -i, the
        // config file or EUINC.
        Files.writeString(dir.resolve("lib/twice.e"), "global function twice(integer x)\n return x * 2\nend function\n");
        Files.writeString(dir.resolve("prog.ex"), """
                include twice.e
                ifdef FOO then
                    puts(1, "foo ")
                end ifdef
                switch 2 do
                    ifdef FOO then
                    case 2 then puts(1, "two ")
                    elsedef
                    case 2 then puts(1, "2 ")
                    end ifdef
                end switch
                ? twice(21)
                """);
        // With FOO defined, the ifdef inside the switch keeps the "case 2" that prints "two ".
        assertEquals("foo two 42\n", Euphorix.run(dir, "-i", "lib", "-D", "FOO", "prog.ex").out());
        // In the config file a line starting with -- is a comment, and -DFOO works without a
        // space.
        Files.writeString(dir.resolve("x.cfg"), "-- options\n-i lib -DFOO\n");
        assertEquals("foo two 42\n", Euphorix.run(dir, "-c", "x.cfg", "prog.ex").out());
        // EUINC supplies the include folder but defines nothing, so the elsedef case prints "2 ".
        assertEquals("2 42\n", Euphorix.exec(dir, Map.of("EUINC", "lib"), null, "euphorix", "prog.ex").out());
    }

    @Test
    void versionAndHelp() throws Exception {
        for (String program : new String[] {"euphorix", "euphorix-rt"}) {
            Euphorix.Result v = Euphorix.exec(dir, Map.of(), null, program, "--version");
            assertEquals(0, v.code());
            assertTrue(v.out().startsWith("Euphorix"), v.out());
            Euphorix.Result h = Euphorix.exec(dir, Map.of(), null, program, "--help");
            assertTrue(h.out().contains("--disasm"), h.out());
        }
    }

    @Test
    void errorsPrintAMessageAndExitOne() throws Exception {
        // The expression is missing when the file ends, so the syntax error is reported at
        // prog.ex:2.
        Euphorix.Result r = Euphorix.script(dir, "integer x =\n");
        assertEquals(1, r.code());
        assertTrue(r.err().contains("prog.ex:2"), r.err());
        // Indexing an empty sequence fails at run time, and the message names the line with "Zeile
        // 2".
        r = Euphorix.script(dir, "sequence s = {}\n? s[1]\n");
        assertEquals(1, r.code());
        assertTrue(r.err().contains("Zeile 2"), r.err());
        // euphorix-rt is handed source instead of bytecode; it exits with 1 and names the compile
        // command to use.
        r = Euphorix.exec(dir, Map.of(), null, "euphorix-rt", "prog.ex");
        assertEquals(1, r.code());
        assertTrue(r.err().contains("euphorix --compile prog.ex"), r.err());
    }
}
