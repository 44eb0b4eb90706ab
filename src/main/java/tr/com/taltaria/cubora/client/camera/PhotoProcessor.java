package tr.com.taltaria.cubora.client.camera;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Util;

import org.lwjgl.stb.STBIWriteCallback;
import org.lwjgl.stb.STBImageResize;
import org.lwjgl.stb.STBImageWrite;
import org.lwjgl.system.MemoryUtil;

/**
 * Turns a fresh {@link NativeImage} screenshot into the two uploadable files.
 *
 * Both versions are downscales (never upscales) via
 * {@code stbir_resize_uint8_srgb}:
 * <ul>
 *   <li>{@code l.jpg} — longest edge {@value #LARGE_EDGE} (preview + upload),
 *   <li>{@code s.jpg} — longest edge {@value #SMALL_EDGE} (thumbnails).
 * </ul>
 * Scaling is aspect-preserving.
 */
public final class PhotoProcessor {
    public static final int LARGE_EDGE = 1000;
    public static final int SMALL_EDGE = 480;

    private static final int JPEG_QUALITY = 80;
    private static final int CHANNELS = 4; // NativeImage is RGBA

    private PhotoProcessor() {
    }

    /** The files and in-memory preview returned to the UI thread. */
    public record Photo(
        Path dir, Path largeFile, Path smallFile,
        int width, int height,
        NativeImage preview, NativeImage original
    ) {
    }

