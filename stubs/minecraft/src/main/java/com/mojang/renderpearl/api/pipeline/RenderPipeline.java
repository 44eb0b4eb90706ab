// Stand-in for renderpearl's RenderPipeline.
package com.mojang.renderpearl.api.pipeline;

public final class RenderPipeline {
}
