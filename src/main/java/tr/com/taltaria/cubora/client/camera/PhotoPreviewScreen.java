/*
 * Shows a freshly processed photo behind a fading white flash and lets the player pick a filter,
 * type a caption, and share, retake or keep the shot. The preview is one dynamic texture under a
 * fixed identifier; each finished filter render swaps it out. Filter renders run through
 * PhotoProcessor.applyFilterAsync and finish on the client thread, chaining until the applied
 * filter catches up with the selection. The uploading and filtering flags gate the buttons.
 * Ownership of the photo's original image passes from removed() to a pending render callback when
 * the screen closes mid-render.
 */
package tr.com.taltaria.cubora.client.camera;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletionException;
import java.util.stream.Stream;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Util;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.client.net.ApiException;
import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.client.phone.FeedView;
import tr.com.taltaria.cubora.client.phone.GalleryScreen;
import tr.com.taltaria.cubora.client.phone.PhoneScreen;

/**
 * Post-capture screen: the photo with a fade-in flash, a filter selector,
 * an optional caption and a Share / Retake / Keep row. Retake deletes the
 * photo directory and reopens camera mode, keep opens the gallery, share
 * uploads through {@link CuboraApi} and reports the result in chat.
 */
public class PhotoPreviewScreen extends Screen {
    /**
     * A single fixed identifier means only one preview texture exists, so each swap releases the
     * old one before registering the new one.
     */
    private static final Identifier TEXTURE_ID = Constants.id("dynamic/photo_preview");
    private static final long FLASH_MS = 300L;
    private static final int BUTTON_W = 90;
    private static final int BUTTON_GAP = 6;
    private static final int FOOTER = 88;
    private static final int MAX_CAPTION = 100;
    private static final int ARROW_W = 20;

    private PhotoProcessor.Photo photo;
    /**
     * Captured at construction, so the flash in extractRenderState counts from when the screen was
     * created, not from each init.
     */
    private final long openedAt = Util.getMillis();
    /**
     * init can run again when the screen is rebuilt, and this flag keeps the texture from being
     * registered twice.
     */
    private boolean textureRegistered;
    /**
     * Kept outside the EditBox so a rebuilt box can be refilled with what was already typed.
     */
    private String caption = "";
    private boolean uploading;
    /** Status line under the buttons (upload progress / error); null hides it. */
    private Component status;
    private int statusColor;
    /** The filter currently highlighted (selection), and the one the
     *  preview/files already show (may momentarily lag behind). */
    private PhotoFilter filter = PhotoFilter.NONE;
    private PhotoFilter appliedFilter = PhotoFilter.NONE;
    /**
     * True while an async render is outstanding; removed() reads it to decide whether it may close
     * the original image itself.
     */
    private boolean filtering;
    /**
     * Set by removed() so a render callback that lands afterwards cleans up instead of touching
     * the texture manager.
     */
    private boolean closed;

    private EditBox captionBox;
    private Button previousFilterButton;
    private Button filterButton;
    private Button nextFilterButton;
    private Button shareButton;
    private Button retakeButton;
    private Button keepButton;

