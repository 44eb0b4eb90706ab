// Stand-in for Forge's FMLEnvironment: the side Forge runs on (set when Forge starts the game).
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist;

    private FMLEnvironment() {}
}
