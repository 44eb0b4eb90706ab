// Stand-in for Minecraft's EditBox: a one-line text field.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int cursor;
    private int maxLength = 32;
    private boolean editable = true;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height);
        this.font = font;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String value) {
        changed(value.length() > maxLength ? value.substring(0, maxLength) : value, Math.min(value.length(), maxLength));
    }

    public String getValue() {
        return value;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    private void changed(String newValue, int newCursor) {
        boolean differs = !newValue.equals(value);
        value = newValue;
        cursor = newCursor;
        if (differs && responder != null) responder.accept(value);
    }

    @Override
    public boolean charTyped(int codePoint) {
        if (!canConsumeInput() || codePoint < 32 || codePoint == 127 || codePoint == '§') return false;
        String text = Character.toString(codePoint);
        if (value.length() + text.length() <= maxLength) {
            changed(value.substring(0, cursor) + text + value.substring(cursor), cursor + text.length());
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!canConsumeInput()) return false;
        switch (event.key()) {
            case GLFW.GLFW_KEY_BACKSPACE -> {
                if (cursor > 0) changed(value.substring(0, cursor - 1) + value.substring(cursor), cursor - 1);
            }
            case GLFW.GLFW_KEY_DELETE -> {
                if (cursor < value.length()) changed(value.substring(0, cursor) + value.substring(cursor + 1), cursor);
            }
            case GLFW.GLFW_KEY_LEFT -> cursor = Math.max(0, cursor - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursor = Math.min(value.length(), cursor + 1);
            case GLFW.GLFW_KEY_HOME -> cursor = 0;
            case GLFW.GLFW_KEY_END -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0 || !isMouseOver(event.x(), event.y())) return false;
        cursor = value.length();
        return true;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(x, y, x + width, y + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF000000);
        int textX = x + 4;
        int textY = y + (height - 8) / 2;
        if (value.isEmpty() && !isFocused() && hint != null) graphics.text(font, hint, textX, textY, 0xFF808080);
        // The shown part of a long value ends at the cursor.
        int start = 0;
        while (font.width(value.substring(start, cursor)) > width - 8) start++;
        graphics.text(font, font.plainSubstrByWidth(value.substring(start), width - 8), textX, textY, editable ? 0xFFE0E0E0 : 0xFF707070);
        if (isFocused() && Util.getMillis() / 300 % 2 == 0) {
            int cursorX = textX + font.width(value.substring(start, cursor));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }
}
