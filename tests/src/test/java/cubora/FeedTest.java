package cubora;

import static cubora.Cards.at;
import static cubora.Cards.heart;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Alice reads Bob's posts in her feed, likes one, and sees its image. */
class FeedTest {
    private static final Color GREEN = new Color(0, 200, 0);

    @TempDir
    Path dir;

    @Test
    void feedTabsRefreshPagesImagesAndLikes() throws Exception {
        // Every post by Bob shares this newest photo, which is 640 x 200 as Cards expects.
        Photos.write(dir.resolve("Bob"), "2026-01-01_10.00.00", 640, 200, GREEN);
        try (Backend backend = new Backend();
             Game alice = Game.start(Game.Loader.FABRIC, "Alice", dir.resolve("Alice"), backend.api());
             Game bob = Game.start(Game.Loader.FABRIC, "Bob", dir.resolve("Bob"), backend.api())) {
            alice.enterWorld();
            bob.enterWorld();
            Cards.openFeed(alice);
            // Each empty tab shows its own message before anything is posted.
            alice.until("No posts yet.");
            alice.clickText("Popular");
            alice.until("Nothing popular yet.");
            alice.clickText("Following");
            alice.until("Follow players to see their");
            alice.clickText("Global");

            // The refresh button refetches; the card shows name, counts and caption.
            Cards.post(bob, "p01");
            alice.clickText("\u21bb");
            List<String> texts = alice.until("p01");
            int[] c = at(texts, "p01");
            // The pencil count sits 32 to the right of the heart, on the same line.
            assertTrue(texts.contains(heart(c, 0)) && texts.contains((c[0] + 32) + " " + (c[1] - 9) + " \u270E 0")
                && texts.stream().anyMatch(l -> l.endsWith(" Bob")), "card: " + texts);
            // The post's image is fetched and drawn in the card.
            Cards.awaitColour(alice, dir.resolve("card.png"), Cards.image(c), GREEN, "the card's image");

            // Re-selecting the shown tab refetches it.
            Cards.post(bob, "p02");
            alice.clickText("Global");
            alice.until("p02");

            // The server pages 10 posts; scrolling to the end loads the next page.
            for (int i = 3; i <= 11; i++) Cards.post(bob, String.format("p%02d", i));
            alice.clickText("\u21bb");
            alice.until("p11");
            c = scrollTo(alice, "p01");

            // Bob likes p01 after Alice loaded it; her like shows the server's count, 2.
            Cards.openFeed(bob);
            bob.until("p11");
            int[] b = scrollTo(bob, "p01");
            Cards.tapHeart(bob, b);
            bob.until(heart(b, 1));
            // Alice's card still shows 0 likes from when it loaded. After her tap it must show 2
            // from the server, not a local 1.
            Cards.tapHeart(alice, c);
            alice.until(heart(c, 2));

            // The popular tab puts the liked post first.
            alice.clickText("Popular");
            // The second click refetches, as re-selecting the shown tab does, so Bob's like is
            // counted.
            alice.clickText("Popular");
            alice.until("p01");

            // A next page that fails leaves its error line in reach at the end of the feed.
            backend.close();
            // Two long scrolls reach the end of the feed, which asks for the next page from the
            // stopped server.
            alice.send("scroll 360 150 -30", "wait 20", "scroll 360 150 -30", "wait 5");
            alice.until("can't be reached");
        }
    }

    /** Scrolls the feed down until the caption shows, then to the end; returns the caption's position. */
    private static int[] scrollTo(Game game, String caption) {
        for (int i = 0; i < 30; i++) {
            if (game.send("scroll 360 150 -5", "wait 5").texts().stream().anyMatch(l -> l.endsWith(" " + caption))) {
                // The extra scroll reaches the end, which loads the next page. The position
                // returned is the caption's place after that scroll.
                return at(game.send("scroll 360 150 -20", "wait 5").texts(), caption);
            }
        }
        return fail("scrolling never showed " + caption);
    }
}
