package tr.com.taltaria.cubora.client.compat;

import com.mojang.blaze3d.platform.NativeImage;

import tr.com.taltaria.cubora.mixin.NativeImageAccessor;

/**
 * Reaches the native pixel pointer of an image through the NativeImageAccessor mixin
 * (pixels). If that field is renamed, the failure shows up when the mixin is applied.
 *
 * @see NativeImageAccessor
 */
public final class Pixels {
    private Pixels() {
    }

    /**
     * Native pointer to the image's pixel buffer.
     */
    public static long pointer(NativeImage image) {
        // The cast goes through Object because the accessor interface is only added to NativeImage
        // when the mixin applies.
        return ((NativeImageAccessor) (Object) image).cubora$getPixels();
    }
}
