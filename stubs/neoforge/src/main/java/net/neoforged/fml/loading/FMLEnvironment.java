// Stand-in for NeoForge's FMLEnvironment: production unless -Dneoforge.development=true.
package net.neoforged.fml.loading;

public final class FMLEnvironment {
    private FMLEnvironment() {}

    public static boolean isProduction() {
        return !Boolean.getBoolean("neoforge.development");
    }
}
