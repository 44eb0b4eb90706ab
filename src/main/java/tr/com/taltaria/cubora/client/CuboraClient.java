/*
 * Shared client logic with no loader types in it. The loader calls init once and asks
 * createKeyMappings for the phone key during registration, then drives the start and end of each
 * tick. The end-of-tick pass turns phone-key presses into opening the phone screen, lowering the
 * camera viewfinder first if it is up.
 */
package tr.com.taltaria.cubora.client;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.client.camera.CameraMode;
import tr.com.taltaria.cubora.client.phone.NotificationsView;
import tr.com.taltaria.cubora.client.phone.PhoneScreen;
import tr.com.taltaria.cubora.platform.Services;

/** Loader-agnostic client logic. Keys are registered by each loader. */
public final class CuboraClient {

    public static final Identifier KEY_CATEGORY_ID = Constants.id("main");

    /**
     * Stays null until createKeyMappings runs, and a later call replaces it; openPhoneKey returns
     * whatever is stored.
     */
    private static KeyMapping openPhone;

    private CuboraClient() {}

    public static void init() {
        Constants.LOG.info("Cubora client starting on {}", Services.PLATFORM.getPlatformName());
    }

    public static KeyMapping createKeyMappings(KeyMapping.Category category) {
        openPhone = new KeyMapping("key.cubora.open_phone", GLFW.GLFW_KEY_R, category);
        return openPhone;
    }

    public static KeyMapping openPhoneKey() {
        return openPhone;
    }

    /** Runs before Minecraft samples player input, so camera clicks cannot attack entities. */
    public static void onClientTickStart(Minecraft client) {
        CameraMode.onStartTick(client);
    }

    public static void onClientTick(Minecraft client) {
        SmokeTest.tick(client);
        NotificationsView.tick(client);
        // Ticks can arrive before key registration, and without the key there is nothing to poll.
        if (openPhone == null) return;

        // Drains every queued press. With the viewfinder up, a press lowers it and opens the
        // phone. Otherwise the phone opens only when no screen is showing and a player exists, so
        // a press made over another screen is dropped.
        while (openPhone.consumeClick()) {
            if (CameraMode.isActive()) {
                CameraMode.exit(client);
                client.gui.setScreen(new PhoneScreen());
            } else if (client.gui.screen() == null && client.player != null) {
                client.gui.setScreen(new PhoneScreen());
            }
        }
    }
}
