// Stand-in for NeoForge's RegisterKeyMappingsEvent: posted on the mod bus; registered mappings join the game's options.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Options;
import net.minecraft.client.main.LoaderHooks;
import net.neoforged.bus.api.Event;

public final class RegisterKeyMappingsEvent extends Event {
    private final Options options;

    public RegisterKeyMappingsEvent(Options options) {
        this.options = options;
    }

    public void registerCategory(KeyMapping.Category category) {
        // The game keeps no list of categories.
    }

    public void register(KeyMapping mapping) {
        LoaderHooks.addKeyMapping(options, mapping);
    }
}
