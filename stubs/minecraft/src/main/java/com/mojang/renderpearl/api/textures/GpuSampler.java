// Stand-in for renderpearl's GpuSampler.
package com.mojang.renderpearl.api.textures;

public record GpuSampler(FilterMode filter) {
}
