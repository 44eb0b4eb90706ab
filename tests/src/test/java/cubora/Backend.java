/*
 * Runs the backend server as a child JVM on port 0 with one --admin pair per given name, takes its
 * URL from the first output line and kills it on close; the launcher is this JVM's own when its
 * path is known, else "java".
 */
package cubora;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The backend replacement, started as the README starts it, on a free loopback port. */
final class Backend implements AutoCloseable {
    final String url;
    private final Process process;

    Backend(String... admins) throws IOException {
        var command = new ArrayList<>(List.of(ProcessHandle.current().info().command().orElse("java"), "-cp",
            Game.ROOT.resolve("stubs/server/target/classes") + ":"
                + Files.readString(Game.ROOT.resolve("stubs/server/target/classpath.txt")).strip(),
            "backend.BackendServer", "--port", "0"));
        for (String admin : admins) command.addAll(List.of("--admin", admin));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        var out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line = out.readLine();
        url = line.substring(line.indexOf("http://"));
        // Draining the rest of the output keeps the server from blocking on a full pipe.
        Thread.ofVirtual().start(() -> {
            try {
                out.transferTo(Writer.nullWriter());
            } catch (IOException ignored) {
                // stopped
            }
        });
    }

    String api() {
        return "cubora.api=" + url;
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }
}
