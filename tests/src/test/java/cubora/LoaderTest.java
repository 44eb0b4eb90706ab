/*
 * Starts one game per loader, all before awaiting any, so they run side by side. Each game's
 * reader thread keeps every printed line, so the waits below, done one game at a time, miss
 * nothing.
 */
package cubora;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each loader starts the mod, registers the phone key and ticks it; the smoke driver runs. */
class LoaderTest {
    @TempDir
    Path dir;

    @Test
    void smokeDriverRunsUnderEachLoader() throws Exception {
        List<Game> games = new ArrayList<>();
        try {
            for (Game.Loader loader : Game.Loader.values()) {
                games.add(Game.start(loader, "Player", dir.resolve(loader.name()), "cubora.smoke=true"));
            }
            for (int i = 0; i < games.size(); i++) {
                Game game = games.get(i);
                // The names follow the declaration order of Game.Loader: Fabric, Forge, NeoForge.
                String platform = List.of("Fabric", "Forge", "NeoForge").get(i);
                game.await("Cubora client starting on " + platform);
                game.await("[smoke] " + platform + " key registered=true, opening phone");
                game.await("[screen] PhoneScreen");
                game.await("[smoke] phone still open=true, quitting");
                assertEquals(0, game.exitCode());
            }
        } finally {
            // Runs even when an await fails, so no game process outlives the test.
            games.forEach(Game::close);
        }
    }
}
