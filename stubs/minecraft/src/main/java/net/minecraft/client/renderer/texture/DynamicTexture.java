// Stand-in for Minecraft's DynamicTexture: uploads a NativeImage (copied into a Java2D image) and owns it.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.awt.image.BufferedImage;
import java.nio.ByteBuffer;
import java.util.function.Supplier;

import org.lwjgl.system.MemoryUtil;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.pixels = pixels;
        int width = pixels.getWidth();
        int height = pixels.getHeight();
        // Pixels are copied once into a Java2D image here rather than uploaded to a GPU texture as
        // in Minecraft, so later edits to the NativeImage never reach textureView.
        ByteBuffer rgba = MemoryUtil.memByteBuffer(pixels.getPointer(), width * height * 4);
        int[] argb = new int[width * height];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = (rgba.get(i * 4 + 3) & 255) << 24 | (rgba.get(i * 4) & 255) << 16
                    | (rgba.get(i * 4 + 1) & 255) << 8 | rgba.get(i * 4 + 2) & 255;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, argb, 0, width);
        textureView = new GpuTextureView(image);
    }

    @Override
    public void close() {
        pixels.close();
    }
}
