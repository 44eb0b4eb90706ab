/*
 * Drives a started game against a local Backend through the viewer of the player's own album post.
 * Each test first writes two solid-colour photos to the gallery, shares them as one post and opens
 * it from the Feed; only then does it work on the viewer. One test checks frames by sampling
 * screenshot colours, one checks the comment flow, and one checks the post menu. The per-test
 * temporary directory is shared state: it is the game directory, the gallery source and the place
 * where screenshots land, so start must run before openAlbum.
 */
package cubora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tr.com.taltaria.cubora.Constants;

/** The photo viewer of an own album, its comments and its menu. */
class PostTest {
    /**
     * JUnit gives each test a fresh directory, so photos, game files and screenshots from one test
     * never reach another.
     */
    @TempDir
    Path dir;

    /** Alice with a red and a blue photo in her gallery. */
    private Game start(Backend backend) throws Exception {
        // Each photo is one solid colour, so the viewer test can tell the frames apart from a
        // single sampled pixel.
        Photos.write(dir, "2026-01-01_10.00.00", 640, 200, Color.RED);
        Photos.write(dir, "2026-01-02_10.00.00", 200, 400, Color.BLUE);
        return Game.start(Game.Loader.FABRIC, "Alice", dir, backend.api());
    }

    /** Shares them as one album, red first, and opens it from its feed card. */
    private static void openAlbum(Game game) {
        game.enterWorld();
        assertEquals("[chat] Your photo is shared on Cubora.", Photos.share(game, "album", 1, 0));
        // Sharing returns to the phone screen; the short wait lets it settle before the Feed app
        // is opened.
        game.await("[screen] PhoneScreen");
        game.send("wait 5");
        game.openApp("Feed");
        Cards.openCard(game, "album");
    }

    @Test
    void viewerStepsThroughTheAlbumAndReturnsToTheFeed() throws Exception {
        try (Backend backend = new Backend(); Game game = start(backend)) {
            openAlbum(game);
            Path shot = dir.resolve("viewer.png");
            // The screenshot point sampled for each frame. Both photos are solid, so any point
            // inside the drawn image shows that frame's colour.
            int[] middle = {213, 100};
            Cards.awaitColour(game, shot, middle, Color.RED, "frame 1");
            game.clickText(">");
            Cards.awaitColour(game, shot, middle, Color.BLUE, "frame 2 after clicking >");
            // With two photos the blue frame is the last one, so its next arrow must be gone.
            assertFalse(game.shows(">"), "no next arrow on the last frame");
            game.send("key LEFT");
            Cards.awaitColour(game, shot, middle, Color.RED, "frame 1 after LEFT");
            game.send("key RIGHT");
            Cards.awaitColour(game, shot, middle, Color.BLUE, "frame 2 after RIGHT");
            // Escape closes the viewer back to the phone screen, and the "Following" tab text
            // shows the feed is drawn again.
            game.send("key ESCAPE");
            game.await("[screen] PhoneScreen");
            game.until("Following");
        }
    }

    @Test
    void commentsAreSentCountedAndDeleted() throws Exception {
        try (Backend backend = new Backend(); Game game = start(backend)) {
            openAlbum(game);
            // The pencil with count 0 is the post's comment button; clicking it opens the empty
            // comment list.
            game.clickText("\u270E 0");
            game.until("No comments yet.");
            // Enter with an empty input field: the count must stay at 0 and the hint line must
            // still be shown.
            game.send("key ENTER", "wait 10");
            List<String> texts = game.texts();
            assertTrue(texts.stream().anyMatch(l -> l.endsWith("Comments (0)"))
                && texts.stream().anyMatch(l -> l.endsWith("Double-click to like, arrows to browse")),
                "an empty comment is not sent: " + texts);

            game.send("type nice one", "key ENTER");
            // until returns the visible texts once the count reads 1, and these texts are then
            // searched for the comment and the button's new count.
            texts = game.until("Comments (1)");
            assertTrue(texts.stream().anyMatch(l -> l.endsWith(" nice one"))
                && texts.stream().anyMatch(l -> l.endsWith(" \u270E 1")), "the count updates: " + texts);

            // The comment's own menu (its ⋯ is the last one drawn), delete, confirm.
            game.click(texts.stream().filter(l -> l.endsWith(" \u22ef")).reduce((a, b) -> b).orElseThrow(), 0);
            // Delete needs two clicks: the first changes the label to the confirm text, and the
            // second deletes.
            game.clickText("Delete");
            game.until("Click again to confirm");
            game.clickText("Click again to confirm");
            texts = game.until("Comment deleted.");
            assertTrue(texts.stream().anyMatch(l -> l.endsWith("Comments (0)")) && !game.shows("nice one"), texts.toString());
        }
    }

    @Test
    void menuCopiesTheLinkAndDeletesThePost() throws Exception {
        try (Backend backend = new Backend(); Game game = start(backend)) {
            openAlbum(game);
            // Reads the global feed straight from the backend over HTTP to learn the post's id,
            // which the copied link must contain.
            String feed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(backend.url
                + "/api/feed?scope=global")).build(), HttpResponse.BodyHandlers.ofString()).body();
            // Keeps the first "id" value in the body; with a single shared post this is the
            // album's id.
            String id = feed.replaceAll("(?s).*?\"id\":\"([^\"]+)\".*", "$1");
            game.clickText("\u22ef");
            game.clickText("Copy link");
            // The expected link is the web base, then "/p/", then the post id.
            assertEquals("[clipboard] " + Constants.WEB_BASE + "/p/" + id, game.await("[clipboard]"));

            game.clickText("\u22ef");
            game.clickText("Delete");
            game.clickText("Click again to confirm");
            // Deleting the post closes the viewer. The refresh arrow then reloads the feed, which
            // must now be empty.
            game.await("[screen] PhoneScreen");
            game.until("Post deleted.");
            game.clickText("\u21bb");
            game.until("No posts yet.");
            assertFalse(game.shows("album"), "the deleted post leaves the feed");
        }
    }
}
