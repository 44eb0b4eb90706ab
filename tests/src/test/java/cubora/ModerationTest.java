package cubora;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** An admin hides a reported post of Bob's and bans him; the report, and the like he is then refused. */
class ModerationTest {
    private static final String BANNED = "You are banned from sharing on Cubora.";

    @TempDir
    Path dir;

    @Test
    void adminHidesAReportedPostAndBansItsAuthor() throws Exception {
        // Bob's gallery gets one saved photo before his game starts, so his later share has a
        // newest cell 0 to pick.
        Photos.write(dir.resolve("Bob"), "2026-01-01_10.00.00", 640, 200, Color.ORANGE);
        // The name given to Backend is the player who gets the Review tab and the moderation menu.
        try (Backend backend = new Backend("Admin1");
             Game admin = Game.start(Game.Loader.FABRIC, "Admin1", dir.resolve("Admin1"), backend.api());
             Game bob = Game.start(Game.Loader.FABRIC, "Bob", dir.resolve("Bob"), backend.api())) {
            admin.enterWorld();
            bob.enterWorld();
            Cards.post(bob, "keep me");
            Cards.post(bob, "hide me");

            // A post is reported from its menu with a reason.
            Cards.openFeed(admin);
            Cards.openCard(admin, "hide me");
            admin.clickText("\u22ef");
            admin.clickText("Report");
            admin.clickText("Spam");
            admin.until("Thanks, the report was sent.");
            // Escape leaves the viewer for the phone. The short wait lets the screen settle before
            // the tab is clicked.
            admin.send("key ESCAPE");
            admin.await("[screen] PhoneScreen");
            admin.send("wait 2");

            // The review tab shows the post's status and report count; Hide takes it out of the global feed.
            admin.clickText("Review");
            admin.until("Visible, 1 reports");
            Cards.openCard(admin, "hide me");
            admin.clickText("\u22ef");
            admin.clickText("Hide");
            admin.await("[screen] PhoneScreen");
            admin.until("Post hidden.");
            admin.clickText("Global");
            admin.clickText("\u21bb");
            admin.until("keep me");
            assertFalse(admin.shows("hide me"), "a hidden post leaves the global feed");

            // The first click switches to Review. The second click on the tab now shown fetches it
            // again, so the status reads Hidden.
            admin.clickText("Review");
            admin.clickText("Review");
            admin.until("Hidden, 1 reports");
            Cards.openCard(admin, "hide me");
            admin.clickText("\u22ef");
            admin.clickText("Ban author");
            // A ban only goes through on this second, confirming click.
            admin.clickText("Click again to confirm");
            admin.await("[screen] PhoneScreen");
            admin.until("Author banned.");

            // Bob learns of the hiding from a notification without an actor.
            bob.openPhone().openApp("Alerts");
            bob.until("A moderator hid");

            // His like is refused: heart and count roll back and a toast says why.
            bob.send("key ESCAPE", "wait 2");
            bob.openApp("Feed");
            // The card is located so its heart can be tapped. After the refusal, the heart's text
            // with count 0 must be drawn again.
            int[] c = Cards.at(bob.until("keep me"), "keep me");
            Cards.tapHeart(bob, c);
            List<String> texts = bob.until(BANNED);
            assertTrue(texts.contains(Cards.heart(c, 0)), "the like rolls back: " + texts);

            // His next share from the gallery is refused: no chat line, the gallery says why.
            bob.send("key R");
            bob.await("[screen] none");
            Photos.pressShare(bob, "again", 0);
            // This gives the share time to end before its outcome is awaited.
            for (int i = 0; i < 40; i++) bob.send("wait 5", "texts");
            // The await takes whichever comes first. A chat line would mean the share went
            // through, and the next assert would then fail.
            String outcome = bob.await(l -> l.startsWith("[chat]") || l.endsWith(BANNED), "the share's outcome");
            assertTrue(outcome.endsWith(" " + BANNED), outcome);
        }
    }
}
