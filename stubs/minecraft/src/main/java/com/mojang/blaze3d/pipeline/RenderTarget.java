// Stand-in for blaze3d's RenderTarget: holds the last completed frame.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    public BufferedImage frame = new BufferedImage(854, 480, BufferedImage.TYPE_INT_RGB);
}
