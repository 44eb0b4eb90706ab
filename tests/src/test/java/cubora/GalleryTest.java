/*
 * Writes four single-colour photos of distinct sizes, then selects gallery cells and watches the
 * counts on the Delete and Share buttons to delete one photo and share two. The shared album is
 * read back from the backend's feed over HTTP, so its width and height pairs show which photos
 * went in and in what order.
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
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gallery photos, newest first, are selected in order, shared as one album, or deleted. */
class GalleryTest {
    @TempDir
    Path dir;

    @Test
    void sharesSelectedPhotosAsOneAlbumAndDeletesOthers() throws Exception {
        Path oldest = Photos.write(dir, "2026-01-01_10.00.00", 640, 360, Color.RED);
        Path older = Photos.write(dir, "2026-01-02_10.00.00", 360, 640, Color.BLUE);
        Photos.write(dir, "2026-01-03_10.00.00", 400, 400, Color.GREEN);
        Photos.write(dir, "2026-01-04_10.00.00", 500, 300, Color.BLACK);
        try (Backend backend = new Backend(); Game game = Game.start(Game.Loader.FABRIC, "Admin1", dir, backend.api())) {
            game.enterWorld();
            game.openPhone().openApp("Gallery");
            game.await("[screen] GalleryScreen");
            // Cells 0 to 3 sit at x 59, 161, 263 and 365, and button 1 selects. The first three
            // cells are taken, and the fourth click is refused with the limit message.
            for (int cell : new int[] {0, 1, 2, 3}) game.send("click " + (59 + 102 * cell) + " 71 1", "wait 2");
            assertTrue(game.shows("You can select up to 3 photos"));
            // Clicking cells 0 and 1 again leaves only cell 2, the older photo, selected, hence
            // Delete (1).
            game.send("click 59 71 1", "click 161 71 1", "wait 2");
            assertTrue(game.shows("Delete (1)"));
            game.clickText("Delete (1)");
            game.clickText("Click again to delete");
            assertTrue(game.shows("Photos deleted."));
            assertFalse(Files.exists(older), "the selected photo is deleted");

            // After the deletion, cell 2 holds the oldest photo (640x360) and cell 1 the 400x400
            // one; selecting them in that order is what the feed check expects. The click at 200
            // 195 comes before typing the caption.
            game.send("click 263 71 1", "click 161 71 1", "click 200 195", "type two", "wait 2");
            game.clickText("Share (2)");
            assertEquals("[chat] Your photo is shared on Cubora.", game.await("[chat]"));
            game.await("[screen] PhoneScreen");
            String feed = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(backend.url
                + "/api/feed?scope=global")).build(), HttpResponse.BodyHandlers.ofString()).body();
            assertTrue(feed.contains("\"width\":640,\"height\":360,\"extra\":[{\"width\":400,\"height\":400}]"),
                "the album keeps the selection order: " + feed);
            assertTrue(Files.exists(oldest), "shared photos stay in the gallery");
        }
    }
}