    public PhotoPreviewScreen(PhotoProcessor.Photo photo) {
        super(Component.translatable("screen.cubora.photo_preview"));
        this.photo = photo;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        if (!this.textureRegistered) {
            this.minecraft.getTextureManager().register(
                TEXTURE_ID,
                new DynamicTexture(() -> "Cubora photo preview", this.photo.preview()));
            this.textureRegistered = true;
        }

        // With these constants contentW is 3*90 + 2*6 = 282, and x0 centres that width on screen.
        int contentW = BUTTON_W * 3 + BUTTON_GAP * 2;
        int x0 = (this.width - contentW) / 2;
        int y = this.height - FOOTER + BUTTON_GAP;
        // The middle filter button takes what the two arrows leave: 282 - 2*(20+6) = 230.
        int filterW = contentW - 2 * (ARROW_W + BUTTON_GAP);
        this.previousFilterButton = this.addRenderableWidget(
            Button.builder(Component.literal("<"), b -> selectFilter(this.filter.next(-1)))
                .bounds(x0, y, ARROW_W, 20).build());
        // Clicking the label itself steps forward, the same as the ">" button.
        this.filterButton = this.addRenderableWidget(
            Button.builder(Component.empty(), b -> selectFilter(this.filter.next(1)))
                .bounds(x0 + ARROW_W + BUTTON_GAP, y, filterW, 20).build());
        this.nextFilterButton = this.addRenderableWidget(
            Button.builder(Component.literal(">"), b -> selectFilter(this.filter.next(1)))
                .bounds(x0 + contentW - ARROW_W, y, ARROW_W, 20).build());
        y += 20 + BUTTON_GAP;

        this.captionBox = new EditBox(this.font, x0, y, contentW, 20, Component.translatable("screen.cubora.caption"));
        this.captionBox.setMaxLength(MAX_CAPTION);
        this.captionBox.setHint(Component.translatable("screen.cubora.caption_hint"));
        this.captionBox.setValue(this.caption);
        this.captionBox.setResponder(value -> this.caption = value);
        this.addRenderableWidget(this.captionBox);
        this.setInitialFocus(this.captionBox);
        y += 20 + BUTTON_GAP;

        this.shareButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.cubora.share"),
            b -> share()).bounds(x0, y, BUTTON_W, 20).build());
        this.retakeButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.cubora.retake"),
            b -> retake()).bounds(x0 + BUTTON_W + BUTTON_GAP, y, BUTTON_W, 20).build());
        this.keepButton = this.addRenderableWidget(Button.builder(Component.translatable("screen.cubora.keep"),
            b -> keep()).bounds(x0 + 2 * (BUTTON_W + BUTTON_GAP), y, BUTTON_W, 20).build());

        // Must run after all widgets exist, because updateWidgets dereferences every button and
        // the caption box.
        updateWidgets();
    }

    /** Switches the highlighted filter and starts/updates the render. */
    private void selectFilter(PhotoFilter next) {
        this.filter = next;
        updateWidgets();
        // While a render is in flight only the selection moves; the render's callback calls
        // renderFilter again and picks up the latest choice.
        if (!this.filtering) {
            renderFilter();
        }
    }

    /**
     * Re-renders the photo files for {@link #filter} off-thread, chaining
     * while the selection keeps moving, then swaps the preview texture.
     * On a failed render the selection falls back to the applied one.
     */
    private void renderFilter() {
        // Ends the chain once the preview matches the selection.
        if (this.filter == this.appliedFilter) {
            return;
        }
        // Captured because this.filter can change while the background render runs; appliedFilter
        // must record what was actually rendered.
        PhotoFilter target = this.filter;
        this.filtering = true;
        updateWidgets();
        // Completion is posted to the client executor, so the fields and the texture manager are
        // only touched on the client thread.
        PhotoProcessor.applyFilterAsync(this.photo, target)
            .whenCompleteAsync((result, error) -> {
                this.filtering = false;
                // After removed() the texture is released and nothing will use the result, so the
                // new preview and the original shared by both Photo records are closed here.
                if (this.closed) {
                    if (result != null) {
                        result.preview().close();
                    }
                    // nobody will take the source anymore
                    this.photo.original().close();
                    return;
                }
                if (error != null) {
                    Constants.LOG.warn("Applying filter failed", error);
                    // Reverting the selection keeps filter and appliedFilter equal, so the chain
                    // stops and the label matches the image shown.
                    this.filter = this.appliedFilter;
                    setStatus(Component.translatable("filter.cubora.failed"), 0xFFFF5555);
                    updateWidgets();
                    return;
                }
                this.minecraft.getTextureManager().release(TEXTURE_ID);
                this.photo = result;
                this.appliedFilter = target;
                this.minecraft.getTextureManager().register(
                    TEXTURE_ID,
                    new DynamicTexture(() -> "Cubora photo preview", this.photo.preview()));
                updateWidgets();
                // Starts another render if the selection moved during this one; otherwise it
                // returns at once.
                renderFilter();
            }, this.minecraft);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        // photo preview — fitted into the area above the footer
        int areaW = this.width - 40;
        int areaH = (this.height - FOOTER) - 30;
        // Fits the photo inside the area. For example, a 440x318 screen gives a 400x200 area; an
        // 800x400 photo gets scale min(0.5, 0.5) = 0.5, so it is drawn at 400x200 at px 20, py 20.
        double scale = Math.min((double) areaW / this.photo.width(), (double) areaH / this.photo.height());
        int dw = (int) (this.photo.width() * scale);
        int dh = (int) (this.photo.height() * scale);
        int px = (this.width - dw) / 2;
        int py = 20 + (areaH - dh) / 2;
        // Draws a 2-pixel white border behind the photo.
        g.fill(px - 2, py - 2, px + dw + 2, py + dh + 2, 0xFFFFFFFF);
        // Samples the whole texture (the photo's full size as both region and texture size) and
        // stretches it to dw by dh.
        g.blit(RenderPipelines.GUI_TEXTURED, TEXTURE_ID, px, py, 0, 0, dw, dh, this.photo.width(), this.photo.height(), this.photo.width(), this.photo.height());

        g.centeredText(this.font, this.title, this.width / 2, 6, 0xFFFFFFFF);
        if (this.status != null) {
            g.centeredText(this.font, this.status, this.width / 2, this.height - FOOTER - 8, this.statusColor);
        }

        // Widgets are drawn after the photo, and the flash after the widgets, so the flash covers
        // everything.
        super.extractRenderState(g, mouseX, mouseY, partialTick);

        // camera-flash: full-screen white fade-out
        long elapsed = Util.getMillis() - this.openedAt;
        if (elapsed < FLASH_MS) {
            // Alpha falls linearly; at 150 ms it is 255 * 0.5 = 127, and at 300 ms the overlay
            // stops.
            int alpha = (int) (255 * (1.0F - elapsed / (float) FLASH_MS));
            g.fill(0, 0, this.width, this.height, alpha << 24 | 0x00FFFFFF);
        }
    }

    @Override
    public void removed() {
        // Set first so a render callback that is already queued sees the screen as gone.
        this.closed = true;
        if (this.textureRegistered) {
            this.minecraft.getTextureManager().release(TEXTURE_ID);
            this.textureRegistered = false;
        }
        // With a render pending, its callback closes the original later, so the background thread
        // is not reading an image that has been closed.
        if (!this.filtering) {
            this.photo.original().close();
        }
    }

    private void updateWidgets() {
        // Share, retake and keep wait for both uploads and renders, but the filter arrows lock
        // only during an upload.
        boolean busy = this.uploading || this.filtering;
        this.captionBox.setEditable(!this.uploading);
        this.shareButton.active = !busy;
        this.retakeButton.active = !busy;
        this.keepButton.active = !busy;
        // selection keeps moving while rendering
        this.filterButton.active = !this.uploading;
        this.previousFilterButton.active = !this.uploading;
        this.nextFilterButton.active = !this.uploading;
        this.shareButton.setMessage(Component.translatable(this.uploading ? "screen.cubora.sharing" : "screen.cubora.share"));
        this.filterButton.setMessage(Component.translatable("filter.cubora.label", this.filter.displayName()));
    }

    private void share() {
        if (this.uploading || this.filtering) {
            return;
        }
        this.uploading = true;
        setStatus(Component.translatable("screen.cubora.sharing"), 0xFFAAAAAA);
        updateWidgets();

        // Share is refused while rendering, so the files on disk always hold the applied filter;
        // the caption is stripped of surrounding whitespace.
        CuboraApi.uploadPhoto(this.photo.largeFile(), this.photo.smallFile(), this.caption.strip())
            .whenCompleteAsync((result, error) -> {
                this.uploading = false;
                if (error != null) {
                    Constants.LOG.warn("Photo upload failed", error);
                    setStatus(errorMessage(error), 0xFFFF5555);
                    // The status is always updated, but widgets are refreshed only if this screen
                    // is still the one shown.
                    if (this.minecraft.gui.screen() == this) {
                        updateWidgets();
                    }
                    return;
                }
                FeedView.invalidateAll();
                // The chat message key is built from the result's status, for example
                // share.cubora.result. followed by that status.
                this.minecraft.gui.hud.getChat().addClientSystemMessage(
                    Component.translatable("share.cubora.result." + result.status()));
                if (this.minecraft.gui.screen() == this) {
                    this.minecraft.gui.setScreen(new PhoneScreen());
                }
            }, this.minecraft);
    }

    private void setStatus(Component message, int color) {
        this.status = message;
        this.statusColor = color;
    }

    /** Maps an upload failure onto the localised {@code share.cubora.error.*}
     *  message shown under the buttons. */
    public static Component errorMessage(Throwable error) {
        // Futures wrap failures in CompletionException, so the cause is unwrapped to reach an
        // ApiException.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
            ? error.getCause() : error;
        if (cause instanceof ApiException api) {
            // Example: a 429 ApiException wrapped in a CompletionException yields
            // share.cubora.error.limit; unlisted statuses and any other exception fall back to the
            // generic message.
            return switch (api.status()) {
                case -1 -> Component.translatable("share.cubora.error.network");
                case -2, 401 -> Component.translatable("share.cubora.error.auth");
                case 403 -> Component.translatable("share.cubora.error.banned");
                case 429 -> Component.translatable("share.cubora.error.limit");
                default -> Component.translatable("share.cubora.error.generic");
            };
        }
        return Component.translatable("share.cubora.error.generic");
    }

    private void retake() {
        // Files are deleted before the screen closes; setScreen(null) then triggers removed(),
        // which releases the texture and closes the original.
        deleteQuietly(this.photo.dir());
        this.minecraft.gui.setScreen(null);
        CameraMode.enter(this.minecraft);
    }

    private void keep() {
        this.minecraft.gui.setScreen(new GalleryScreen());
    }

    public static void deleteQuietly(Path dir) {
        // Files.list is not recursive, so only direct children are removed; a subdirectory would
        // make the final delete fail and land in the catch. The stream is closed by
        // try-with-resources.
        try (Stream<Path> files = Files.list(dir)) {
            // Iterating through a cast to Iterable instead of forEach lets the checked IOException
            // from deleteIfExists reach the catch.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.deleteIfExists(file);
            }
            Files.deleteIfExists(dir);
        } catch (IOException e) {
            // Failures are only logged, so the directory may be left partly deleted and callers
            // get no signal.
            Constants.LOG.warn("Could not delete photo {}", dir, e);
        }
    }
}
