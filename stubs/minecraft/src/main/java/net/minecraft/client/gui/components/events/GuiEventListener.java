// Stand-in for Minecraft's GuiEventListener: what a screen hands input to.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public interface GuiEventListener {
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        return false;
    }

    default boolean keyPressed(KeyEvent event) {
        return false;
    }

    default boolean charTyped(int codePoint) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();
}
