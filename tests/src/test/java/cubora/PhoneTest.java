/*
 * Starts one game with no backend and no properties and checks that the launcher appears only
 * after R. It then drives the Search app to show that typed keys stay in its text box, while a
 * held W reaches the player once focus leaves the box. Positions are compared as the first drawn
 * line holding "X: ".
 */
package cubora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The phone opens and closes with R, its tiles open apps, and movement keys pass through it; the smoke driver stays inert. */
class PhoneTest {
    @TempDir
    Path dir;

    @Test
    void phoneOpensAppsAndLetsThePlayerWalk() throws Exception {
        try (Game game = Game.start(Game.Loader.FABRIC, "Player", dir)) {
            game.enterWorld();
            // The 110-tick wait comes before the check, so a missing Gallery tile means nothing
            // opened the phone in that time.
            game.send("wait 110");
            assertFalse(game.shows("Gallery"), "without cubora.smoke the smoke driver opens nothing");
            game.send("key R");
            game.await("[screen] PhoneScreen");
            game.send("wait 10");
            assertTrue(game.shows("Gallery"));

            game.openApp("Search");
            game.send("wait 2");
            assertTrue(game.shows("Type a player name"));
            game.send("type r", "wait 2");
            // R toggles the phone from the world, but here it goes into the box as a character.
            assertTrue(game.shows("Search"), "typing r into the search box keeps the phone open");
            String typing = position(game);
            game.send("down W", "wait 10");
            assertEquals(typing, position(game), "W pressed into the search box does not walk");
            game.send("key ESCAPE", "wait 2");
            assertTrue(game.shows("Gallery"), "Escape in an app returns to the launcher");
            String launcher = position(game);
            // W is still held from the search box; once Escape leaves the box it moves the player
            // until it is released, so the position must change.
            game.send("wait 10", "up W", "wait 2");
            assertNotEquals(launcher, position(game), "W still held on the launcher walks");

            String before = position(game);
            // A fresh press made while the launcher shows walks as well.
            game.send("down W", "wait 20", "up W", "wait 2");
            assertNotEquals(before, position(game), "W held with the phone open walks");

            game.send("key R");
            game.await("[screen] none");
        }
    }

    private static String position(Game game) {
        return game.texts().stream().filter(l -> l.contains("X: ")).findFirst().orElseThrow();
    }
}
