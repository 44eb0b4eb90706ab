// Stand-in for blaze3d's RenderSystem.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    private static final SamplerCache SAMPLERS = new SamplerCache();

    public static SamplerCache getSamplerCache() {
        return SAMPLERS;
    }
}
