/*
 * Fetches encoded image bytes in the background, either from CuboraApi by post and variant or from
 * a local file, decodes them to RGBA with STB and registers them as dynamic textures on the
 * Minecraft client executor. Every draw goes through request, which returns the cached Entry or
 * starts a load, and then through blit, which draws only a READY entry and otherwise hands its
 * state back for a placeholder. CACHE is shared by all paths and capped at MAX_TEXTURES. Evicting
 * or forgetting a READY entry releases its texture, and a load that finishes for an entry no
 * longer cached is thrown away.
 */
package tr.com.taltaria.cubora.client.net;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import org.lwjgl.stb.STBImage;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

import tr.com.taltaria.cubora.Constants;

/**
 * Loads images on a background thread and registers them as dynamic textures, kept in a
 * small least-recently-used cache.
 */
public final class RemoteImages {

	private static final int MAX_TEXTURES = 64;

	/**
	 * A FAILED entry older than this is replaced by a new load on its next request.
	 */
	private static final long RETRY_AFTER_MS = 15_000;
	/**
	 * Access order makes each get move its key to the end, so iteration in evictOverflow starts at
	 * the least recently requested image.
	 */
	private static final Map<String, Entry> CACHE = new LinkedHashMap<>(16, 0.75f, true);

	private RemoteImages() {}

	public enum State {LOADING, READY, FAILED}

	/**
	 * Draws an image stretched over the given region.
	 *
	 * @return the state of the image; the caller may draw a placeholder unless READY
	 */
	public static State draw(GuiGraphicsExtractor graphics, String postId, String variant,
							 int x, int y, int w, int h) {
		return draw(graphics, postId, variant, x, y, w, h, 0f, 1f, 0f, 1f);
	}

	/** Draws an image into the given region at its natural aspect, cropped instead of stretched. */
	public static State drawCropped(GuiGraphicsExtractor graphics, String postId, String variant,
									int x, int y, int w, int h, int imageW, int imageH) {
		// Example: a 200x100 region (target 2) with a 400x100 image (source 4) gives crop 0.25, so
		// u spans 0.25 to 0.75 and only the middle half of the width is shown.
		float target = (float) w / h;
		float source = (float) imageW / imageH;
		if (source > target) {
			float crop = (1f - target / source) / 2;
			return draw(graphics, postId, variant, x, y, w, h, crop, 1f - crop, 0f, 1f);
		} else {
			float crop = (1f - source / target) / 2;
			return draw(graphics, postId, variant, x, y, w, h, 0f, 1f, crop, 1f - crop);
		}
	}

	private static State draw(GuiGraphicsExtractor graphics, String postId, String variant,
							  int x, int y, int w, int h, float u0, float u1, float v0, float v1) {
		// The texture path supplier is only called when a new entry is created.
		Entry entry = request(postId + "/" + variant, () ->
				"remote/" + postId.toLowerCase(Locale.ROOT) + "_" + variant,
				() -> CuboraApi.fetchImage(postId, variant));
		return blit(graphics, entry, x, y, w, h, u0, u1, v0, v1);
	}

	/**
	 * Gives each local load its own texture path; it only advances when request creates an entry.
	 */
	private static int localTextures;

