// Stand-in for NeoForge's client start: reads META-INF/neoforge.mods.toml, applies its mixins, starts the game, constructs the @Mod class.
package net.neoforged.fml.startup;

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
import java.util.Arrays;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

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
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import stubs.launch.MixinLauncher;

public final class Client {
    private static final String TOML = "META-INF/neoforge.mods.toml";
    private static final Pattern KEY_VALUE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    private Client() {}

    public static void main(String[] args) throws Throwable {
        MixinLauncher.launch(readToml().mixins(), Client.class.getName() + "$Game", args);
    }

    record ModInfo(String modId, List<String> mixins) {}

    /** modId of [[mods]] and config of each [[mixins]]; nothing else of TOML is needed. */
    static ModInfo readToml() throws IOException {
        String modId = null;
        List<String> mixins = new ArrayList<>();
        String table = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(toml().openStream(), StandardCharsets.UTF_8))) {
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

    static URL toml() {
        return Client.class.getClassLoader().getResource(TOML);
    }

    /** The client class carrying @Mod(modId) in the class path entry (folder or jar) that holds neoforge.mods.toml. */
    static Class<?> modClass(String modId) throws Exception {
        URI uri = toml().toURI();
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
                    && node.visibleAnnotations.stream().anyMatch(a -> a.desc.equals("Lnet/neoforged/fml/common/Mod;"))) {
                Class<?> c = Class.forName(node.name.replace('/', '.'), false, Client.class.getClassLoader());
                Mod mod = c.getAnnotation(Mod.class);
                if (mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(Dist.CLIENT)) {
                    return c;
                }
            }
        }
        throw new ClassNotFoundException("@Mod(\"" + modId + "\")");
    }

    /** The game side, run in the mixin-applying class loader. */
    public static final class Game {
        public static void main(String[] args) throws Exception {
            String modId = readToml().modId();
            Class<?> modClass = modClass(modId);
            ModList.get().add(modId);
            Main.run(args, new LoaderHooks() {
                @Override
                public void onGameStarted(Minecraft minecraft) {
                    IEventBus modBus = new EventBus();
                    try {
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
