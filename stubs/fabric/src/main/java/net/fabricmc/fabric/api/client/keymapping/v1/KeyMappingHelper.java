// Stand-in for Fabric API's KeyMappingHelper: keeps the mod's mappings until the loader adds them to the options.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.main.LoaderHooks;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        REGISTERED.add(mapping);
        return mapping;
    }

    /** Adds the registered mappings to the game's key mappings. */
    public static void addTo(Options options) {
        REGISTERED.forEach(mapping -> LoaderHooks.addKeyMapping(options, mapping));
    }
}
