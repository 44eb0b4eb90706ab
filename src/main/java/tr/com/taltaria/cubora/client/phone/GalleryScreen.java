/*
 * Shows photo folders from the game directory as a scrollable grid of square thumbnails and lets
 * the player build an ordered selection to upload or delete. The shared fields selected, uploading
 * and deleteArmed drive both the drawing and updateWidgets, which must run after init has created
 * the caption box and buttons. Every frame recomputes the column count, cell size and scroll limit
 * from the current width and height. mouseClicked runs the same geometry in reverse to turn a
 * click into a photo index. An upload runs asynchronously, and its completion callback resets
 * uploading and either reports the error or moves back to the phone screen.
 */
package tr.com.taltaria.cubora.client.phone;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.client.camera.PhotoPreviewScreen;
import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.client.net.RemoteImages;

// The photo library: a grid of everything saved under
// cubora/photos/. Right-click up to [MAX_SELECTED] photos to
// queue them — the numbers show their order. A caption
// applies to the whole selection. Share posts them as one
// album; Delete removes them from disk.
public class GalleryScreen extends Screen {

    // Most photos one album can carry.
    public static final int MAX_SELECTED = 3;

    /**
     * Layout in GUI pixels: TOP is where the grid viewport starts, FOOTER is the height reserved
     * under it for the caption box and buttons, and TARGET_CELL is the preferred thumbnail side
     * used to decide how many columns fit.
     */
    private static final int TOP = 22;
    private static final int FOOTER = 58;
    private static final int GAP = 4;
    private static final int TARGET_CELL = 84;
    private static final int BUTTON_W = 96;
    private static final int BUTTON_GAP = 6;
    private static final int MAX_CAPTION = 100;

    private static final int COLOR_SELECTED = 0xFF5B8CFF;

    // The cubora/photos folder.
    public static Path photosRoot(Minecraft minecraft) {
        // Resolved under the game directory, so every call recomputes the path; reload and nothing
        // else here creates or reads it.
        return minecraft.gameDirectory.toPath()
                .resolve("cubora").resolve("photos");
    }

    // Sorted by folder name, descending. Each entry is a
    // photo's directory.
    private final List<Path> photos = new ArrayList<>();
    // Queue order. Indexes match the number badges.
    private final List<Path> selected = new ArrayList<>();

    /**
     * Mirrors the caption box text so the caption survives init rebuilding the box; scroll is in
     * pixels and maxScroll is only updated while rendering.
     */
    private String caption = "";
    private float scroll;
    private float maxScroll;
    private boolean uploading;
    /**
     * Set by the first Delete click and cleared by toggle, share and the second click, so deleting
     * takes two consecutive presses with no selection change between them.
     */
    private boolean deleteArmed;
    private Component status;
    private int statusColor;

    private EditBox captionBox;
    private Button shareButton;
    private Button deleteButton;

    public GalleryScreen() {
        super(Component.translatable("gallery.cubora.title"));
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // A re-init (e.g. on resize) keeps the loaded list and
        // the selection.
        if (photos.isEmpty()) {
            reload();
        }

        // Three buttons and two gaps give 96*3 + 6*2 = 300 pixels, so on a 400-wide screen the row
        // starts at x = 50 and the caption box spans the same 300 pixels above it.
        int totalW = BUTTON_W * 3 + BUTTON_GAP * 2;
        int x = (width - totalW) / 2;
        int y = height - FOOTER + 6;

        captionBox = new EditBox(font, x, y, totalW, 20,
                Component.translatable("screen.cubora.caption"));
        captionBox.setMaxLength(MAX_CAPTION);
        captionBox.setHint(Component.translatable(
                "screen.cubora.caption_hint"));
        captionBox.setValue(caption);
        // The responder writes every edit back to caption, which share strips and sends.
        captionBox.setResponder(value -> caption = value);
        addRenderableWidget(captionBox);

        y += 26;
        shareButton = addRenderableWidget(Button.builder(
                Component.empty(), b -> share())
                .bounds(x, y, BUTTON_W, 20).build());
        deleteButton = addRenderableWidget(Button.builder(
                Component.empty(), b -> delete())
                .bounds(x + BUTTON_W + BUTTON_GAP, y, BUTTON_W, 20)
                .build());
        addRenderableWidget(Button.builder(
                Component.translatable("gallery.cubora.back"),
                b -> this.onClose())
                .bounds(x + (BUTTON_W + BUTTON_GAP) * 2, y,
                        BUTTON_W, 20)
                .build());

        // Called last because it dereferences the box and both buttons just created.
        updateWidgets();
    }

