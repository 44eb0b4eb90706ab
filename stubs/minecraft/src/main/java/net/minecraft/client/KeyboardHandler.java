// Stand-in for Minecraft's KeyboardHandler: keys go to the open screen or else to the key mappings; the clipboard.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;

public class KeyboardHandler {
    private final Minecraft minecraft;
    private final Set<Integer> down = new HashSet<>();

    KeyboardHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void setClipboard(String text) {
        // The text goes to standard output instead of the system clipboard that the real handler
        // writes.
        System.out.println("[clipboard] " + text);
    }

    public boolean isKeyDown(int key) {
        return down.contains(key);
    }

    void keyPress(int key, boolean press) {
        if (press) down.add(key);
        else down.remove(key);
        Screen screen = minecraft.gui.screen();
        KeyEvent event = new KeyEvent(key, 0, 0);
        if (screen == null) KeyMapping.set(new InputConstants.Key(InputConstants.Type.KEYBOARD, key), press);
        else if (press) screen.keyPressed(event);
        else screen.keyReleased(event);
    }

    void charTyped(int codePoint) {
        Screen screen = minecraft.gui.screen();
        if (screen != null) screen.charTyped(codePoint);
    }
}
