// Stand-in for Minecraft's TitleScreen: the start screen, with a Singleplayer button.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;

public class TitleScreen extends Screen {
    public TitleScreen() {
        super(Component.literal("Minecraft"));
    }

    @Override
    protected void init() {
        // Only Singleplayer exists and it always opens world creation, unlike Minecraft's title
        // screen, which also offers Multiplayer, Options and Quit and lists saved worlds first.
        addRenderableWidget(Button.builder(Component.translatable("menu.singleplayer"),
                b -> CreateWorldScreen.openFresh(minecraft, () -> minecraft.gui.setScreen(new TitleScreen())))
                .bounds(width / 2 - 100, height / 4 + 48, 200, 20).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(width / 2.0F, 30.0F);
        graphics.pose().scale(3.0F, 3.0F);
        graphics.centeredText(font, title, 0, 0, 0xFFFFFFFF);
        graphics.pose().popMatrix();
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    // Escape leaves the title screen open.
    @Override
    public void onClose() {
    }
}
