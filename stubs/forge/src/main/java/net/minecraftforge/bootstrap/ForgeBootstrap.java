// Stand-in for Forge's client start: reads META-INF/mods.toml, applies its mixins, starts the game, constructs the @Mod class.
package net.minecraftforge.bootstrap;


import net.minecraft.client.Minecraft;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.main.Main;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import stubs.launch.MixinLauncher;
import stubs.launch.ModsToml;

public final class ForgeBootstrap {
    private static final String MODS_TOML = "META-INF/mods.toml";

    private ForgeBootstrap() {}

    public static void main(String[] args) throws Throwable {
        MixinLauncher.launch(ModsToml.read(ForgeBootstrap.class.getClassLoader(), MODS_TOML).mixins(), ForgeBootstrap.class.getName() + "$Game", args);
    }

    /** The game side, run in the mixin-applying class loader. */
    public static final class Game {
        public static void main(String[] args) throws Exception {
            ClassLoader loader = ForgeBootstrap.class.getClassLoader();
            ModsToml toml = ModsToml.read(loader, MODS_TOML);
            String modId = toml.modId();
            Class<?> modClass = toml.annotated("Lnet/minecraftforge/fml/common/Mod;", loader).stream()
                .filter(c -> c.getAnnotation(Mod.class).value().equals(modId)).findFirst().orElseThrow();
            FMLEnvironment.dist = Dist.CLIENT;
            ModList.get().add(modId);
            Main.run(args, new LoaderHooks() {
                @Override
                public void onGameStarted(Minecraft minecraft) {
                    try {
                        // Only a public no-argument constructor is tried, so a @Mod class whose
                        // constructor takes Forge's loading context fails here with
                        // IllegalStateException, though Forge itself can supply that context.
                        modClass.getConstructor().newInstance();
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException(e);
                    }
                    RegisterKeyMappingsEvent.BUS.post(new RegisterKeyMappingsEvent(minecraft.options));
                }

                @Override
                public void onStartTick(Minecraft minecraft) {
                    TickEvent.ClientTickEvent.Pre.BUS.post(new TickEvent.ClientTickEvent.Pre());
                }

                @Override
                public void onEndTick(Minecraft minecraft) {
                    TickEvent.ClientTickEvent.Post.BUS.post(new TickEvent.ClientTickEvent.Post());
                }
            });
        }
    }
}
