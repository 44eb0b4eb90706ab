// Stand-in for Minecraft's CreateWorldScreen: its create button makes the world and closes the screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final Runnable onClose;

    private CreateWorldScreen(Runnable onClose) {
        super(Component.translatable("selectWorld.create"));
        this.onClose = onClose;
    }

    public static void openFresh(Minecraft minecraft, Runnable onClose) {
        minecraft.gui.setScreen(new CreateWorldScreen(onClose));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.translatable("selectWorld.create"), b -> {
            // Creating only sets a fresh player here; Minecraft's screen has world name and game
            // settings and loads the world on an integrated server.
            minecraft.player = new LocalPlayer();
            minecraft.gui.setScreen(null);
        }).bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 20, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void onClose() {
        onClose.run();
    }
}
