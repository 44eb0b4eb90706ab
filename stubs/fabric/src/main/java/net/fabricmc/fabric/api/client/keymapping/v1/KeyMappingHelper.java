// Stand-in for Fabric API's KeyMappingHelper: keeps the mod's mappings until the loader adds them to the options.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> REGISTERED = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        REGISTERED.add(mapping);
        return mapping;
    }

    /** The given mappings followed by the registered ones. */
    public static KeyMapping[] addTo(KeyMapping[] mappings) {
        List<KeyMapping> all = new ArrayList<>(List.of(mappings));
        all.addAll(REGISTERED);
        return all.toArray(KeyMapping[]::new);
    }
}
