// Stand-in for Minecraft's PlayerFaceExtractor: a blank placeholder square instead of the skin's face.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.component.ResolvableProfile;

public class PlayerFaceExtractor {
    public static void extractRenderState(GuiGraphicsExtractor graphics, ResolvableProfile profile, int x, int y, int size) {
        graphics.fill(x, y, x + size, y + size, 0xFFB98A64);
    }
}
