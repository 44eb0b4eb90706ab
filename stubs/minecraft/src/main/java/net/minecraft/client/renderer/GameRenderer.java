// Stand-in for Minecraft's GameRenderer: draws each frame (world, HUD, screen) with Java2D into an 854x480 image.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.List;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;

public class GameRenderer {
    private static final int WIDTH = GuiGraphicsExtractor.WIDTH * GuiGraphicsExtractor.SCALE;
    private static final int HEIGHT = GuiGraphicsExtractor.HEIGHT * GuiGraphicsExtractor.SCALE;
    private static final double FOCAL = 300;
    private static final double EYE = 1.62;

    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget = new RenderTarget();
    private List<String> texts = List.of();

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    public List<String> texts() {
        return texts;
    }

    public float getFov(float partialTick) {
        // The field of view is fixed at 70 here; Minecraft derives it from the field-of-view
        // option and changes it for sprinting, effects and being underwater.
        return 70.0F;
    }

    public void render(float partialTick) {
        // The frame is always 854 by 480 and drawn with Java2D, unlike Minecraft, which renders at
        // the window's size on the GPU.
        BufferedImage frame = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = frame.createGraphics();
        renderWorld(g, partialTick);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(g);
        minecraft.gui.hud.extractRenderState(graphics, partialTick);
        Screen screen = minecraft.gui.screen();
        if (screen != null) {
            int mouseX = (int) minecraft.mouseHandler.xpos();
            int mouseY = (int) minecraft.mouseHandler.ypos();
            screen.extractBackground(graphics, mouseX, mouseY, partialTick);
            screen.extractRenderState(graphics, mouseX, mouseY, partialTick);
        }
        g.dispose();
        mainRenderTarget.frame = frame;
        texts = graphics.texts();
    }

    // Sky, a grid on the ground and rows of trees in perspective, magnified by 70 / fov about the centre.
    private void renderWorld(Graphics2D g, float partialTick) {
        g.setPaint(new GradientPaint(0, 0, new Color(0x5A8CE6), 0, HEIGHT / 2.0F, new Color(0xC4DCFF)));
        g.fillRect(0, 0, WIDTH, HEIGHT);
        LocalPlayer player = minecraft.player;
        if (player == null) return;
        double scale = 70.0 / getFov(partialTick);
        g.translate(WIDTH / 2.0, HEIGHT / 2.0);
        g.scale(scale, scale);
        box(g, 0xFFF4A0, -220, -170, 36, 36);
        box(g, 0x5DA130, -WIDTH * 4, 0, WIDTH * 8, HEIGHT * 4);
        g.setColor(new Color(0x4C8A26));
        for (int row = 0; row < 60; row++) {
            double y = FOCAL * EYE / (player.z - Math.floor(player.z) + row + 0.1);
            g.draw(new Line2D.Double(-WIDTH * 4, y, WIDTH * 4, y));
        }
        for (int column = -40; column <= 40; column++) {
            double side = Math.floor(player.x) + column - player.x;
            g.draw(new Line2D.Double(0, 0, side * FOCAL * 10, EYE * FOCAL * 10));
        }
        for (int row = 12; row >= 0; row--) {
            double depth = player.z - 8 * (Math.floor(player.z / 8) - row);
            for (int column = -12; column <= 12 && depth > 1; column++) {
                double side = 8 * (Math.floor(player.x / 8) + column) + 4 - player.x;
                double s = FOCAL / depth;
                box(g, 0x6B4A2B, (side - 0.2) * s, (EYE - 2) * s, 0.4 * s, 2 * s);
                box(g, 0x2F7A1F, (side - 1.2) * s, (EYE - 4.2) * s, 2.4 * s, 2.4 * s);
            }
        }
        if (minecraft.options.getCameraType() == CameraType.THIRD_PERSON_FRONT) {
            box(g, 0x3C44AA, -25, 87, 50, 75);
            box(g, 0x00A8A8, -25, 12, 50, 75);
            box(g, 0xB98A64, -50, 12, 25, 75);
            box(g, 0xB98A64, 25, 12, 25, 75);
            box(g, 0xB98A64, -25, -38, 50, 50);
            box(g, 0x3B2A1A, -25, -38, 50, 12);
            box(g, 0xFFFFFF, -18, -16, 10, 5);
            box(g, 0xFFFFFF, 8, -16, 10, 5);
            box(g, 0x4A3AA0, -13, -16, 5, 5);
            box(g, 0x4A3AA0, 8, -16, 5, 5);
        }
    }

    private static void box(Graphics2D g, int rgb, double x, double y, double width, double height) {
        g.setColor(new Color(rgb));
        g.fill(new Rectangle2D.Double(x, y, width, height));
    }
}
