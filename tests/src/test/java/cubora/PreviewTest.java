/*
 * Exercises the preview shown after taking a photo: filters that rewrite the saved files, Share
 * with a caption, Retake, Keep, and the error lines shown when an upload fails. The first test
 * runs one game against one Backend. The second test first points a game at a closed port, then
 * runs a Backend started with "Admin1" and two games, one for the author and one for the admin who
 * bans her. Steps that finish in the background are polled with the local await helper.
 */
package cubora;

import static cubora.CameraTest.photos;
import static cubora.CameraTest.shoot;
import static cubora.CameraTest.size;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The preview's filters, Share, Retake and Keep; upload errors under the buttons. */
class PreviewTest {
    @TempDir
    Path dir;

    @Test
    void previewFiltersSharesRetakesAndKeeps() throws Exception {
        try (Backend backend = new Backend(); Game game = Game.start(Game.Loader.FABRIC, "Player", dir, backend.api())) {
            game.enterWorld();
            Path photo = shoot(game);
            // shoot returns the photo's directory, which holds a large and a small JPEG.
            Path large = photo.resolve("l.jpg");
            Path small = photo.resolve("s.jpg");
            // The bytes from before any filter is applied; Vivid must change both files.
            byte[] l = Files.readAllBytes(large);
            byte[] s = Files.readAllBytes(small);
            game.clickText(">");
            game.until("Filter: Vivid");
            // Filters rewrite the files after the label has changed, so the check is polled and
            // not asserted once.
            await(() -> !Arrays.equals(l, Files.readAllBytes(large)) && !Arrays.equals(s, Files.readAllBytes(small)),
                "Vivid rewrites both files");
            // Two steps back from Vivid land on Cinema.
            game.clickText("<");
            game.clickText("<");
            game.until("Filter: Cinema");
            // The crop keeps the width and cuts the height to width / 2.35: 854 / 2.35 ≈ 363 and
            // 480 / 2.35 ≈ 204.
            await(() -> size(large).equals("854x363") && size(small).equals("480x204"), "Cinema crops to 2.35:1");

            // The click focuses the caption field, so "sunset" becomes the caption that the feed
            // must later show.
            game.send("wait 5", "click 200 195", "type sunset", "wait 2");
            game.clickText("Share");
            assertEquals("[chat] Your photo is shared on Cubora.", game.await("[chat]"));
            game.await("[screen] PhoneScreen");
            game.send("wait 5");
            game.openApp("Feed");
            game.until("sunset");
            // Escape leaves the feed and R closes the phone, which the wait for "[screen] none"
            // confirms.
            game.send("key ESCAPE", "wait 2", "key R");
            game.await("[screen] none");

            Path retaken = shoot(game);
            game.clickText("Retake");
            game.await("[screen] none");
            // Retake must delete the new photo's directory, not only close the preview.
            assertFalse(Files.exists(retaken), "Retake deletes the photo");
            game.until("CUBORA");

            game.send("click 200 100");
            game.await("[screen] PhotoPreviewScreen");
            game.send("wait 5");
            game.clickText("Keep");
            game.await("[screen] GalleryScreen");
            // Clicks at three tile positions; the gallery holds only the shared and the kept
            // photo, so the label reads two.
            game.send("wait 5", "click 59 71 1", "click 161 71 1", "click 263 71 1");
            game.until("Share (2)");
            assertEquals(2, photos(dir).size(), "the shared and the kept photo");
        }
    }

    @Test
    void uploadErrorsShowUnderTheButtons() throws Exception {
        // Binds to any free port and closes it at once, so the API URL names a port that nothing
        // listens on and the upload cannot connect.
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // A separate subdirectory keeps this game's files apart from the games that follow.
        try (Game game = Game.start(Game.Loader.FABRIC, "Player", dir.resolve("p"), "cubora.api=http://127.0.0.1:" + port)) {
            game.enterWorld();
            shoot(game);
            game.clickText("Share");
            game.until("Cubora can't be reached right now.");
        }
        // The backend is given Admin1's name, and that player's post menu then offers "Ban
        // author".
        try (Backend backend = new Backend("Admin1");
             Game alice = Game.start(Game.Loader.FABRIC, "Alice", dir.resolve("a"), backend.api());
             Game admin = Game.start(Game.Loader.FABRIC, "Admin1", dir.resolve("b"), backend.api())) {
            alice.enterWorld();
            shoot(alice);
            alice.send("wait 5", "type mine", "wait 2");
            alice.clickText("Share");
            alice.await("[screen] PhoneScreen");
            alice.send("key R");
            alice.await("[screen] none");
            // Overwriting the large file with text makes the second upload fail with the generic
            // error.
            Files.writeString(shoot(alice).resolve("l.jpg"), "not a JPEG");
            alice.send("wait 5");
            alice.clickText("Share");
            alice.until("Something went wrong. Try again.");

            admin.enterWorld();
            admin.openPhone().openApp("Feed");
            admin.until("mine");
            admin.send("click 362 92");
            admin.await("[screen] PhotoViewScreen");
            admin.send("wait 5");
            admin.clickText("⋯");
            admin.clickText("Ban author");
            admin.clickText("Click again to confirm");
            admin.until("Author banned.");

            // Share is pressed again in the same preview; after the ban the error line changes to
            // the ban message.
            alice.clickText("Share");
            alice.until("You are banned from sharing on Cubora.");
        }
    }

    /**
     * A condition that may throw, so file reads can be used inside an await check.
     */
    private interface Check {
        boolean holds() throws Exception;
    }

    /**
     * Polls up to 100 times, 100 ms apart (about 10 seconds), and fails with the given message if
     * the check never holds.
     */
    private static void await(Check check, String what) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (check.holds()) return;
            Thread.sleep(100);
        }
        fail(what);
    }
}
