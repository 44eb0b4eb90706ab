package cubora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * The feed as a player sees it: posting from the gallery, opening the feed, finding a card by its caption.
 * Cards are laid out for 640 x 200 photos (a 96 x 30 image box), the size the feed tests write.
 */
final class Cards {
    private Cards() {
    }

    /** Shares the newest saved photo with this caption, then puts the phone away. */
    static void post(Game game, String caption) {
        assertEquals("[chat] Your photo is shared on Cubora.", Photos.share(game, caption, 0));
        game.await("[screen] PhoneScreen");
        // The wait lets the phone screen settle before R closes it.
        game.send("wait 5", "key R");
        game.await("[screen] none");
    }

    /** From the world: the phone, then its Feed app. */
    static void openFeed(Game game) {
        game.openPhone().openApp("Feed");
    }

    /** The position of the text that ends with " " + text (a caption), as {x, y}. */
    static int[] at(List<String> texts, String text) {
        // The limit of 3 on split keeps any spaces inside the caption in the third part.
        String[] p = texts.stream().filter(l -> l.endsWith(" " + text)).findFirst()
            .orElseGet(() -> fail("no " + text + " in " + texts)).split(" ", 3);
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    /** The heart line of the card whose caption is at c, as texts prints it. */
    static String heart(int[] c, int likes) {
        // The heart line sits 9 above the caption at the same x. For a caption at 100,60 this
        // gives "100 51 ❤ 3".
        return c[0] + " " + (c[1] - 9) + " \u2764 " + likes;
    }

    static void tapHeart(Game game, int[] c) {
        // This lands just inside the heart line, 3 below its top.
        game.send("click " + (c[0] + 2) + " " + (c[1] - 6), "wait 2");
    }

    /** Taps the image of the card with this caption: the photo viewer opens. */
    static void openCard(Game game, String caption) {
        int[] p = image(at(game.until(caption), caption));
        game.send("click " + p[0] + " " + p[1]);
        game.await("[screen] PhotoViewScreen");
        game.send("wait 2");
    }

    /** The middle of the image of the card whose caption is at c. */
    static int[] image(int[] c) {
        // This is the middle of the 96 x 30 image box. For a caption at 100,60 it gives 148,32.
        return new int[] {c[0] + 48, c[1] - 28};
    }

    /** Polls the frame until the colour at GUI point p is close to the expected one (JPEG is lossy). */
    static void awaitColour(Game game, Path shot, int[] p, Color expected, String what) throws IOException {
        Color colour = null;
        for (int i = 0; i < 40; i++) {
            game.send("wait 5", "shot " + shot).texts();
            // The screenshot is read at twice the GUI coordinates.
            colour = new Color(ImageIO.read(shot.toFile()).getRGB(p[0] * 2, p[1] * 2));
            // The summed channel difference must be under 90. There are at most 40 tries of 5
            // ticks each.
            if (Math.abs(colour.getRed() - expected.getRed()) + Math.abs(colour.getGreen() - expected.getGreen())
                + Math.abs(colour.getBlue() - expected.getBlue()) < 90) return;
        }
        fail(what + ": the colour at " + p[0] + "," + p[1] + " stays " + colour);
    }
}
