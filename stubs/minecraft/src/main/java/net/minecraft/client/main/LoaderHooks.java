// The seam a mod loader plugs into (the stand-in's own; real loaders patch the game instead).
package net.minecraft.client.main;

import java.util.Arrays;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;

public interface LoaderHooks {
    /** Adds a mapping the mod registered to the game's key mappings. */
    static void addKeyMapping(Options options, KeyMapping mapping) {
        KeyMapping[] mappings = Arrays.copyOf(options.keyMappings, options.keyMappings.length + 1);
        mappings[mappings.length - 1] = mapping;
        options.keyMappings = mappings;
    }

    default void onGameStarted(Minecraft minecraft) {}

    default void onStartTick(Minecraft minecraft) {}

    default void onEndTick(Minecraft minecraft) {}
}
