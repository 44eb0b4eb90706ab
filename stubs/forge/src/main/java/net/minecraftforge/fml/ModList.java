// Stand-in for Forge's ModList: the mods Forge loaded (none unless Forge started the game).
package net.minecraftforge.fml;

import java.util.HashSet;
import java.util.Set;

public final class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> mods = new HashSet<>();

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.contains(modId);
    }

    public void add(String modId) {
        mods.add(modId);
    }
}
