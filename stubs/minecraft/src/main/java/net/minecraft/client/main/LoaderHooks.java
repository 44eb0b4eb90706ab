// The seam a mod loader plugs into (the stand-in's own; real loaders patch the game instead).
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;

public interface LoaderHooks {
    default void onGameStarted(Minecraft minecraft) {}

    default void onStartTick(Minecraft minecraft) {}

    default void onEndTick(Minecraft minecraft) {}
}
