package eu;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** Runs the built launchers as a user runs them, in a given folder. */
final class Euphorix {
    static final Path ROOT = Path.of("").toAbsolutePath();

    record Result(int code, String out, String err) { }

    private Euphorix() { }

    /** Runs cmd in dir; a first word "euphorix" or "euphorix-rt" is the launcher at the repo root. */
    static Result exec(Path dir, Map<String, String> env, String stdin, String... cmd) throws Exception {
        List<String> words = new ArrayList<>(List.of(cmd));
        if (words.get(0).startsWith("euphorix")) words.set(0, ROOT.resolve(words.get(0)).toString());
        Path out = Files.createTempFile(dir, "out", ".txt"), err = Files.createTempFile(dir, "err", ".txt");
        ProcessBuilder pb = new ProcessBuilder(words).directory(dir.toFile())
                .redirectOutput(out.toFile()).redirectError(err.toFile());
        pb.environment().putAll(env);
        Process p = pb.start();
        try (var in = p.getOutputStream()) {
            if (stdin != null) in.write(stdin.getBytes(StandardCharsets.UTF_8));
        }
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("timed out: " + words);
        }
        Result r = new Result(p.exitValue(), Files.readString(out), Files.readString(err));
        Files.delete(out);
        Files.delete(err);
        return r;
    }

    static Result run(Path dir, String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = "euphorix";
        System.arraycopy(args, 0, cmd, 1, args.length);
        return exec(dir, Map.of(), null, cmd);
    }

    /** Runs code as prog.ex in dir and answers its output; the run must succeed. */
    static String output(Path dir, String code) throws Exception {
        Result r = script(dir, code);
        if (r.code() != 0) throw new AssertionError("exit " + r.code() + ": " + r.err());
        return r.out();
    }

    /** Writes code to prog.ex in dir and runs it with args. */
    static Result script(Path dir, String code, String... args) throws Exception {
        Files.writeString(dir.resolve("prog.ex"), code);
        String[] all = new String[args.length + 1];
        all[0] = "prog.ex";
        System.arraycopy(args, 0, all, 1, args.length);
        return run(dir, all);
    }

    /** Writes each "text" in expected as the UTF-8 bytes that print() shows: "ab" is {97,98}. */
    static String codes(String expected) {
        return java.util.regex.Pattern.compile("\"([^\"]*)\"").matcher(expected).replaceAll(m -> {
            StringBuilder sb = new StringBuilder("{");
            for (byte b : m.group(1).getBytes(StandardCharsets.UTF_8)) sb.append(sb.length() > 1 ? "," : "").append(b & 0xFF);
            return sb.append('}').toString();
        });
    }

    /** PATH with the repo root first, so a bound file's stub finds euphorix-rt. */
    static Map<String, String> pathEnv() {
        return Map.of("PATH", ROOT + File.pathSeparator + System.getenv("PATH"));
    }

    /** Starts euphorix with args in the background, its output going to out. */
    static Process start(Path dir, Path out, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(ROOT.resolve("euphorix").toString()));
        cmd.addAll(List.of(args));
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).redirectOutput(out.toFile()).start();
    }

    /** Waits up to 10 s for text to appear in the file out. */
    static void waitFor(Path out, String text) throws Exception {
        for (int i = 0; i < 200 && !Files.readString(out).contains(text); i++) Thread.sleep(50);
        if (!Files.readString(out).contains(text)) throw new AssertionError("no " + text + " in: " + Files.readString(out));
    }
}