    /**
     * Downscales {@code source}, encodes {@code l.jpg}/{@code s.jpg} into a
     * fresh timestamped directory below {@code photosRoot}.
     *
     * Consumes {@code source} — on every path, success or failure. On
     * success two copies of the result come home: {@link Photo#preview()}
     * for the UI, and {@link Photo#original()} — the full-size downscale
     * from which filtered versions are cropped later.
     */
    public static CompletableFuture<Photo> processAsync(NativeImage source, Path photosRoot) {
        // try-with-resources closes source on both success and failure, so callers must not use it
        // after this call.
        return CompletableFuture.supplyAsync(() -> {
            // frees `source` whether or not process() succeeds
            try (source) {
                return process(source, photosRoot);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, Util.ioPool());
    }

    private static Photo process(NativeImage source, Path photosRoot) throws IOException {
        int sw = source.getWidth();
        int sh = source.getHeight();
        // This wraps the native pixels without copying and assumes tightly packed RGBA rows of sw
        // * 4 bytes.
        ByteBuffer srcBuf = MemoryUtil.memByteBuffer(source.getPointer(), sw * sh * CHANNELS);

        // Example: 1920x1080 gives large 1000x563 (1080 * 0.5208 = 562.5, rounded) and small
        // 480x270.
        int[] large = fit(sw, sh, LARGE_EDGE);
        int[] small = fit(sw, sh, SMALL_EDGE);

        Path dir = uniqueDir(photosRoot);
        Files.createDirectories(dir);

        NativeImage preview = new NativeImage(large[0], large[1], false);
        NativeImage original = new NativeImage(large[0], large[1], false);
        // The large resize writes straight into the preview image's native memory.
        ByteBuffer largeBuf = MemoryUtil.memByteBuffer(preview.getPointer(), large[0] * large[1] * CHANNELS);
        // off-heap scratch for the small resize; freed in finally
        ByteBuffer smallBuf = MemoryUtil.memAlloc(small[0] * small[1] * CHANNELS);
        try {
            resize(srcBuf, sw, sh, largeBuf, large[0], large[1]);
            // the full-size downscale is kept as a straight copy for the
            // filter pipeline
            MemoryUtil.memCopy(largeBuf, MemoryUtil.memByteBuffer(original.getPointer(), large[0] * large[1] * CHANNELS));
            // The small file is resized from the source rather than from the large image, so it is
            // a single downscale.
            resize(srcBuf, sw, sh, smallBuf, small[0], small[1]);
            Path largeFile = dir.resolve("l.jpg");
            Path smallFile = dir.resolve("s.jpg");
            Files.write(largeFile, encodeJpeg(largeBuf, large[0], large[1]));
            Files.write(smallFile, encodeJpeg(smallBuf, small[0], small[1]));
            return new Photo(dir, largeFile, smallFile, large[0], large[1], preview, original);
        } catch (IOException | RuntimeException e) {
            preview.close();
            original.close();
            throw e;
        } finally {
            MemoryUtil.memFree(smallBuf);
        }
    }

    /**
     * Crops the shot's full-size downscale to {@code filter}'s height,
     * runs the filter op over it, and overwrites {@code l.jpg} and
     * {@code s.jpg} in the photo's directory. Off the client thread;
     * the {@link Photo#original() original} is reused, so repeated calls
     * cost a crop + filter + re-encode.
     */
    public static CompletableFuture<Photo> applyFilterAsync(Photo photo, PhotoFilter filter) {
        // Unlike processAsync this consumes nothing, so the caller still owns photo.original()
        // afterwards.
        return CompletableFuture.supplyAsync(() -> {
            try {
                return applyFilter(photo, filter);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, Util.ioPool());
    }

    private static Photo applyFilter(Photo photo, PhotoFilter filter) throws IOException {
        NativeImage original = photo.original();
        int w = original.getWidth();
        int h = original.getHeight();
        // the crop is vertically centred in the original
        int croppedH = filter.croppedHeight(w, h);
        // Example: h = 563 and croppedH = 500 give top = 31, which leaves an equal band above and
        // below.
        int top = (h - croppedH) / 2;
        int[] small = fit(w, croppedH, SMALL_EDGE);

        NativeImage preview = new NativeImage(w, croppedH, false);
        ByteBuffer largeBuf = MemoryUtil.memByteBuffer(preview.getPointer(), w * croppedH * CHANNELS);
        ByteBuffer smallBuf = MemoryUtil.memAlloc(small[0] * small[1] * CHANNELS);
        try {
            // straight copy crop from the full-size shot
            MemoryUtil.memCopy(
                MemoryUtil.memByteBuffer(original.getPointer() + (long) top * w * CHANNELS, w * croppedH * CHANNELS),
                largeBuf);
            // The filter works in place on the preview's pixels, so the texture shows exactly what
            // is encoded, while the original stays untouched.
            filter.apply(largeBuf, w, croppedH);
            // Here the small file comes from the filtered, cropped large image.
            resize(largeBuf, w, croppedH, smallBuf, small[0], small[1]);
            Files.write(photo.largeFile(), encodeJpeg(largeBuf, w, croppedH));
            Files.write(photo.smallFile(), encodeJpeg(smallBuf, small[0], small[1]));
            // The new Photo shares the same original; the previous Photo's preview is left for the
            // caller to release.
            return new Photo(photo.dir(), photo.largeFile(), photo.smallFile(),
                w, croppedH, preview, original);
        } catch (IOException | RuntimeException e) {
            // Only the new preview is closed on failure, because the original still belongs to the
            // caller.
            preview.close();
            throw e;
        } finally {
            MemoryUtil.memFree(smallBuf);
        }
    }

    /** Aspect-preserving size with the longest edge clamped to {@code maxEdge}. */
    static int[] fit(int width, int height, int maxEdge) {
        int longest = Math.max(width, height);
        // Images that already fit are never upscaled, and equal sizes make resize() a plain copy.
        if (longest <= maxEdge) {
            return new int[] {width, height};
        }
        double scale = maxEdge / (double) longest;
        return new int[] {
            Math.max(1, (int) Math.round(width * scale)),
            Math.max(1, (int) Math.round(height * scale)),
        };
    }

    /** Same dimensions → straight byte copy; otherwise a gamma-aware resize. */
    private static void resize(ByteBuffer src, int sw, int sh, ByteBuffer dst, int dw, int dh) {
        if (sw == dw && sh == dh) {
            MemoryUtil.memCopy(src, dst);
            return;
        }
        ByteBuffer result = STBImageResize.stbir_resize_uint8_srgb(
            src, sw, sh, sw * CHANNELS,
            dst, dw, dh, dw * CHANNELS,
            CHANNELS);
        // A null return is how the resize reports failure.
        if (result == null) {
            throw new IllegalStateException("stb resize failed");
        }
    }

    private static byte[] encodeJpeg(ByteBuffer rgba, int width, int height) throws IOException {
        // The starting capacity is a guess that grows as needed; 1000x563 starts at 140750 bytes.
        ByteArrayOutputStream out = new ByteArrayOutputStream(width * height / 4);
        STBIWriteCallback callback = STBIWriteCallback.create((context, data, size) -> {
            // data is only valid during the callback, so each chunk is copied out right away.
            ByteBuffer chunk = STBIWriteCallback.getData(data, size);
            byte[] bytes = new byte[size];
            chunk.get(bytes);
            out.write(bytes, 0, size);
        });
        try {
            // The context argument is unused because the lambda captures out; a return value of 0
            // means failure.
            if (STBImageWrite.stbi_write_jpg_to_func(callback, 0L, width, height, CHANNELS, rgba, JPEG_QUALITY) == 0) {
                throw new IOException("JPEG encoding failed");
            }
        } finally {
            // The callback is a native upcall stub and must be freed explicitly.
            callback.free();
        }
        return out.toByteArray();
    }

    private static Path uniqueDir(Path root) {
        String stamp = Util.getFilenameFormattedDateTime();
        Path dir = root.resolve(stamp);
        int suffix = 2;
        // Collisions within the same timestamp get _2, _3 and so on.
        while (Files.exists(dir)) {
            dir = root.resolve(stamp + "_" + suffix++);
        }
        return dir;
    }
}
