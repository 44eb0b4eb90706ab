// Stand-in for Fabric Loader's client start (Knot): reads fabric.mod.json, applies its mixins, starts the game, calls the mod.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.main.Main;
import stubs.launch.MixinLauncher;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) throws Throwable {
        List<String> configs = new ArrayList<>();
        for (JsonElement mixin : modJson().getAsJsonArray("mixins")) {
            configs.add(mixin.isJsonObject() ? mixin.getAsJsonObject().get("config").getAsString() : mixin.getAsString());
        }
        MixinLauncher.launch(configs, KnotClient.class.getName() + "$Game", args);
    }

    static JsonObject modJson() throws IOException {
        try (Reader in = new InputStreamReader(
                KnotClient.class.getClassLoader().getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    /** The game side, run in the mixin-applying class loader. */
    public static final class Game {
        public static void main(String[] args) throws IOException {
            JsonObject mod = modJson();
            Main.run(args, new LoaderHooks() {
                @Override
                public void onGameStarted(Minecraft minecraft) {
                    // The mod counts as loaded only from here on, so isModLoaded is false until
                    // the game has started, whereas the real Fabric Loader knows every discovered
                    // mod before the game's classes load.
                    FabricLoader.getInstance().addMod(mod.get("id").getAsString());
                    for (JsonElement entrypoint : mod.getAsJsonObject("entrypoints").getAsJsonArray("client")) {
                        try {
                            ((ClientModInitializer) Class.forName(entrypoint.getAsString()).getConstructor().newInstance())
                                    .onInitializeClient();
                        } catch (ReflectiveOperationException e) {
                            throw new IllegalStateException(e);
                        }
                    }
                    KeyMappingHelper.addTo(minecraft.options);
                }

                @Override
                public void onStartTick(Minecraft minecraft) {
                    ClientTickEvents.START_CLIENT_TICK.invoker().onStartTick(minecraft);
                }

                @Override
                public void onEndTick(Minecraft minecraft) {
                    ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(minecraft);
                }
            });
        }
    }
}
