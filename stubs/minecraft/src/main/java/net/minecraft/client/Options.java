// Stand-in for Minecraft's Options: the key mappings and the camera type.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.resources.Identifier;

import org.lwjgl.glfw.GLFW;

/**
 * Only these ten mappings exist here and none is read from a settings file, unlike Minecraft's
 * Options, whose keyMappings also holds inventory, chat, hotbar and other keys loaded from
 * options.txt.
 */
public class Options {
    private static final KeyMapping.Category MOVEMENT = new KeyMapping.Category(Identifier.fromNamespaceAndPath("minecraft", "movement"));
    private static final KeyMapping.Category GAMEPLAY = new KeyMapping.Category(Identifier.fromNamespaceAndPath("minecraft", "gameplay"));

    public final KeyMapping keyUp = new KeyMapping("key.forward", GLFW.GLFW_KEY_W, MOVEMENT);
    public final KeyMapping keyDown = new KeyMapping("key.back", GLFW.GLFW_KEY_S, MOVEMENT);
    public final KeyMapping keyLeft = new KeyMapping("key.left", GLFW.GLFW_KEY_A, MOVEMENT);
    public final KeyMapping keyRight = new KeyMapping("key.right", GLFW.GLFW_KEY_D, MOVEMENT);
    public final KeyMapping keyJump = new KeyMapping("key.jump", GLFW.GLFW_KEY_SPACE, MOVEMENT);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", GLFW.GLFW_KEY_LEFT_SHIFT, MOVEMENT);
    public final KeyMapping keySprint = new KeyMapping("key.sprint", GLFW.GLFW_KEY_LEFT_CONTROL, MOVEMENT);
    public final KeyMapping keyAttack = new KeyMapping("key.attack", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_LEFT, GAMEPLAY);
    public final KeyMapping keyUse = new KeyMapping("key.use", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_RIGHT, GAMEPLAY);
    public final KeyMapping keyPickItem = new KeyMapping("key.pickItem", InputConstants.Type.MOUSE, GLFW.GLFW_MOUSE_BUTTON_MIDDLE, GAMEPLAY);
    public KeyMapping[] keyMappings = {keyUp, keyDown, keyLeft, keyRight, keyJump, keyShift, keySprint, keyAttack, keyUse, keyPickItem};
    private CameraType cameraType = CameraType.FIRST_PERSON;

    public CameraType getCameraType() {
        return cameraType;
    }

    public void setCameraType(CameraType cameraType) {
        this.cameraType = cameraType;
    }
}
