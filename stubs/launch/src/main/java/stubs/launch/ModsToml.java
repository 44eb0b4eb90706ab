// Shared by the Forge and NeoForge stand-ins: a mods.toml as they read it, and the search for the mod's @Mod class.
package stubs.launch;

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

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;

public record ModsToml(URL url, String modId, List<String> mixins) {
    /**
     * Only a key with a double-quoted value on one line matches, so single-quoted, multi-line or
     * inline-table values are skipped where a TOML parser would read them.
     */
    private static final Pattern KEY_VALUE = Pattern.compile("(\\w+)\\s*=\\s*\"([^\"]*)\"");

    /** modId of [[mods]] and config of each [[mixins]]; nothing else of TOML is needed. */
    public static ModsToml read(ClassLoader loader, String resource) throws IOException {
        URL url = loader.getResource(resource);
        String modId = null;
        List<String> mixins = new ArrayList<>();
        String table = "";
        try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream(), StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                line = line.strip();
                Matcher m = KEY_VALUE.matcher(line);
                if (line.startsWith("[")) {
                    table = line;
                } else if (m.lookingAt() && table.equals("[[mods]]") && m.group(1).equals("modId")) {
                    // A later modId replaces an earlier one, so only the last [[mods]] entry
                    // counts, unlike Forge, which loads every entry.
                    modId = m.group(2);
                } else if (m.lookingAt() && table.equals("[[mixins]]") && m.group(1).equals("config")) {
                    mixins.add(m.group(2));
                }
            }
        }
        return new ModsToml(url, modId, mixins);
    }

    /** The classes carrying this annotation in the class path entry (folder or jar) that holds the file. */
    public List<Class<?>> annotated(String descriptor, ClassLoader loader) throws Exception {
        URI uri = url.toURI();
        if (uri.getScheme().equals("jar")) {
            try {
                FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException ignored) {
            }
        }
        List<Class<?>> found = new ArrayList<>();
        try (Stream<Path> files = Files.walk(Path.of(uri).getParent().getParent())) {
            for (Path file : files.filter(f -> f.toString().endsWith(".class")).toList()) {
                ClassNode node = new ClassNode();
                new ClassReader(Files.readAllBytes(file)).accept(node, ClassReader.SKIP_CODE);
                if (node.visibleAnnotations != null && node.visibleAnnotations.stream().anyMatch(a -> a.desc.equals(descriptor))) {
                    found.add(Class.forName(node.name.replace('/', '.'), false, loader));
                }
            }
        }
        return found;
    }
}
