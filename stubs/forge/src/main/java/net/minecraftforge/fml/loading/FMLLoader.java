// Stand-in for Forge's FMLLoader: production unless -Dforge.development=true.
package net.minecraftforge.fml.loading;

public final class FMLLoader {
    private FMLLoader() {}

    public static boolean isProduction() {
        return !Boolean.getBoolean("forge.development");
    }
}
