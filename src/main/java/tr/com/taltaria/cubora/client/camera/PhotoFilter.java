/*
 * Lists colour grades for saved photos and applies them to an RGBA buffer. displayName maps each
 * constant to a translation key, next cycles through the constants with wrap-around, and
 * croppedHeight gives the height the CINEMA crop keeps. apply rewrites red, green and blue of
 * every pixel in place and leaves alpha untouched. Each grade computes new channels from the
 * original values and their luma, optionally darkens towards the corners, then rounds and clamps
 * to 0–255.
 */
package tr.com.taltaria.cubora.client.camera;

import java.nio.ByteBuffer;
import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Colour grades baked into the saved photo.
 *
 * <ul>
 *   <li>{@link #NONE} — the raw shot.</li>
 *   <li>{@link #VIVID} — lifted saturation and contrast.</li>
 *   <li>{@link #WARM} / {@link #COOL} — golden and icy temperature grades.</li>
 *   <li>{@link #MONO} — straight desaturation.</li>
 *   <li>{@link #SEPIA} — the classic brown wash.</li>
 *   <li>{@link #VINTAGE} — half-sepia with faded blacks and a vignette.</li>
 *   <li>{@link #NOIR} — hard-contrast monochrome with a vignette.</li>
 *   <li>{@link #CINEMA} — crops to 2.35:1 with a teal/orange grade.</li>
 * </ul>
 */
public enum PhotoFilter {
    NONE,
    VIVID,
    WARM,
    COOL,
    MONO,
    SEPIA,
    VINTAGE,
    NOIR,
    CINEMA;

    /** Cinemascope frame the {@link #CINEMA} filter crops to. */
    static final float CINEMA_RATIO = 2.35F;

    public Component displayName() {
        // VINTAGE maps to "filter.cubora.vintage".
        return Component.translatable("filter.cubora." + name().toLowerCase(Locale.ROOT));
    }

    public PhotoFilter next(int direction) {
        PhotoFilter[] all = values();
        // floorMod wraps in both directions: NONE.next(-1) gives CINEMA, and CINEMA.next(1) gives
        // NONE.
        return all[Math.floorMod(ordinal() + direction, all.length)];
    }

    /** The saved frame's height for a {@code width}-wide capture. */
    int croppedHeight(int width, int height) {
        if (this != CINEMA) return height;
        // A 1920×1080 capture keeps round(1920 / 2.35) = 817 rows. The result never exceeds the
        // real height and is at least 1 even for very narrow widths.
        return Math.min(height, Math.max(1, Math.round(width / CINEMA_RATIO)));
    }

    /** Grades {@code pixels} (RGBA, width×height) in place. */
    void apply(ByteBuffer pixels, int width, int height) {
        if (this == NONE) return;
        float cx = (width - 1) / 2.0F;
        float cy = (height - 1) / 2.0F;
        // Squared distance from the centre to a corner, so the vignette reaches full strength
        // exactly at the corners.
        float maxDist2 = cx * cx + cy * cy;
        float vignette = switch (this) {
            case VINTAGE, NOIR -> 0.55F;
            case CINEMA -> 0.35F;
            default -> 0.0F;
        };

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Four bytes per pixel, rows in order. Absolute get and put leave the buffer's
                // position alone, and the buffer must hold width × height × 4 bytes.
                int i = (y * width + x) * 4;
                float r = pixels.get(i) & 0xFF;
                float g = pixels.get(i + 1) & 0xFF;
                float b = pixels.get(i + 2) & 0xFF;
                // Standard Rec. 601 luma weights.
                float luma = 0.299F * r + 0.587F * g + 0.114F * b;

                float nr = r, ng = g, nb = b;
                switch (this) {
                    case VIVID -> {
                        float sat = 1.35F;
                        nr = contrast(luma + (r - luma) * sat, 1.08F);
                        ng = contrast(luma + (g - luma) * sat, 1.08F);
                        nb = contrast(luma + (b - luma) * sat, 1.08F);
                    }
                    case WARM -> {
                        // Bright channels overflow and are clamped later: red 250 becomes 278,
                        // then 255.
                        nr = r * 1.08F + 8;
                        ng = g * 1.02F;
                        nb = b * 0.88F;
                    }
                    case COOL -> {
                        nr = r * 0.9F;
                        ng = g;
                        nb = b * 1.08F + 8;
                    }
                    case MONO -> {
                        nr = ng = nb = luma;
                    }
                    case SEPIA -> {
                        // The red and green coefficients sum to more than 1, so light pixels
                        // saturate: white gives red 344, which is clamped to 255.
                        nr = 0.393F * r + 0.769F * g + 0.189F * b;
                        ng = 0.349F * r + 0.686F * g + 0.168F * b;
                        nb = 0.272F * r + 0.534F * g + 0.131F * b;
                    }
                    case VINTAGE -> {
                        float sr = 0.393F * r + 0.769F * g + 0.189F * b;
                        float sg = 0.349F * r + 0.686F * g + 0.168F * b;
                        float sb = 0.272F * r + 0.534F * g + 0.131F * b;
                        // Half original, half sepia, scaled down and lifted, so pure black becomes
                        // (24, 20, 16).
                        nr = 24 + 0.85F * (0.5F * r + 0.5F * sr);
                        ng = 20 + 0.85F * (0.5F * g + 0.5F * sg);
                        nb = 16 + 0.80F * (0.5F * b + 0.5F * sb);
                    }
                    case NOIR -> {
                        // Contrast around mid-grey: luma 200 becomes 72 × 1.45 + 128 = 232.4.
                        nr = ng = nb = contrast(luma, 1.45F);
                    }
                    case CINEMA -> {
                        float t = luma / 255.0F;
                        // Luma above mid-grey pushes red up and blue down, and shadows do the
                        // reverse: at luma 255, red gains 15 and blue loses 15 before contrast.
                        nr = contrast(r + (t - 0.5F) * 30.0F, 1.1F);
                        ng = contrast(g + (t - 0.5F) * 8.0F, 1.1F);
                        nb = contrast(b - (t - 0.5F) * 30.0F, 1.1F);
                    }
                    default -> {
                    }
                }

                if (vignette > 0) {
                    float dx = x - cx;
                    float dy = y - cy;
                    // Falls from 1 at the centre to 1 − vignette at the corners, e.g. 0.45 for
                    // VINTAGE and NOIR.
                    float factor = 1.0F - vignette * ((dx * dx + dy * dy) / maxDist2);
                    nr *= factor;
                    ng *= factor;
                    nb *= factor;
                }

                pixels.put(i, clamp(nr));
                pixels.put(i + 1, clamp(ng));
                pixels.put(i + 2, clamp(nb));
            }
        }
    }

    private static float contrast(float value, float amount) {
        // Scales the distance from 128, so mid-grey is unchanged and values spread away from it.
        return (value - 128.0F) * amount + 128.0F;
    }

    private static byte clamp(float value) {
        // Rounds, then clamps to 0–255; the byte cast stores 128–255 as negative bytes with the
        // same bit pattern.
        return (byte) Math.clamp(Math.round(value), 0, 255);
    }
}
