/*
 * Tests the Minecraft-account sign-in from the outside. The first test starts the game three times
 * on one directory against Backend and inspects the saved session.json: the first start writes a
 * token and expiry, the second start leaves the file unchanged, and a token the backend does not
 * know triggers a 401 and a renewal. The second test uses a stub HttpServer that hands out a
 * challenge, refuses the finish step with 401 and serves a one-post feed. The stub records every
 * path with its Authorization header, so the test can check that the player stays anonymous and
 * that nothing authenticated is sent.
 */
package cubora;

import static cubora.Cards.at;
import static cubora.Cards.heart;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Mojang-proof sign-in, its session file, its renewal, and the anonymous fallback. */
class SignInTest {
    /**
     * Group 1 is the token and group 2 the expiry in seconds. The token must come before
     * expiresAt, and both must be on one line because . does not match line breaks.
     */
    private static final Pattern SESSION = Pattern.compile("\"token\":\"([^\"]+)\".*\"expiresAt\":(\\d+)");

    @TempDir
    Path dir;

    @Test
    void sessionIsKeptReusedAndRenewedOn401() throws Exception {
        // A gallery photo so that each game start has something to share.
        Photos.write(dir, "2026-01-01_10.00.00", 320, 180, Color.RED);
        Path file = dir.resolve("config/cubora/session.json");
        try (Backend backend = new Backend()) {
            // Outside a development environment a -Dcubora.devToken is ignored: the handshake runs.
            share(backend, "cubora.devToken=leaked");
            // share has already stopped the game, so the session file is complete when it is read
            // here.
            String saved = Files.readString(file);
            Matcher session = SESSION.matcher(saved);
            assertTrue(session.find(), saved);
            String token = session.group(1);
            assertNotEquals("leaked", token);
            // The expiry is in epoch seconds and must lie more than an hour ahead of now.
            assertTrue(Long.parseLong(session.group(2)) > System.currentTimeMillis() / 1000 + 3600, saved);

            share(backend);
            // Compared byte for byte: any new sign-in would write a new token or expiry.
            assertEquals(saved, Files.readString(file), "a second start reuses the session without a new sign-in");

            // Swaps in a token the backend does not know, so the first authenticated call gets a
            // 401.
            Files.writeString(file, saved.replace(token, "unknownToken"));
            share(backend);
            Matcher renewed = SESSION.matcher(Files.readString(file));
            assertTrue(renewed.find());
            // The renewed token must be neither the replaced one nor the original, so a fresh
            // sign-in took place.
            assertFalse(List.of("unknownToken", token).contains(renewed.group(1)), "a 401 renews the session");
        }
    }

    /** One game start that shares a photo (an authenticated call) and stops. */
    private void share(Backend backend, String... props) throws Exception {
        // The backend address always comes first, followed by any extra properties from the
        // caller.
        String[] all = new String[props.length + 1];
        all[0] = backend.api();
        System.arraycopy(props, 0, all, 1, props.length);
        try (Game game = Game.start(Game.Loader.FABRIC, "Player", dir, all)) {
            game.enterWorld();
            assertEquals("[chat] Your photo is shared on Cubora.", Photos.share(game, "hi", 0));
            // Each start must also end with exit code 0, so a failed sign-in cannot pass
            // unnoticed.
            assertEquals(0, game.exitCode());
        }
    }

    @Test
    void refusedSignInLeavesThePlayerAnonymous() throws Exception {
        Queue<String> requests = new ConcurrentLinkedQueue<>();
        // createdAt is set to the current time in seconds, so the one post reads as fresh.
        String feed = """
            {"posts":[{"id":"x1","author":{"uuid":"0123456789abcdef0123456789abcdef","name":"Bob"},
            "caption":"from afar","width":640,"height":200,"extra":[],"likes":3,"comments":0,"liked":false,
            "createdAt":%d,"status":null,"reports":0}],"next":null}""".formatted(System.currentTimeMillis() / 1000);
        // Port 0 on the loopback address lets the system pick a free port, which is read back for
        // the game's API property.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // getFirst returns null when the header is missing, so the string then ends in "
            // null".
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Authorization"));
            String body = switch (path) {
                case "/api/auth/start" -> "{\"challenge\":\"c1\"}";
                case "/api/feed" -> feed;
                default -> "{\"error\":\"refused\"}";
            };
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            // The finish step gets 401 even though its body is the default error; other error
            // bodies get 404, and every other path gets 200.
            exchange.sendResponseHeaders(path.equals("/api/auth/finish") ? 401 : body.contains("error") ? 404 : 200,
                out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
        try (Game game = Game.start(Game.Loader.FABRIC, "Player", dir,
                "cubora.api=http://127.0.0.1:" + server.getAddress().getPort())) {
            game.enterWorld();
            Cards.openFeed(game);
            game.until("from afar");
            // Every feed request must have gone out without an Authorization header.
            assertTrue(requests.stream().filter(r -> r.startsWith("/api/feed")).allMatch(r -> r.endsWith(" null")),
                "the feed is read without a session: " + requests);

            // The following tab needs a signed-in account.
            game.clickText("Following");
            game.until("Sign in with a Minecraft");
            game.clickText("Global");
            // An anonymous like is refused at once and nothing is sent.
            int[] c = at(game.until("from afar"), "from afar");
            Cards.tapHeart(game, c);
            List<String> texts = game.until("Sign in with a Minecraft");
            // The heart must still show the feed's count of 3 likes.
            assertTrue(texts.contains(heart(c, 3)), "the heart is unchanged: " + texts);
            assertFalse(requests.stream().anyMatch(r -> r.contains("/like")), requests.toString());
            // Exactly one finish request: after the 401 the game does not sign in again.
            assertEquals(1, requests.stream().filter(r -> r.startsWith("/api/auth/finish")).count(),
                "one refused sign-in makes the player anonymous, it is not tried again: " + requests);
            // No session file is written after a refused sign-in.
            assertFalse(Files.exists(dir.resolve("config/cubora/session.json")));
        } finally {
            // Stopped in finally so the stub server is shut down even when an assertion fails.
            server.stop(0);
        }
    }
}
