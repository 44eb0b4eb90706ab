package tr.com.taltaria.cubora.client.compat;

import org.lwjgl.glfw.GLFW;

/**
 * Key-press payload: GLFW key code, scancode and modifier bits.
 */
public record KeyEvent(int key, int scancode, int modifiers) {
    public boolean isEscape() {
        return key == GLFW.GLFW_KEY_ESCAPE;
    }

    public boolean isConfirmation() {
        // Both the main Enter key and the keypad Enter count as confirmation.
        return key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER;
    }
}
