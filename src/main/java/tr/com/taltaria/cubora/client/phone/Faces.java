package tr.com.taltaria.cubora.client.phone;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.PlayerFaceExtractor;
import net.minecraft.world.item.component.ResolvableProfile;

/**
 * Caches resolvable profiles for drawing player faces, keyed by undashed UUID.
 */
final class Faces {

	/**
	 * One profile per UUID, reused every frame so each face resolves only once. The map is never
	 * pruned.
	 */
	private static final Map<String, ResolvableProfile> PROFILES = new HashMap<>();

	private Faces() {
	}

	/**
	 * Draws the player's face, by their 32-hex-char (undashed) UUID.
	 */
	static void draw(GuiGraphicsExtractor graphics, String undashedUuid, int x, int y, int size) {
		ResolvableProfile resolvable = PROFILES.computeIfAbsent(undashedUuid, k -> ResolvableProfile.createUnresolved(parse(k)));
		PlayerFaceExtractor.extractRenderState(graphics, resolvable, x, y, size);
	}

	/**
	 * Parses a 32-hex-char undashed UUID.
	 */
	private static UUID parse(String undashed) {
		// Unsigned parsing because hex digits above 7 would overflow a signed long. The first 16
		// digits give the most significant bits. Input that is not exactly 32 hex characters
		// throws.
		return new UUID(Long.parseUnsignedLong(undashed.substring(0, 16), 16), Long.parseUnsignedLong(undashed.substring(16), 16));
	}
}
