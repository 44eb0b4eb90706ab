// Stand-in for blaze3d's InputConstants: keys and the keyboard's held state.
package com.mojang.blaze3d.platform;

import net.minecraft.client.Minecraft;

public class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);

    public static boolean isKeyDown(int keyCode) {
        return Minecraft.getInstance().keyboardHandler.isKeyDown(keyCode);
    }

    public record Key(Type type, int value) {
        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }
    }

    public enum Type {
        KEYBOARD, MOUSE
    }
}
