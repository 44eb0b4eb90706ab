// Stand-in for Minecraft's GuiGraphicsExtractor: GUI drawing with Java2D at GUI scale 2, honouring pose and scissor.
package net.minecraft.client.gui;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.mojang.renderpearl.api.textures.GpuTextureView;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

public class GuiGraphicsExtractor {
    public static final int SCALE = 2;
    /**
     * The GUI size is fixed at 427 by 240 at scale 2, unlike Minecraft, where guiWidth and
     * guiHeight follow the window size and the GUI scale option.
     */
    public static final int WIDTH = 427;
    public static final int HEIGHT = 240;

    private final Graphics2D graphics;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final Deque<Rectangle2D> scissors = new ArrayDeque<>();
    /**
     * Keeping every drawn string with its transformed position is an addition of this stub and has
     * no counterpart in Minecraft's class.
     */
    private final List<String> texts = new ArrayList<>();

    public GuiGraphicsExtractor(Graphics2D graphics) {
        this.graphics = graphics;
        graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
    }

    public List<String> texts() {
        return texts;
    }

    public int guiWidth() {
        return WIDTH;
    }

    public int guiHeight() {
        return HEIGHT;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        Rectangle2D area = transformed(x0, y0, x1, y1);
        if (!scissors.isEmpty()) area = area.createIntersection(scissors.peek());
        scissors.push(area.isEmpty() ? new Rectangle2D.Float() : area);
    }

    public void disableScissor() {
        scissors.pop();
    }

    public void fill(int x0, int y0, int x1, int y1, int color) {
        prepare().setColor(new Color(color, true));
        graphics.fill(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
    }

    public void fillGradient(int x0, int y0, int x1, int y1, int colorTop, int colorBottom) {
        prepare().setPaint(new GradientPaint(0, y0, new Color(colorTop, true), 0, y1, new Color(colorBottom, true)));
        graphics.fill(new Rectangle2D.Float(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0)));
    }

    public void horizontalLine(int x0, int x1, int y, int color) {
        fill(Math.min(x0, x1), y, Math.max(x0, x1) + 1, y + 1, color);
    }

    public void verticalLine(int x, int y0, int y1, int color) {
        fill(x, Math.min(y0, y1) + 1, x + 1, Math.max(y0, y1), color);
    }

    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y + 1, x + 1, y + height - 1, color);
        fill(x + width - 1, y + 1, x + width, y + height - 1, color);
    }

    public void text(Font font, String text, int x, int y, int color) {
        draw(font, text, x, y, color, true);
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        draw(font, text, x, y, color, shadow);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        draw(font, text.getString(), x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        draw(font, text.getString(), x, y, color, shadow);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int color) {
        draw(font, text.text(), x, y, color, true);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        draw(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void centeredText(Font font, FormattedCharSequence text, int x, int y, int color) {
        centeredText(font, text.text(), x, y, color);
    }

    public void item(ItemStack stack, int x, int y) {
        // Any stack gives a translucent white 16 by 16 square here; Minecraft draws the item's
        // model, count and decorations.
        fill(x, y, x + 16, y + 16, 0x80FFFFFF);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
            int uWidth, int vHeight, int textureWidth, int textureHeight) {
        AbstractTexture found = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (found != null) {
            blit(found.getTextureView().image(), x, y, x + width, y + height, u / textureWidth, (u + uWidth) / textureWidth,
                    v / textureHeight, (v + vHeight) / textureHeight, false);
        }
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        blit(texture.image(), x0, y0, x1, y1, u0, u1, v0, v1, sampler.filter() == FilterMode.LINEAR);
    }

    private void blit(BufferedImage image, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1, boolean linear) {
        prepare().setRenderingHint(RenderingHints.KEY_INTERPOLATION, linear
                ? RenderingHints.VALUE_INTERPOLATION_BILINEAR : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        int w = image.getWidth();
        int h = image.getHeight();
        graphics.drawImage(image, x0, y0, x1, y1, Math.round(u0 * w), Math.round(v0 * h), Math.round(u1 * w), Math.round(v1 * h), null);
    }

    // Texts whose box lies wholly outside the scissor are not drawn, so not recorded either.
    private void draw(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text.isEmpty() || color >>> 24 == 0) return;
        Rectangle2D box = transformed(x, y, x + font.width(text), y + Font.BASELINE + 1);
        if (scissors.isEmpty() || box.intersects(scissors.peek())) {
            Vector2f at = pose.transformPosition(x, y, new Vector2f());
            texts.add(Math.round(at.x) + " " + Math.round(at.y) + " " + text);
        }
        prepare().setFont(Font.AWT);
        if (shadow) {
            graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            graphics.drawString(text, x + 1.0F, y + Font.BASELINE + 1.0F);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(text, (float) x, (float) y + Font.BASELINE);
    }

    private Rectangle2D transformed(int x0, int y0, int x1, int y1) {
        Vector2f a = pose.transformPosition(x0, y0, new Vector2f());
        Vector2f b = pose.transformPosition(x1, y1, new Vector2f());
        return new Rectangle2D.Float(Math.min(a.x, b.x), Math.min(a.y, b.y), Math.abs(b.x - a.x), Math.abs(b.y - a.y));
    }

    private Graphics2D prepare() {
        graphics.setTransform(AffineTransform.getScaleInstance(SCALE, SCALE));
        graphics.setClip(scissors.peek());
        graphics.transform(new AffineTransform(pose.m00, pose.m01, pose.m10, pose.m11, pose.m20, pose.m21));
        return graphics;
    }
}
