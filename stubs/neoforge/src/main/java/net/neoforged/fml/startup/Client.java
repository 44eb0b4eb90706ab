// Stand-in for NeoForge's client start: reads META-INF/neoforge.mods.toml, applies its mixins, starts the game, constructs the @Mod class.
package net.neoforged.fml.startup;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.main.Main;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.EventBus;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import stubs.launch.MixinLauncher;
import stubs.launch.ModsToml;

public final class Client {
    private static final String TOML = "META-INF/neoforge.mods.toml";

    private Client() {}

    public static void main(String[] args) throws Throwable {
        MixinLauncher.launch(ModsToml.read(Client.class.getClassLoader(), TOML).mixins(), Client.class.getName() + "$Game", args);
    }

    /** The game side, run in the mixin-applying class loader. */
    public static final class Game {
        public static void main(String[] args) throws Exception {
            ClassLoader loader = Client.class.getClassLoader();
            ModsToml toml = ModsToml.read(loader, TOML);
            String modId = toml.modId();
            // Only the first matching class is used, whereas NeoForge constructs every @Mod class
            // for the mod id whose dist includes the running side.
            Class<?> modClass = toml.annotated("Lnet/neoforged/fml/common/Mod;", loader).stream()
                .filter(c -> c.getAnnotation(Mod.class).value().equals(modId)
                    && Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(Dist.CLIENT)).findFirst().orElseThrow();
            ModList.get().add(modId);
            Main.run(args, new LoaderHooks() {
                @Override
                public void onGameStarted(Minecraft minecraft) {
                    IEventBus modBus = new EventBus();
                    try {
                        // Only a constructor taking exactly one IEventBus is accepted here.
                        // NeoForge also accepts constructors with ModContainer or Dist parameters.
                        modClass.getConstructor(IEventBus.class).newInstance(modBus);
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    modBus.post(new RegisterKeyMappingsEvent(minecraft.options));
                }

                @Override
                public void onStartTick(Minecraft minecraft) {
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Pre());
                }

                @Override
                public void onEndTick(Minecraft minecraft) {
                    NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
                }
            });
        }
    }
}
