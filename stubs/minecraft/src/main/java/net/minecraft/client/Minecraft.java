// Stand-in for Minecraft's Minecraft: the client, its parts and the real-time game loop (20 ticks a second).
package net.minecraft.client;

import com.mojang.authlib.minecraft.MinecraftSessionService;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.main.LoaderHooks;
import net.minecraft.client.multiplayer.ProfileKeyPairManager;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.Services;

public class Minecraft implements Executor {
    private static final long TICK_NANOS = 50_000_000L;
    private static Minecraft instance;

    public final File gameDirectory;
    public final Options options = new Options();
    public final Font font = new Font();
    public final Gui gui = new Gui(this);
    public final GameRenderer gameRenderer = new GameRenderer(this);
    public final KeyboardHandler keyboardHandler = new KeyboardHandler(this);
    public final MouseHandler mouseHandler = new MouseHandler(this);
    public LocalPlayer player;
    private final User user;
    private final Services services;
    private final ProfileKeyPairManager profileKeyPairManager = new ProfileKeyPairManager();
    private final SoundManager soundManager = new SoundManager();
    private final TextureManager textureManager = new TextureManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile boolean running = true;

    public Minecraft(User user, File gameDirectory) {
        instance = this;
        this.user = user;
        this.gameDirectory = gameDirectory;
        this.services = new Services(new MinecraftSessionService(user.getProfileId(), user.getName()));
        gameDirectory.mkdirs();
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public User getUser() {
        return user;
    }

    public ProfileKeyPairManager getProfileKeyPairManager() {
        return profileKeyPairManager;
    }

    public Services services() {
        return services;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    public void stop() {
        running = false;
    }

    public void run(LoaderHooks hooks) {
        gui.setScreen(new TitleScreen());
        StandardInput input = new StandardInput(this);
        long nextTick = System.nanoTime();
        while (running) {
            hooks.onStartTick(this);
            input.tick();
            Screen screen = gui.screen();
            if (player != null && (screen == null || !screen.isPauseScreen())) player.tick(options);
            if (gui.screen() != null) gui.screen().tick();
            for (Runnable task; (task = tasks.poll()) != null; ) task.run();
            hooks.onEndTick(this);
            // Exactly one frame is drawn per tick, with a partial tick of 1, whereas the real
            // client draws frames between ticks with fractional partial ticks.
            gameRenderer.render(1.0F);
            nextTick += TICK_NANOS;
            long wait = nextTick - System.nanoTime();
            // A late loop drops the missed time and restarts the schedule from now, whereas the
            // real client runs several ticks in one frame to catch up.
            if (wait > 0) LockSupport.parkNanos(wait);
            else nextTick = System.nanoTime();
        }
    }
}
