// Stand-in for Minecraft's entry point.
package net.minecraft.client.main;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.User;

public final class Main {
    public static void main(String[] args) {
        run(args, new LoaderHooks() {});
    }

    public static void run(String[] args, LoaderHooks hooks) {
        System.setProperty("java.awt.headless", "true");
        String name = "Player";
        String gameDir = "run";
        for (int i = 0; i < args.length - 1; i++) {
            switch (args[i]) {
                case "--username" -> name = args[++i];
                case "--gameDir" -> gameDir = args[++i];
                default -> {
                }
            }
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        Minecraft minecraft = new Minecraft(new User(name, id), new File(gameDir));
        hooks.onGameStarted(minecraft);
        minecraft.run(hooks);
        System.exit(0);
    }
}
