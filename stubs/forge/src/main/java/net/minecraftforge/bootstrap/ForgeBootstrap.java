// Stand-in for Forge's client start: reads META-INF/mods.toml, applies its mixins, starts the game, constructs the @Mod class.
package net.minecraftforge.bootstrap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.main.Main;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLEnvironment;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import stubs.launch.MixinLauncher;

public final class ForgeBootstrap {
    private static final String MODS_TOML = "META-INF/mods.toml";
    private static final Pattern KEY_VALUE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private ForgeBootstrap() {}

    public static void main(String[] args) throws Throwable {
        MixinLauncher.launch(readModsToml().mixins(), ForgeBootstrap.class.getName() + "$Game", args);
    }

    record ModInfo(String modId, List<String> mixins) {}

    /** modId of [[mods]] and config of each [[mixins]]; nothing else of TOML is needed. */
    static ModInfo readModsToml() throws IOException {
        String modId = null;
        List<String> mixins = new ArrayList<>();
        String table = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(modsToml().openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                Matcher m = KEY_VALUE.matcher(line);
                if (line.startsWith("[")) {
                    table = line;
                } else if (m.lookingAt() && table.equals("[[mods]]") && m.group(1).equals("modId")) {
                    modId = m.group(2);
                } else if (m.lookingAt() && table.equals("[[mixins]]") && m.group(1).equals("config")) {
                    mixins.add(m.group(2));
                }
            }
        }
        return new ModInfo(modId, mixins);
    }

    static URL modsToml() {
        return ForgeBootstrap.class.getClassLoader().getResource(MODS_TOML);
    }

    /** The class carrying @Mod(modId) in the class path entry (folder or jar) that holds mods.toml. */
    static Class<?> modClass(String modId) throws Exception {
        URI uri = modsToml().toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        List<Path> classFiles;
        try (Stream<Path> files = Files.walk(Path.of(uri).getParent().getParent())) {
            classFiles = files.filter(file -> file.toString().endsWith(".class")).toList();
        }
        for (Path file : classFiles) {
            ClassNode node = new ClassNode();
            new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
            if (node.visibleAnnotations != null
                    && node.visibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lnet/minecraftforge/fml/common/Mod;"))) {
                Class<?> c = Class.forName(node.name.replace('/', '.'), false, ForgeBootstrap.class.getClassLoader());
                if (c.getAnnotation(Mod.class).value().equals(modId)) {
                    return c;
                }
            }
        }
        throw new ClassNotFoundException("@Mod(\"" + modId + "\")");
    }

    /** The game side, run in the mixin-applying class loader. */
    public static final class Game {
        public static void main(String[] args) throws Exception {
            String modId = readModsToml().modId();
            Class<?> modClass = modClass(modId);
            FMLEnvironment.dist = Dist.CLIENT;
            ModList.get().add(modId);
            Main.run(args, new LoaderHooks() {
                @Override
                public void onGameStarted(Minecraft minecraft) {
                    try {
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
