// Stand-in for Minecraft's Hud: the in-game overlay (hotbar, position, chat, toasts), drawn when not hidden.
package net.minecraft.client.gui;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.ChatComponent;
import net.minecraft.client.player.LocalPlayer;

public class Hud {
    private final Minecraft minecraft;
    private final ChatComponent chat = new ChatComponent();
    private boolean hidden;

    public Hud(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void toggle() {
        hidden = !hidden;
    }

    public ChatComponent getChat() {
        return chat;
    }

    // Runs every frame, hidden or not, and returns only at its end.
    public void extractRenderState(GuiGraphicsExtractor graphics, float partialTick) {
        LocalPlayer player = minecraft.player;
        if (!hidden && player != null) {
            int x = graphics.guiWidth() / 2 - 91;
            int y = graphics.guiHeight() - 22;
            graphics.fill(x, y, x + 182, y + 22, 0x80000000);
            for (int slot = 0; slot < 9; slot++) {
                graphics.outline(x + 1 + slot * 20, y + 1, 20, 20, slot == player.selected ? 0xFFFFFFFF : 0xFF8B8B8B);
            }
            // Minecraft's HUD shows no coordinates outside the debug screen; this stub always
            // draws an X/Z line while the HUD is shown.
            graphics.text(minecraft.font, String.format(Locale.ROOT, "X: %.1f Z: %.1f", player.x, player.z), 2, 2, 0xFFFFFFFF);
            chat.extractRenderState(graphics, minecraft.font, y - 10);
            minecraft.gui.toastManager().extractRenderState(graphics, minecraft.font);
        }
    }
}
