package tr.com.taltaria.cubora.client.compat;

import net.minecraft.class_1011;

import tr.com.taltaria.cubora.mixin.NativeImageAccessor;

/**
 * Reaches the native pixel pointer of an image through the NativeImageAccessor mixin
 * (field_4988). If that field is renamed, the failure shows up when the mixin is applied.
 *
 * @see NativeImageAccessor
 */
public final class Pixels {
    private Pixels() {
    }

    /**
     * Native pointer to the image's pixel buffer.
     */
    public static long pointer(class_1011 image) {
        return ((NativeImageAccessor) (Object) image).cubora$getPixels();
    }
}
