// Stand-in for Minecraft's MouseHandler: clicks and the wheel, in GUI coordinates.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.util.Util;

public class MouseHandler {
    private static final long DOUBLE_CLICK_MS = 250;

    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private long lastClick;
    private int lastButton = -1;

    MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    void click(double x, double y, int button) {
        xpos = x;
        ypos = y;
        long now = Util.getMillis();
        boolean doubleClick = button == lastButton && now - lastClick < DOUBLE_CLICK_MS;
        lastClick = now;
        lastButton = button;
        if (minecraft.gui.screen() == null) {
            InputConstants.Key key = new InputConstants.Key(InputConstants.Type.MOUSE, button);
            KeyMapping.set(key, true);
            // Press and release are sent at once, so a mouse mapping gains a click but never stays
            // down, unlike the real handler, which sends them as separate events.
            KeyMapping.set(key, false);
        } else {
            MouseButtonEvent event = new MouseButtonEvent(x, y, button);
            minecraft.gui.screen().mouseClicked(event, doubleClick);
            if (minecraft.gui.screen() != null) minecraft.gui.screen().mouseReleased(event);
        }
    }

    void scroll(double x, double y, double amount) {
        xpos = x;
        ypos = y;
        onScroll(0L, 0, amount);
    }

    private void onScroll(long window, double xOffset, double yOffset) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            screen.mouseScrolled(xpos, ypos, xOffset, yOffset);
        } else if (minecraft.player != null) {
            minecraft.player.selected = Math.floorMod(minecraft.player.selected - (int) Math.signum(yOffset), 9);
        }
    }
}
