/*
 * Drives a running game through Game commands and judges the Camera app from outside: on-screen
 * text, logged screens and sounds, and the JPEGs saved under cubora/photos. The first test cycles
 * the timer, switches to selfie, zooms, shoots, checks both saved sizes and two pixels, then
 * lowers the camera with Escape and with R. The second shows a second click cancelling a countdown
 * and compares trunk-coloured pixel counts without and with zoom.
 */
package cubora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewfinder, its controls and the saved shot; the timer and zoom rules. */
class CameraTest {
    /**
     * Logged when the hat note plays: the second test waits for one to know a countdown has begun,
     * and for three before a timed shot lands.
     */
    private static final String BEEP = "[sound] minecraft:block.note_block.hat";

    @TempDir
    Path dir;

    @Test
    void cameraShootsAndLeaves() throws Exception {
        try (Game game = Game.start(Game.Loader.FABRIC, "Player", dir)) {
            game.enterWorld();
            raise(game);
            assertFalse(game.shows("X: "), "the HUD is hidden");
            assertTrue(game.shows("Click: shoot"));
            for (String timer : List.of("Timer 3 s", "Timer 10 s")) {
                game.send("click 200 100 2");
                game.until(timer);
            }
            game.send("click 200 100 2", "wait 2");
            assertFalse(game.shows("Timer"), "the third step turns the timer off");
            game.send("click 200 100 1");
            game.until("Selfie");
            game.send("scroll 200 100 1", "scroll 200 100 1", "scroll 200 100 1");
            game.until("2.0×");

            game.send("click 200 100");
            game.await("[screen] PhotoPreviewScreen");
            Path photo = photos(dir).getFirst();
            assertEquals("854x480", size(photo.resolve("l.jpg")));
            assertEquals("480x270", size(photo.resolve("s.jpg")));
            BufferedImage shot = ImageIO.read(photo.resolve("l.jpg").toFile());
            assertTrue(near(shot.getRGB(427, 235), 0xB98A64), "the selfie shows the player's face");
            assertTrue((shot.getRGB(40, 29) >> 16 & 255) < 200, "no viewfinder bracket in the shot");

            game.send("key ESCAPE");
            game.await("[screen] none");
            game.until("X: ");
            assertFalse(game.shows("CUBORA"));
            game.send("shot " + dir.resolve("world.png"), "wait 2").texts();
            assertFalse(near(ImageIO.read(dir.resolve("world.png").toFile()).getRGB(427, 235), 0xB98A64),
                "first person is back after the camera");

            raise(game);
            // From the camera, R goes back to PhoneScreen rather than the world, yet the HUD text
            // must return and the CUBORA title disappear.
            game.send("key R");
            game.await("[screen] PhoneScreen");
            game.until("X: ");
            assertFalse(game.shows("CUBORA"), "R lowers the camera");
        }
    }

    @Test
    void timerCountsDownOrCancelsAndZoomMagnifies() throws Exception {
        try (Game game = Game.start(Game.Loader.FABRIC, "Player", dir)) {
            game.enterWorld();
            raise(game);
            game.send("click 200 100");
            game.await("[screen] PhotoPreviewScreen");
            int plain = brown(photos(dir).getFirst());
            game.send("key ESCAPE");
            game.await("[screen] none");

            raise(game);
            // One timer step sets 3 s and the following click starts the countdown; the setting
            // carries over to the zoomed shot below, hence its three beeps.
            game.send("click 200 100 2", "wait 2", "click 200 100");
            game.await(BEEP);
            // Text lines read "x y text", so a line of two numbers and one digit from 1 to 3 is
            // the countdown.
            game.until(l -> l.matches("\\d+ \\d+ [1-3]"), "the countdown");
            game.send("click 200 100", "wait 80");
            assertFalse(game.texts().stream().anyMatch(l -> l.matches("\\d+ \\d+ \\d")), "no countdown");
            assertTrue(game.shows("CUBORA"), "the camera stays up after a cancel");
            assertEquals(1, photos(dir).size(), "a cancelled timer takes no photo");

            game.send("scroll 200 100 1", "scroll 200 100 1", "scroll 200 100 1", "click 200 100");
            for (int i = 0; i < 3; i++) game.await(BEEP);
            game.await("[screen] PhotoPreviewScreen");
            int zoomed = brown(photos(dir).getFirst());
            // A 2× zoom can make a trunk cover up to four times the pixels; the check asks for
            // more than twice, so 1,000 plain needs over 2,000 zoomed.
            assertTrue(zoomed > 2 * plain, "2x zoom magnifies the shot: " + plain + " -> " + zoomed);
        }
    }

    /** From the world: phone, Camera tile; the viewfinder is up. */
    static void raise(Game game) {
        game.openPhone().openApp("Camera");
        // The viewfinder is no screen in the log, so the test waits for the phone screen to close
        // and then for the CUBORA title.
        game.await("[screen] none");
        game.until("CUBORA");
    }

    /** Raises the camera and shoots; the preview is open. Returns the new photo's folder. */
    static Path shoot(Game game) throws IOException {
        raise(game);
        game.send("click 200 100");
        game.await("[screen] PhotoPreviewScreen");
        return photos(game.dir).getFirst();
    }

    /** Photo folders, newest first. */
    static List<Path> photos(Path gameDir) throws IOException {
        Path root = gameDir.resolve("cubora/photos");
        // No photos folder yet gives an empty list, and getFirst in callers then throws.
        if (!Files.isDirectory(root)) return List.of();
        try (Stream<Path> dirs = Files.list(root)) {
            // Path order is by name, so newest first holds only while folder names sort by time.
            return dirs.sorted(Comparator.reverseOrder()).toList();
        }
    }

    /** "WxH" of an image file, "" while it can't be read. */
    static String size(Path file) {
        try {
            BufferedImage image = ImageIO.read(file.toFile());
            return image.getWidth() + "x" + image.getHeight();
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    /**
     * Compares blue, green and red (shifts 0, 8, 16) and ignores alpha; 0xA0A064 passes against
     * 0xB98A64, red differing by 25 and green by 22.
     */
    private static boolean near(int rgb, int target) {
        for (int shift = 0; shift < 24; shift += 8) {
            if (Math.abs((rgb >> shift & 255) - (target >> shift & 255)) > 30) return false;
        }
        return true;
    }

    /** Pixels of tree trunk colour in the photo's l.jpg. */
    private static int brown(Path photo) throws IOException {
        BufferedImage image = ImageIO.read(new File(photo.toFile(), "l.jpg"));
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if (near(image.getRGB(x, y), 0x6B4A2B)) count++;
            }
        }
        return count;
    }
}
