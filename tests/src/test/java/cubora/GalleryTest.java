package cubora;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Job 20: photos selected in the gallery are shared as one album in that order. */
class GalleryTest {
    @TempDir
    Path dir;

    @Test
    void sharesSelectedPhotosAsOneAlbum() throws Exception {
        Photos.write(dir, "2026-01-01_10.00.00", 640, 360, Color.RED);
        Photos.write(dir, "2026-01-02_10.00.00", 360, 640, Color.BLUE);
        try (Backend backend = new Backend(); Game game = Game.start(Game.Loader.FABRIC, "Admin1", dir, backend.api())) {
            game.enterWorld();
            assertEquals("[chat] Your photo is shared on Cubora.", Photos.share(game, "two", 1, 0));
            game.await("[screen] PhoneScreen");
        }
    }
}
