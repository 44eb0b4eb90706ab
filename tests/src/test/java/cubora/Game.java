package cubora;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** One game process, started as the README starts it, driven through its standard input. */
final class Game implements AutoCloseable {
    /**
     * This is the parent of the working directory. Tests must run one folder below the project
     * root for "mod/…" and "stubs/…" to resolve.
     */
    static final Path ROOT = Path.of("").toAbsolutePath().getParent();

    enum Loader {
        FABRIC("net.fabricmc.loader.impl.launch.knot.KnotClient"),
        FORGE("net.minecraftforge.bootstrap.ForgeBootstrap"),
        NEOFORGE("net.neoforged.fml.startup.Client");

        final String main;

        Loader(String main) {
            this.main = main;
        }
    }

    final Path dir;
    private final Process process;
    private final PrintWriter in;
    private final List<String> lines = new ArrayList<>();
    private int seen;

    private Game(Process process, Path dir) {
        this.process = process;
        this.dir = dir;
        this.in = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8);
        Thread reader = new Thread(() -> {
            try (var out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = out.readLine()) != null; ) {
                    synchronized (lines) {
                        lines.add(line);
                        // This wakes await(), which waits on the same list.
                        lines.notifyAll();
                    }
                }
            } catch (IOException ignored) {
                // the process ended
            }
        });
        // A daemon thread keeps a blocked read from holding the test JVM open.
        reader.setDaemon(true);
        reader.start();
    }

    /** Starts the game under a loader; props are -D settings without the -D. */
    static Game start(Loader loader, String name, Path dir, String... props) throws IOException {
        var command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java")));
        for (String prop : props) command.add("-D" + prop);
        // As in a real game, only this loader's own classes are there.
        String classpath = ROOT.resolve("mod/target/classes") + ":"
            + Arrays.stream(Files.readString(ROOT.resolve("mod/target/classpath.txt")).strip().split(":"))
                .filter(jar -> Arrays.stream(Loader.values())
                    .noneMatch(other -> other != loader && jar.contains("/stubs/" + other.name().toLowerCase() + "/")))
                .collect(Collectors.joining(":"));
        // The filter matches "/stubs/<loader>/" with both slashes, so "/stubs/forge/" never
        // matches inside "/stubs/neoforge/". Under FORGE, neoforge and fabric stub jars are
        // dropped and forge ones kept.
        command.addAll(List.of("-cp", classpath, loader.main, "--username", name, "--gameDir", dir.toString()));
        return new Game(new ProcessBuilder(command).redirectErrorStream(true).start(), dir);
    }

    Game send(String... commands) {
        for (String command : commands) in.println(command);
        return this;
    }

    /** Waits for the next printed line (after the last one awaited) that contains the text. */
    String await(String text) {
        return await(line -> line.contains(text), text);
    }

    String await(Predicate<String> match, String what) {
        // The 60 s covers the whole call, not each line.
        long end = System.currentTimeMillis() + 60_000;
        synchronized (lines) {
            while (true) {
                // seen moves past every line tested, matched or not. No later await rechecks a
                // line that has already been passed.
                for (; seen < lines.size(); seen++) {
                    if (match.test(lines.get(seen))) return lines.get(seen++);
                }
                long left = end - System.currentTimeMillis();
                // This fails early once the process has ended and all its output has been checked.
                // The failure shows the last 60 lines.
                if (left <= 0 || !process.isAlive() && seen >= lines.size()) {
                    fail("never printed: " + what + "\n" + String.join("\n",
                        lines.subList(Math.max(0, lines.size() - 60), lines.size())));
                }
                try {
                    // The wait is capped at 500 ms so the deadline and process exit are rechecked
                    // even when no line arrives.
                    lines.wait(Math.min(left, 500));
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Every text of the last frame, as "x y text". */
    List<String> texts() {
        send("texts");
        int from;
        synchronized (lines) {
            from = seen;
        }
        await("[texts] end");
        synchronized (lines) {
            // seen - 1 is the "[texts] end" line itself, so it is left out. The filter drops log
            // lines that were printed in between. This call also moves seen past all of it, so a
            // later await() never sees those lines.
            return lines.subList(from, seen - 1).stream().filter(l -> l.matches("-?\\d+ -?\\d+ .*")).toList();
        }
    }

    boolean shows(String text) {
        return texts().stream().anyMatch(line -> line.contains(text));
    }

    /** Left-clicks the first text of the last frame that contains the fragment. */
    Game clickText(String text) {
        return clickText(text, 0);
    }

    Game clickText(String text, int button) {
        return click(texts().stream().filter(l -> l.contains(text)).findFirst()
            .orElseGet(() -> fail("no text " + text + " in " + texts())), button);
    }

    /** Clicks a little inside the start of a "x y text" line. */
    Game click(String textLine, int button) {
        String[] parts = textLine.split(" ", 3);
        // This clicks 2 right and 3 down from where the text starts.
        return send("click " + (Integer.parseInt(parts[0]) + 2) + " " + (Integer.parseInt(parts[1]) + 3) + " " + button, "wait 2");
    }

    /** Re-reads the frame every 5 ticks until a text contains the fragment; returns that frame's texts. */
    List<String> until(String text) {
        return until(line -> line.contains(text), text);
    }

    List<String> until(Predicate<String> match, String what) {
        // There are at most 60 polls of 5 ticks, and each poll is a texts() round trip.
        for (int i = 0; i < 60; i++) {
            List<String> texts = send("wait 5").texts();
            if (texts.stream().anyMatch(match)) return texts;
        }
        return fail("never shown: " + what + "\n" + String.join("\n", texts()));
    }

    /** From the world: opens the phone on its launcher. */
    Game openPhone() {
        send("key R");
        await("[screen] PhoneScreen");
        return send("wait 5");
    }

    /** Taps the phone launcher tile above this label. */
    Game openApp(String label) {
        String[] parts = texts().stream().filter(l -> l.endsWith(" " + label)).findFirst()
            .orElseGet(() -> fail("no tile " + label)).split(" ", 3);
        // The tile sits above its label, so the click goes 4 right and 12 up from the label.
        return send("click " + (Integer.parseInt(parts[0]) + 4) + " " + (Integer.parseInt(parts[1]) - 12), "wait 2");
    }

    /** Title screen, Singleplayer, Create New World: the player stands in a world. */
    Game enterWorld() {
        await("[screen] TitleScreen");
        send("wait 2");
        clickText("Singleplayer");
        await("[screen] CreateWorldScreen");
        send("wait 2");
        // This takes the last text ending with "Create New World", not the first.
        click(texts().stream().filter(l -> l.endsWith("Create New World")).reduce((a, b) -> b).orElseThrow(), 0);
        await("[screen] none");
        return this;
    }

    int exitCode() throws InterruptedException {
        // Closing standard input ends the command stream. The game must then exit on its own
        // within 60 s.
        in.close();
        if (!process.waitFor(60, TimeUnit.SECONDS)) fail("the game did not stop");
        return process.exitValue();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
