// Stand-in for Minecraft's ToastManager: the toasts stacked at the top right.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Util;

public class ToastManager {
    final List<SystemToast> toasts = new ArrayList<>();

    /**
     * Every toast shows at once with no slide animation, unlike Minecraft, which queues toasts
     * into a few visible slots.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, Font font) {
        long now = Util.getMillis();
        toasts.removeIf(toast -> now >= toast.until);
        int x = graphics.guiWidth() - 160;
        for (int i = 0; i < toasts.size(); i++) {
            SystemToast toast = toasts.get(i);
            int y = i * 32;
            graphics.fill(x, y, x + 160, y + 32, 0xE0202020);
            graphics.text(font, toast.title, x + 8, y + 7, 0xFFFFFF00, false);
            graphics.text(font, toast.message, x + 8, y + 18, 0xFFFFFFFF, false);
        }
    }
}
