// Stand-in for Minecraft's Screenshot: hands over a copy of the last frame.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.function.Consumer;

import org.lwjgl.system.MemoryUtil;

public class Screenshot {
    public static void takeScreenshot(RenderTarget target, Consumer<NativeImage> consumer) {
        BufferedImage frame = target.frame;
        int width = frame.getWidth();
        int height = frame.getHeight();
        NativeImage image = new NativeImage(width, height, false);
        ByteBuffer rgba = MemoryUtil.memByteBuffer(image.getPointer(), width * height * 4);
        for (int argb : frame.getRGB(0, 0, width, height, null, 0, width)) {
            rgba.put((byte) (argb >> 16)).put((byte) (argb >> 8)).put((byte) argb).put((byte) 255);
        }
        consumer.accept(image);
    }
}
