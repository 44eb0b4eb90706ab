// Stand-in for renderpearl's GpuTextureView: the uploaded texture, as a Java2D image.
package com.mojang.renderpearl.api.textures;

import java.awt.image.BufferedImage;

public record GpuTextureView(BufferedImage image) {
}
