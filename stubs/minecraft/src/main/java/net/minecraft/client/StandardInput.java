// The stand-in game's input: commands on standard input, one a line, drive the keyboard and mouse.
package net.minecraft.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import javax.imageio.ImageIO;

import org.lwjgl.glfw.GLFW;

class StandardInput {
    private static final Map<String, Integer> KEYS = Map.ofEntries(
            Map.entry("ESCAPE", GLFW.GLFW_KEY_ESCAPE), Map.entry("ENTER", GLFW.GLFW_KEY_ENTER),
            Map.entry("KP_ENTER", GLFW.GLFW_KEY_KP_ENTER), Map.entry("TAB", GLFW.GLFW_KEY_TAB),
            Map.entry("BACKSPACE", GLFW.GLFW_KEY_BACKSPACE), Map.entry("DELETE", GLFW.GLFW_KEY_DELETE),
            Map.entry("LEFT", GLFW.GLFW_KEY_LEFT), Map.entry("RIGHT", GLFW.GLFW_KEY_RIGHT),
            Map.entry("UP", GLFW.GLFW_KEY_UP), Map.entry("DOWN", GLFW.GLFW_KEY_DOWN),
            Map.entry("HOME", GLFW.GLFW_KEY_HOME), Map.entry("END", GLFW.GLFW_KEY_END),
            Map.entry("PAGE_UP", GLFW.GLFW_KEY_PAGE_UP), Map.entry("PAGE_DOWN", GLFW.GLFW_KEY_PAGE_DOWN),
            Map.entry("SPACE", GLFW.GLFW_KEY_SPACE), Map.entry("MINUS", GLFW.GLFW_KEY_MINUS),
            Map.entry("EQUAL", GLFW.GLFW_KEY_EQUAL), Map.entry("COMMA", GLFW.GLFW_KEY_COMMA),
            Map.entry("PERIOD", GLFW.GLFW_KEY_PERIOD), Map.entry("SLASH", GLFW.GLFW_KEY_SLASH),
            Map.entry("LEFT_SHIFT", GLFW.GLFW_KEY_LEFT_SHIFT), Map.entry("RIGHT_SHIFT", GLFW.GLFW_KEY_RIGHT_SHIFT),
            Map.entry("LEFT_CONTROL", GLFW.GLFW_KEY_LEFT_CONTROL), Map.entry("RIGHT_CONTROL", GLFW.GLFW_KEY_RIGHT_CONTROL),
            Map.entry("LEFT_ALT", GLFW.GLFW_KEY_LEFT_ALT), Map.entry("RIGHT_ALT", GLFW.GLFW_KEY_RIGHT_ALT));

    private final Minecraft minecraft;
    private final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private int ticks;
    private int resumeAt;

    StandardInput(Minecraft minecraft) {
        this.minecraft = minecraft;
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add("quit");
        }, "Input reader");
        reader.setDaemon(true);
        reader.start();
    }

    void tick() {
        ticks++;
        for (String line; ticks >= resumeAt && (line = lines.poll()) != null; ) run(line.strip());
    }

    private void run(String line) {
        int space = line.indexOf(' ');
        String command = space < 0 ? line : line.substring(0, space);
        String rest = space < 0 ? "" : line.substring(space + 1);
        String[] args = rest.isBlank() ? new String[0] : rest.strip().split("\\s+");
        switch (command) {
            case "" -> {
            }
            case "wait" -> resumeAt = ticks + Integer.parseInt(args[0]);
            case "key" -> {
                minecraft.keyboardHandler.keyPress(key(args[0]), true);
                minecraft.keyboardHandler.keyPress(key(args[0]), false);
            }
            case "down" -> minecraft.keyboardHandler.keyPress(key(args[0]), true);
            case "up" -> minecraft.keyboardHandler.keyPress(key(args[0]), false);
            case "type" -> rest.codePoints().forEach(minecraft.keyboardHandler::charTyped);
            case "click" -> minecraft.mouseHandler.click(Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                    args.length > 2 ? Integer.parseInt(args[2]) : 0);
            case "scroll" -> minecraft.mouseHandler.scroll(Double.parseDouble(args[0]), Double.parseDouble(args[1]),
                    Double.parseDouble(args[2]));
            case "shot" -> {
                File file = new File(rest).getAbsoluteFile();
                file.getParentFile().mkdirs();
                try {
                    ImageIO.write(minecraft.gameRenderer.mainRenderTarget().frame, "png", file);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            case "texts" -> {
                minecraft.gameRenderer.texts().forEach(System.out::println);
                System.out.println("[texts] end");
            }
            case "quit" -> minecraft.stop();
            default -> System.err.println("Unknown command: " + line);
        }
    }

    // GLFW key codes of letters and digits are their ASCII codes.
    private static int key(String name) {
        if (name.matches("[A-Z0-9]")) return name.charAt(0);
        if (name.matches("F([1-9]|1[0-2])")) return GLFW.GLFW_KEY_F1 + Integer.parseInt(name.substring(1)) - 1;
        Integer key = KEYS.get(name);
        if (key == null) throw new IllegalArgumentException("Unknown key: " + name);
        return key;
    }
}