    // Rescan the photos folder; only folders holding both
    // image sizes count.
    private void reload() {
        photos.clear();
        Path root = photosRoot(minecraft);
        if (!Files.isDirectory(root)) {
            return;
        }
        // Files.list must be closed, hence try-with-resources; a listing failure is logged and
        // leaves the list empty or partly filled rather than throwing.
        try (Stream<Path> dirs = Files.list(root)) {
            // Folders lacking either image are skipped. The sort compares folder names as strings
            // in reverse, so a folder named b comes before one named a.
            dirs.filter(dir -> Files.isRegularFile(
                            dir.resolve("l.jpg"))
                            && Files.isRegularFile(
                            dir.resolve("s.jpg")))
                    .sorted(Comparator.comparing(
                            (Path dir) -> dir.getFileName()
                                    .toString()).reversed())
                    .forEach(photos::add);
        } catch (IOException e) {
            Constants.LOG.warn("Could not list Cubora photos", e);
        }
        // Drops selections whose folders vanished from disk, so the badge numbers only ever refer
        // to listed photos.
        selected.retainAll(photos);
    }

    private void updateWidgets() {
        int n = selected.size();
        captionBox.setEditable(!uploading);
        // Both actions need at least one selected photo and no upload in flight; n is also passed
        // into the labels as a format argument.
        shareButton.active = !uploading && n > 0;
        deleteButton.active = !uploading && n > 0;
        shareButton.setMessage(Component.translatable(uploading
                ? "screen.cubora.sharing"
                : "gallery.cubora.share", n));
        deleteButton.setMessage(deleteArmed
                ? Component.translatable("gallery.cubora.confirm_delete")
                : Component.translatable("gallery.cubora.delete", n));
    }

    private int columns() {
        // At least two columns. For width 400, (400 - 20 + 4) / (84 + 4) = 4 columns.
        return Math.max(2, (width - 20 + GAP) / (TARGET_CELL + GAP));
    }

