package tr.com.taltaria.cubora;

import net.minecraft.resources.Identifier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Identifiers shared across the loader-agnostic code. */
public final class Constants {
    public static final String MOD_ID = "cubora";
    public static final String MOD_NAME = "Cubora";

    /** Backend the in-game connector talks to. */
    public static final String API_BASE = "https://app.example";

    /** Public site used for "open in browser" links. */
    public static final String WEB_BASE = "https://app.example";

    public static final Logger LOG = LoggerFactory.getLogger(MOD_NAME);

    private Constants() {}

    /**
     * Resolves a path inside the mod's namespace, so id("main") names cubora:main. Other classes
     * build their resource identifiers through this helper.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
