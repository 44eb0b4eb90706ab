package tr.com.taltaria.cubora.client;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.lwjgl.glfw.GLFW;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.client.phone.PhoneScreen;
import tr.com.taltaria.cubora.platform.Services;

/**
 * Automated smoke-test driver, enabled with {@code -Dcubora.smoke=true}: while
 * the title screen is idle, fires the stock SP path
 * (CreateWorldScreen.openFresh -> create), then once in a world opens the phone
 * screen and quits the game 600 ticks later, logging whether the phone key is
 * registered and whether the phone screen is still open. Inert by default.
 */
final class SmokeTest {
    private static final boolean ENABLED = Boolean.getBoolean("cubora.smoke");
    /** In-world ticks before opening the phone screen. */
    private static final int OPEN_AFTER = 100;
    /** Ticks after opening the phone screen before quitting. */
    private static final int QUIT_AFTER = 600;

    private static int ticks;
    /**
     * -1 means not yet requested, and openedAt uses the same marker.
     */
    private static int requestedAt = -1;
    private static boolean created;
    private static int inWorld;
    private static int openedAt = -1;

    private SmokeTest() {
    }

    /** Called every client tick; does nothing unless enabled, otherwise drives the whole cycle. */
    static void tick(final Minecraft mc) {
        if (!ENABLED) return;
        ticks++;
        // Requests world creation only once, since requestedAt stays set afterwards, so coming
        // back to the title screen never starts a second world. The first 40 ticks are skipped.
        if (requestedAt < 0 && ticks > 40 && mc.gui.screen() instanceof TitleScreen) {
            Constants.LOG.info("[smoke] creating world");
            // Cancelling the create screen returns to a fresh title screen, and no retry follows.
            CreateWorldScreen.openFresh(mc, () -> mc.gui.setScreen(new TitleScreen()));
            requestedAt = ticks;
        } else if (!created && requestedAt >= 0 && ticks - requestedAt > 40
                && mc.gui.screen() instanceof CreateWorldScreen screen) {
            // The loop does not stop at the first match, so every matching create button gets
            // pressed.
            for (final GuiEventListener child : screen.children()) {
                if (child instanceof Button button
                        && button.getMessage().getContents() instanceof TranslatableContents t
                        && t.getKey().equals("selectWorld.create")) {
                    button.onPress(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
                    created = true;
                }
            }
        }
        // inWorld counts only ticks with a player and no screen open, so time spent in a menu
        // delays the phone without resetting the count.
        if (openedAt < 0 && mc.player != null && mc.gui.screen() == null) {
            if (++inWorld > OPEN_AFTER) {
                final boolean registered = Arrays.asList(mc.options.keyMappings)
                        .contains(CuboraClient.openPhoneKey());
                Constants.LOG.info("[smoke] {} key registered={}, opening phone", Services.PLATFORM.getPlatformName(),
                        registered);
                mc.gui.setScreen(new PhoneScreen("feed"));
                openedAt = ticks;
            }
        } else if (openedAt >= 0 && ticks - openedAt == QUIT_AFTER) {
            // The equality check fires once. For example, if the phone opened at tick 300, this
            // runs at tick 900.
            Constants.LOG.info("[smoke] phone still open={}, quitting", mc.gui.screen() instanceof PhoneScreen);
            mc.stop();
        }
    }
}
