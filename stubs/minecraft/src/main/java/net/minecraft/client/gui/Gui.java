// Stand-in for Minecraft's Gui: the open screen, the HUD and the toasts.
package net.minecraft.client.gui;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    public final Hud hud;
    private final Minecraft minecraft;
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.hud = new Hud(minecraft);
    }

    public Screen screen() {
        return screen;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void setScreen(Screen screen) {
        if (this.screen != null) this.screen.removed();
        this.screen = screen;
        System.out.println("[screen] " + (screen == null ? "none" : screen.getClass().getSimpleName()));
        if (screen == null) {
            KeyMapping.setAll();
        } else {
            KeyMapping.releaseAll();
            screen.init(minecraft, GuiGraphicsExtractor.WIDTH, GuiGraphicsExtractor.HEIGHT);
        }
    }
}