	/** Draws an image from a local file, cropped instead of stretched. */
	public static State drawLocalCropped(GuiGraphicsExtractor graphics, Path file, int x, int y, int w, int h) {
		// The IOException is wrapped so the future completes exceptionally and the entry becomes
		// FAILED.
		Entry entry = request("file:" + file, () -> "local/" + localTextures++, () -> CompletableFuture.supplyAsync(() -> {
			try {
				return Files.readAllBytes(file);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}, Util.ioPool()));

		// width and height stay 1 until the image is decoded, so the aspect math has to wait for
		// READY.
		if (entry.state != State.READY) return entry.state;

		float target = (float) w / h;
		float source = (float) entry.width / entry.height;
		if (source > target) {
			float crop = (1f - target / source) / 2;
			return blit(graphics, entry, x, y, w, h, crop, 1f - crop, 0f, 1f);
		}
		float crop = (1f - source / target) / 2;
		return blit(graphics, entry, x, y, w, h, 0f, 1f, crop, 1f - crop);
	}

	/** Drops a cached local image so it reloads. */
	public static void forgetLocal(Path file) {
		// Once removed, a load still in flight sees a different cache entry and closes its image
		// instead of registering it.
		Entry entry = CACHE.remove("file:" + file);
		if (entry != null && entry.state == State.READY) {
			Minecraft.getInstance().getTextureManager().release(entry.textureId);
		}
	}

	private static State blit(GuiGraphicsExtractor graphics, Entry entry, int x, int y, int w, int h,
							  float u0, float u1, float v0, float v1) {
		if (entry.state != State.READY) return entry.state;
		var texture = Minecraft.getInstance().getTextureManager().getTexture(entry.textureId);
		graphics.blit(texture.getTextureView(), RenderSystem.getSamplerCache().getClampToEdge(FilterMode.LINEAR),
				x, y, x + w, y + h, u0, u1, v0, v1);
		return State.READY;
	}

	/** Forgets failed entries so they are retried. */
	public static void clearFailures() {
		// The next request for these keys starts a load at once instead of waiting out
		// RETRY_AFTER_MS.
		CACHE.values().removeIf(entry -> entry.state == State.FAILED);
	}

	private static Entry request(String key, Supplier<String> texturePath, Supplier<CompletableFuture<byte[]>> loader) {
		Entry entry = CACHE.get(key);
		// Example: failed at 10000 ms, a request at 20000 ms reuses the entry (10000 <= 15000),
		// while one at 26000 ms starts a new load.
		if (entry != null && (entry.state != State.FAILED || Util.getMillis() - entry.failedAt <= RETRY_AFTER_MS)) {
			return entry;
		}
		entry = new Entry(Constants.id(texturePath.get()));
		CACHE.put(key, entry);
		// The new entry is last in access order, so eviction stops before reaching it.
		evictOverflow();

		Minecraft minecraft = Minecraft.getInstance();
		Entry fresh = entry;

		// decode runs on whichever thread completes the loader, and a decode exception arrives as
		// error. The handler runs on the Minecraft executor, so texture registration and state
		// changes happen there.
		loader.get()
				.thenApply(RemoteImages::decode)
				.whenCompleteAsync((image, error) -> {
					// Ignore stale results for entries evicted while loading.
					if (CACHE.get(key) != fresh) {
						// No texture takes ownership of this image, so its native memory is freed
						// here.
						if (image != null) image.close();
						return;
					}
					if (error != null) {
						// Failed entries are retried once RETRY_AFTER_MS has passed.
						Constants.LOG.debug("Could not load image {}", key, error);
						fresh.state = State.FAILED;
						fresh.failedAt = Util.getMillis();
						return;
					}
					// Stored for drawLocalCropped's aspect calculation.
					fresh.width = image.getWidth();
					fresh.height = image.getHeight();
					minecraft.getTextureManager().register(fresh.textureId,
							new DynamicTexture(() -> "Cubora " + key, image));
					fresh.state = State.READY;
				}, minecraft);

		return fresh;
	}

	private static void evictOverflow() {
		Iterator<Entry> it = CACHE.values().iterator();
		while (CACHE.size() > MAX_TEXTURES && it.hasNext()) {
			Entry oldest = it.next();
			it.remove();
			if (oldest.state == State.READY) {
				// Released because eviction drops the only reference to this texture id.
				Minecraft.getInstance().getTextureManager().release(oldest.textureId);
			}
		}
	}

	/** Decodes encoded image bytes into an RGBA NativeImage. */
	private static NativeImage decode(byte[] bytes) {
		// stbi_load_from_memory reads a native buffer. The outer finally frees it even when
		// decoding throws.
		ByteBuffer buffer = MemoryUtil.memAlloc(bytes.length);
		try (MemoryStack stack = MemoryStack.stackPush()) {
			buffer.put(bytes).flip();
			IntBuffer width = stack.mallocInt(1);
			IntBuffer height = stack.mallocInt(1);
			IntBuffer channels = stack.mallocInt(1);
			// Requesting 4 channels makes STB output RGBA whatever the source format. channels
			// gets the original count, which is not used.
			ByteBuffer pixels = STBImage.stbi_load_from_memory(buffer, width, height, channels, 4);
			if (pixels == null) {
				// Unchecked, because a function passed to thenApply cannot throw IOException.
				throw new IllegalStateException(new IOException("Could not decode image: " + STBImage.stbi_failure_reason()));
			}
			try {
				NativeImage image = new NativeImage(NativeImage.Format.RGBA, width.get(0), height.get(0), false);
				// The size is computed in long, so large images cannot overflow int. For example,
				// 4096x4096 needs 67,108,864 bytes.
				MemoryUtil.memCopy(MemoryUtil.memAddress(pixels), image.getPointer(), (long) width.get(0) * height.get(0) * 4);
				return image;
			} finally {
				// After the copy, the NativeImage holds its own pixels, so STB's buffer is freed.
				STBImage.stbi_image_free(pixels);
			}
		} finally {
			MemoryUtil.memFree(buffer);
		}
	}

	/**
	 * Mutable state written by the completion handler and read by each draw.
	 */
	private static final class Entry {
		final Identifier textureId;
		State state = State.LOADING;
		long failedAt;
		int width = 1, height = 1;

		Entry(Identifier textureId) {
			this.textureId = textureId;
		}
	}
}
