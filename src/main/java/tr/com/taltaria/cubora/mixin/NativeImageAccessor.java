/*
 * Exposes a NativeImage's native pixel pointer field through a generated getter, so callers can
 * read it.
 */
package tr.com.taltaria.cubora.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Mixin makes NativeImage implement this interface, which allows the cast to it.
 */
@Mixin(NativeImage.class)
public interface NativeImageAccessor {
    @Accessor("pixels")
    long cubora$getPixels();
}
