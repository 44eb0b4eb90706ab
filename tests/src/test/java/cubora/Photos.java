package cubora;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/** Saved photos as the camera leaves them, and sharing them from the gallery. */
final class Photos {
    private Photos() {
    }

    /** gameDir/cubora/photos/NAME/ with l.jpg (w x h) and s.jpg (half size), filled with one colour. */
    static Path write(Path gameDir, String name, int w, int h, Color color) throws IOException {
        // Existing directories are reused, so the same name can be written twice.
        Path dir = Files.createDirectories(gameDir.resolve("cubora/photos/" + name));
        // Scale 1 writes l.jpg at w x h, and scale 2 writes s.jpg at half size. For example,
        // 640x200 gives 320x100, and odd sizes round down.
        for (int scale = 1; scale <= 2; scale++) {
            var image = new BufferedImage(w / scale, h / scale, BufferedImage.TYPE_INT_RGB);
            var g = image.createGraphics();
            g.setColor(color);
            // Filling w x h covers the half-size image too, since drawing is clipped to the image.
            g.fillRect(0, 0, w, h);
            g.dispose();
            ImageIO.write(image, "jpg", dir.resolve(scale == 1 ? "l.jpg" : "s.jpg").toFile());
        }
        return dir;
    }

    /** From the world: phone, Gallery, right-click the cells (0 = newest), caption, Share; returns the chat line. */
    static String share(Game game, String caption, int... cells) {
        pressShare(game, caption, cells);
        return game.await("[chat]");
    }

    /** The same steps up to pressing Share, without waiting for the outcome. */
    static void pressShare(Game game, String caption, int... cells) {
        game.openPhone().openApp("Gallery");
        game.await("[screen] GalleryScreen");
        // Cells sit 102 px apart from x 59 on row 71: cell 0 is at 59, 1 at 161 and 2 at 263. The
        // trailing 1 is the right button.
        for (int cell : cells) game.send("click " + (59 + 102 * cell) + " 71 1", "wait 2");
        // The click focuses the caption field before typing.
        game.send("click 200 195", "type " + caption, "wait 2");
        // Only the prefix is matched, because the selected count follows it.
        game.clickText("Share (");
    }
}
