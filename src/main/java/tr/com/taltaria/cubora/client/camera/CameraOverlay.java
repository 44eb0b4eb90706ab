/*
 * Draws the viewfinder overlay from CameraMode's state whenever it is asked to. A frame inset from
 * the GUI edges holds a thirds grid, four corner brackets, a centre box and a blinking dot with a
 * label. Readouts show selfie, timer, countdown, zoom and a control hint. It holds no state of its
 * own and reads the timer, countdown and target zoom back from CameraMode on each call.
 */
package tr.com.taltaria.cubora.client.camera;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/**
 * The minimal 2D readout drawn in viewfinder mode, so the open world remains
 * fully visible: corner brackets, a rule-of-thirds grid, a centre reticle and
 * a translucent status strip. Only chrome relevant to the shot is shown — the
 * capture itself happens a render later, with this overlay already gone.
 */
final class CameraOverlay {
    /**
     * Gap in GUI pixels between the screen edge and the frame; every other position is measured
     * from the frame corners.
     */
    private static final int INSET = 14;
    private static final int BRACKET = 18;
    private static final int THICKNESS = 2;

    private static final int COLOR_FRAME = 0xE6FFFFFF;
    private static final int COLOR_GRID = 0x33FFFFFF;
    private static final int COLOR_REC = 0xFFE53935;
    private static final int COLOR_HINT_BG = 0x80000000;

    private CameraOverlay() {
    }

    static void extract(GuiGraphicsExtractor graphics, boolean selfie) {
        Minecraft client = Minecraft.getInstance();
        Font font = client.font;
        int w = graphics.guiWidth();
        int h = graphics.guiHeight();

        int x0 = INSET;
        int y0 = INSET;
        int x1 = w - INSET;
        int y1 = h - INSET;

        // Rule-of-thirds grid.
        for (int i = 1; i <= 2; i++) {
            // Lines split the inset frame into thirds: with a width of 400, x0 is 14 and x1 is
            // 386, so vertical lines fall at 138 and 262.
            graphics.verticalLine(x0 + (x1 - x0) * i / 3, y0, y1, COLOR_GRID);
            graphics.horizontalLine(x0, x1, y0 + (y1 - y0) * i / 3, COLOR_GRID);
        }

        // Corner brackets.
        bracket(graphics, x0, y0, 1, 1);
        // The signs point each bracket's arms inward from its corner.
        bracket(graphics, x1, y0, -1, 1);
        bracket(graphics, x0, y1, 1, -1);
        bracket(graphics, x1, y1, -1, -1);

        // Centre reticle.
        int cx = w / 2;
        int cy = h / 2;
        graphics.outline(cx - 8, cy - 6, 16, 12, COLOR_FRAME);

        // Blinking REC dot + label.
        if ((Util.getMillis() / 600) % 2 == 0) {
            graphics.fill(x0 + 8, y0 + 8, x0 + 13, y0 + 13, COLOR_REC);
        }
        graphics.text(font, "CUBORA", x0 + 17, y0 + 7, COLOR_FRAME, false);

        if (selfie) {
            Component label = Component.translatable("camera.cubora.selfie");
            graphics.text(font, label, x1 - 8 - font.width(label), y0 + 7, COLOR_FRAME, false);
        }

        int timer = CameraMode.timerSeconds();
        if (timer > 0) {
            graphics.text(font, Component.translatable("camera.cubora.timer", timer),
                    x0 + 8, y0 + 19, COLOR_FRAME, false);
        }

        int countdown = CameraMode.countdownSeconds();
        if (countdown > 0) {
            String number = String.valueOf(countdown);
            // Push and pop confine the 4× scale and offset to this number; drawing at the
            // translated origin places it centred 40 pixels above the screen centre.
            graphics.pose().pushMatrix();
            graphics.pose().translate(cx, cy - 40);
            graphics.pose().scale(4.0F, 4.0F);
            graphics.centeredText(font, number, 0, 0, COLOR_FRAME);
            graphics.pose().popMatrix();
        }

        // Shows the target rather than the smoothed zoom, so the readout jumps straight to the new
        // step: 1.5625 prints as "1.6×". Locale.ROOT keeps a dot as the decimal separator.
        float zoom = CameraMode.targetZoom();
        if (zoom > 1.0F) {
            String label = String.format(Locale.ROOT, "%.1f×", zoom);
            graphics.text(font, label, x1 - 8 - font.width(label), y1 - 16, COLOR_FRAME, false);
        }

        // Control hint.
        Component hint = Component.translatable("camera.cubora.hint");
        int hintW = font.width(hint);
        int hintY = y1 - 20;
        // The backing box extends 6 pixels past the text on each side and spans from 4 above to 12
        // below the text's top.
        graphics.fill(cx - hintW / 2 - 6, hintY - 4, cx + hintW / 2 + 6, hintY + 12, COLOR_HINT_BG);
        graphics.centeredText(font, hint, cx, hintY, COLOR_FRAME);
    }

    /** One L-shaped corner bracket anchored at (x, y), opening towards (dx, dy). */
    private static void bracket(GuiGraphicsExtractor graphics, int x, int y, int dx, int dy) {
        // Min and max put corners in order whatever the direction. At the top-right corner (dx −1,
        // dy 1), the horizontal arm covers x1−18..x1 by y0..y0+2 and the vertical arm x1−2..x1 by
        // y0..y0+18.
        int hx0 = Math.min(x, x + dx * BRACKET);
        int hx1 = Math.max(x, x + dx * BRACKET);
        int hy0 = Math.min(y, y + dy * THICKNESS);
        int hy1 = Math.max(y, y + dy * THICKNESS);
        graphics.fill(hx0, hy0, hx1, hy1, COLOR_FRAME);

        int vx0 = Math.min(x, x + dx * THICKNESS);
        int vx1 = Math.max(x, x + dx * THICKNESS);
        int vy0 = Math.min(y, y + dy * BRACKET);
        int vy1 = Math.max(y, y + dy * BRACKET);
        graphics.fill(vx0, vy0, vx1, vy1, COLOR_FRAME);
    }
}