    private int cellSize() {
        int cols = columns();
        // Splits the width left after 10-pixel side margins and the gaps evenly. For width 400 and
        // 4 columns, (400 - 20 - 12) / 4 = 92.
        return (width - 20 - GAP * (cols - 1)) / cols;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Dark translucent backdrop.
        graphics.fill(0, 0, width, height, 0xE6000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY,
            float partialTick) {
        // Top bar.
        graphics.centeredText(font, this.title, width / 2, 8,
                FeedView.COLOR_TEXT);

        // Grid viewport.
        int bottom = height - FOOTER - 12;
        int cols = columns();
        int cell = cellSize();

        // Ceiling division: 5 photos in 4 columns gives (5 + 3) / 4 = 2 rows.
        int rows = (photos.size() + cols - 1) / cols;
        int contentH = Math.max(0, rows * (cell + GAP) - GAP);
        // With two rows of 92, contentH is 2 * 96 - 4 = 188. At height 240, bottom is 170, the
        // viewport is 148 tall and maxScroll is 40. Clamping scroll here keeps it valid after a
        // resize or after photos are deleted.
        maxScroll = Math.max(0, contentH - (bottom - TOP));
        scroll = Math.clamp(scroll, 0, maxScroll);

        if (photos.isEmpty()) {
            int y = (TOP + bottom) / 2 - 10;
            for (FormattedCharSequence line : font.split(
                    Component.translatable("gallery.cubora.empty"),
                    Math.min(300, width - 40))) {
                graphics.centeredText(font, line, width / 2, y,
                        FeedView.COLOR_MUTED);
                y += 10;
            }
        }

        // The scissor clips partly scrolled rows to the viewport so they cannot draw over the
        // title or the footer.
        graphics.enableScissor(0, TOP, width, bottom);
        for (int i = 0; i < photos.size(); i++) {
            int cx = 10 + (i % cols) * (cell + GAP);
            // Rows move up as scroll grows; a cy above TOP means the row is partly hidden.
            int cy = TOP + (i / cols) * (cell + GAP) - (int) scroll;
            // Entirely off-viewport rows aren't worth drawing.
            if (cy + cell <= TOP || cy >= bottom) {
                continue;
            }
            Path dir = photos.get(i);

            // The index in selected is the queue position, and -1 means not selected. It drives
            // the outline, the hover tint and the badge.
            int order = selected.indexOf(dir);
            if (order >= 0) {
                graphics.fill(cx - 2, cy - 2, cx + cell + 2,
                        cy + cell + 2, COLOR_SELECTED);
            }
            // The square thumb, center-cropped to fill.
            graphics.fill(cx, cy, cx + cell, cy + cell,
                    0xFF1A1D24);
            RemoteImages.State state = RemoteImages.drawLocalCropped(
                    graphics, dir.resolve("s.jpg"),
                    cx, cy, cell, cell);
            // Any state other than READY leaves the dark cell with a marker: "!" for FAILED and an
            // ellipsis for anything else.
            if (state != RemoteImages.State.READY) {
                graphics.centeredText(font,
                        state == RemoteImages.State.FAILED
                                ? "!" : "…",
                        cx + cell / 2, cy + cell / 2 - 4,
                        FeedView.COLOR_MUTED);
            }

            // The vertical test uses the clipped cell, so a pointer over the hidden part of a
            // partly scrolled cell does not count as hovering.
            boolean hovered = mouseX >= cx && mouseX < cx + cell
                    && mouseY >= Math.max(cy, TOP)
                    && mouseY < Math.min(cy + cell, bottom);
            if (hovered && order < 0) {
                graphics.fill(cx, cy, cx + cell, cy + cell,
                        0x30FFFFFF);
            }
            if (order >= 0) {
                // The number badge — which slot of the selection.
                String label = String.valueOf(order + 1);
                graphics.fill(cx + 2, cy + 2, cx + 13, cy + 13,
                        COLOR_SELECTED);
                graphics.centeredText(font, label, cx + 8,
                        cy + 4, FeedView.COLOR_TEXT);
            }
        }
        graphics.disableScissor();
        FeedView.drawScrollbar(graphics, width - 3, TOP,
                bottom - TOP, rows * (cell + GAP), scroll, maxScroll);

        // Footer hint / status; the widgets draw on top.
        Component footer = status != null ? status
                : Component.translatable("gallery.cubora.hint",
                MAX_SELECTED);
        graphics.centeredText(font, footer, width / 2,
                height - FOOTER - 6,
                status != null ? statusColor : FeedView.COLOR_MUTED);

        // Called last so the widgets are drawn over the grid and the footer text.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Widgets get the click first, so a click on a button or the caption box never toggles a
        // photo.
        if (super.mouseClicked(event, doubleClick)) {
            return true;
        }
        // Selection lives on the right button.
        if (event.button() != 1 || uploading) {
            return false;
        }
        int bottom = height - FOOTER - 12;
        if (event.y() < TOP || event.y() >= bottom) {
            return false;
        }
        int cols = columns();
        int cell = cellSize();
        // The coordinates are doubles, so floor gives -1 left of the margin, which the later check
        // rejects. With cell 92 and x = 200, col = floor(190 / 96) = 1 and inX = 94 >= 92, so the
        // click fell in a gap and is ignored.
        int col = (int) Math.floor((event.x() - 10) / (cell + GAP));
        int row = (int) Math.floor(
                (event.y() - TOP + scroll) / (cell + GAP));
        double inX = event.x() - 10 - col * (cell + GAP);
        double inY = event.y() - TOP + scroll - row * (cell + GAP);
        int index = row * cols + col;
        if (col < 0 || col >= cols || inX >= cell || inY >= cell
                || index < 0 || index >= photos.size()) {
            return false;
        }
        toggle(photos.get(index));
        return true;
    }

    void toggle(Path dir) {
        deleteArmed = false;
        // remove returns true if the folder was already queued, so a second click deselects it and
        // later photos move up one slot. A folder is only added when it is absent, so the list has
        // no duplicates.
        if (!selected.remove(dir)) {
            // At the cap the selection is left unchanged and the error is shown in the footer.
            if (selected.size() >= MAX_SELECTED) {
                setStatus(Component.translatable(
                                "gallery.cubora.max", MAX_SELECTED),
                        FeedView.COLOR_ERROR);
                updateWidgets();
                return;
            }
            selected.add(dir);
        }
        setStatus(null, 0);
        updateWidgets();
    }

    @Override
    public boolean mouseScrolled(double x, double y,
                                 double scrollX, double scrollY) {
        // Upward wheel movement gives a positive scrollY, which lowers scroll and moves toward the
        // top. The limit is the maxScroll from the last rendered frame.
        scroll = Math.clamp(scroll - (float) scrollY * FeedView.SCROLL_STEP * 2,
                0, maxScroll);
        return true;
    }

    private void share() {
        if (uploading || selected.isEmpty()) {
            return;
        }
        uploading = true;
        deleteArmed = false;
        setStatus(Component.translatable(
                "screen.cubora.sharing"), FeedView.COLOR_MUTED);
        updateWidgets();

        // Each entry pairs the large and small image, in selection order, which matches the
        // numbers on the badges.
        List<Path[]> images = selected.stream()
                .map(dir -> new Path[]{
                        dir.resolve("l.jpg"),
                        dir.resolve("s.jpg")})
                .toList();
        CuboraApi.uploadAlbum(images, caption.strip())
                .whenCompleteAsync((result, error) -> {
                    uploading = false;
                    if (error != null) {
                        Constants.LOG.warn(
                                "Album upload failed", error);
                        setStatus(PhotoPreviewScreen.errorMessage(error),
                                FeedView.COLOR_ERROR);
                        if (minecraft.gui.screen() == this) {
                            updateWidgets();
                        }
                        return;
                    }
                    // The chat message key is built from the result's status, and the player is
                    // sent back to the phone screen.
                    FeedView.invalidateAll();
                    minecraft.gui.hud.getChat()
                            .addClientSystemMessage(Component
                                    .translatable("share.cubora.result."
                                            + result.status()));
                    // Back to the phone.
                    if (minecraft.gui.screen() == this) {
                        minecraft.gui.setScreen(new PhoneScreen());
                    }
                }, minecraft);
    }

    private void delete() {
        if (uploading || selected.isEmpty()) {
            return;
        }
        if (!deleteArmed) {
            deleteArmed = true;
            updateWidgets();
            return;
        }
        deleteArmed = false;
        // For each queued folder, the thumbnail path is handed to RemoteImages.forgetLocal before
        // the folder is deleted.
        for (Path dir : selected) {
            RemoteImages.forgetLocal(dir.resolve("s.jpg"));
            PhotoPreviewScreen.deleteQuietly(dir);
        }
        selected.clear();
        // Rebuilds the list from disk, so the grid shows whatever folders actually remain.
        reload();
        setStatus(Component.translatable("gallery.cubora.deleted"),
                FeedView.COLOR_TEXT);
        updateWidgets();
    }

    private void setStatus(Component message, int color) {
        status = message;
        statusColor = color;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Escape while typing only unfocuses the caption box. A second Escape falls through to
        // super and closes the screen.
        if (event.isEscape() && captionBox.isFocused()) {
            captionBox.setFocused(false);
            setFocused(null);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Closing always opens a new phone screen instead of returning to the game.
        minecraft.gui.setScreen(new PhoneScreen());
    }
}
