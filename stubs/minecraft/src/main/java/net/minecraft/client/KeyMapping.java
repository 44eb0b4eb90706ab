// Stand-in for Minecraft's KeyMapping: a binding whose down state and clicks the game's input drives.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.resources.Identifier;

public class KeyMapping {
    private InputConstants.Key key;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.key = new InputConstants.Key(type, keyCode);
    }

    // A screen takes the keyboard: while one is open no mapping reports itself down.
    public boolean isDown() {
        return isDown && Minecraft.getInstance().gui.screen() == null;
    }

    public void setDown(boolean down) {
        isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean matches(KeyEvent event) {
        return key.type() == InputConstants.Type.KEYBOARD && key.value() == event.key();
    }

    static void set(InputConstants.Key key, boolean down) {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.key.equals(key)) {
                mapping.setDown(down);
                if (down) mapping.clickCount++;
            }
        }
    }

    public static void releaseAll() {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            mapping.clickCount = 0;
            mapping.setDown(false);
        }
    }

    // Back in the world, keyboard mappings take the keys' physical state again.
    public static void setAll() {
        for (KeyMapping mapping : Minecraft.getInstance().options.keyMappings) {
            if (mapping.key.type() == InputConstants.Type.KEYBOARD) mapping.setDown(InputConstants.isKeyDown(mapping.key.value()));
        }
    }

    public record Category(Identifier id) {
        public static Category register(Identifier id) {
            return new Category(id);
        }
    }
}
