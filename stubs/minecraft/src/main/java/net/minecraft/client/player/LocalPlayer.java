// Stand-in for Minecraft's LocalPlayer: a position and a hotbar slot, moved by the movement keys.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class LocalPlayer {
    public double x;
    public double z;
    public int selected;

    public void tick(Options options) {
        double speed = options.keySprint.isDown() ? 0.28 : options.keyShift.isDown() ? 0.065 : 0.215;
        if (options.keyUp.isDown()) z -= speed;
        if (options.keyDown.isDown()) z += speed;
        if (options.keyLeft.isDown()) x -= speed;
        if (options.keyRight.isDown()) x += speed;
    }
}
