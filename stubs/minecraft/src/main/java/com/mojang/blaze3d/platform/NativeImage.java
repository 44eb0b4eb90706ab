// Stand-in for blaze3d's NativeImage: an RGBA image in native memory, row-major, 4 bytes a pixel.
package com.mojang.blaze3d.platform;

import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        long size = (long) width * height * 4;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1, size) : MemoryUtil.nmemAlloc(size);
        if (pixels == 0) throw new IllegalStateException("Unable to allocate image of size " + width + "x" + height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getPointer() {
        if (pixels == 0) throw new IllegalStateException("Image is not allocated");
        return pixels;
    }

    @Override
    public void close() {
        if (pixels != 0) MemoryUtil.nmemFree(pixels);
        pixels = 0;
    }

    public enum Format {
        RGBA
    }
}
