// Stand-in for Minecraft's AbstractTexture.
package net.minecraft.client.renderer.texture;

import com.mojang.renderpearl.api.textures.GpuTextureView;

public abstract class AbstractTexture {
    protected GpuTextureView textureView;

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public abstract void close();
}
