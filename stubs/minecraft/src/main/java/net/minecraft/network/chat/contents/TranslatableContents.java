// Stand-in for Minecraft's TranslatableContents: English from every assets/*/lang/en_us.json plus a few vanilla keys.
package net.minecraft.network.chat.contents;

import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public class TranslatableContents implements ComponentContents {
    private static final Pattern ARGUMENT = Pattern.compile("%(?:(\\d+)\\$)?([sd%])");
    private static final Map<String, String> ENGLISH = loadEnglish();

    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String resolve() {
        // Always looks up English, whereas Minecraft looks up the language currently selected in
        // the options; an unknown key comes out as the key itself in both.
        Matcher matcher = ARGUMENT.matcher(ENGLISH.getOrDefault(key, key));
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (matcher.find()) {
            String text = "%";
            if (!matcher.group(2).equals("%")) {
                int index = matcher.group(1) != null ? Integer.parseInt(matcher.group(1)) - 1 : next++;
                Object arg = index < args.length ? args[index] : "";
                text = arg instanceof Component component ? component.getString() : String.valueOf(arg);
            }
            matcher.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        return matcher.appendTail(out).toString();
    }

    private static Map<String, String> loadEnglish() {
        // Only these three vanilla keys are built in, while Minecraft's table holds every vanilla
        // key. Any en_us.json found on the classpath for any namespace can override them.
        Map<String, String> english = new HashMap<>(Map.of("selectWorld.create", "Create New World",
                "menu.singleplayer", "Singleplayer", "gui.cancel", "Cancel"));
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            Set<String> namespaces = new TreeSet<>();
            for (URL assets : Collections.list(loader.getResources("assets"))) {
                if (assets.openConnection() instanceof JarURLConnection jar) {
                    jar.getJarFile().stream().map(entry -> entry.getName().split("/"))
                            .filter(parts -> parts.length == 4 && parts[0].equals("assets") && parts[2].equals("lang"))
                            .forEach(parts -> namespaces.add(parts[1]));
                } else {
                    try (Stream<Path> dirs = Files.list(Path.of(assets.toURI()))) {
                        dirs.forEach(dir -> namespaces.add(dir.getFileName().toString()));
                    }
                }
            }
            for (String namespace : namespaces) {
                for (URL lang : Collections.list(loader.getResources("assets/" + namespace + "/lang/en_us.json"))) {
                    try (Reader reader = new InputStreamReader(lang.openStream(), StandardCharsets.UTF_8)) {
                        JsonParser.parseReader(reader).getAsJsonObject().asMap()
                                .forEach((key, value) -> english.put(key, value.getAsString()));
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return english;
    }
}
