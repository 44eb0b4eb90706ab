/*
 * Shows one feed post full-screen, with image paging, an author header, like and comment counters,
 * the caption, a footer status line and an optional comments panel on the right. Each render pass
 * works out the layout and stores the hit positions (image bounds, arrow x, header and icon spots,
 * and the panel's hit list) in fields that mouseClicked reads, so clicks use the geometry of the
 * latest frame. Network calls return futures whose callbacks run on the Minecraft executor and
 * update the shared fields such as comments, status, busy and sending. A single menu field holds
 * the post, comment or report menu, and confirm items need a second click. Closing returns to the
 * phone screen on returnApp.
 */
package tr.com.taltaria.cubora.client.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.lwjgl.glfw.GLFW;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.client.net.RemoteImages;

/**
 * Full-screen photo view with a comments panel on the right, opened from
 * the comment icon.
 */
public class PhotoViewScreen extends Screen {
    /**
     * TOP is the header band: the image area starts below it, the comment list is clipped from it,
     * and the post menu opens at it. BOTTOM reserves room under the image for the icons, the
     * caption and the footer.
     */
    private static final int TOP = 22;
    private static final int BOTTOM = 44;

    /**
     * Menu rows are 14 px tall and 140 px wide, anchored by their right edge (menuRight). ARROW_W
     * is the width of each arrow's click zone and also the offset of the author name after the
     * avatar.
     */
    private static final int MENU_ROW_H = 14;
    private static final int MENU_W = 140;
    private static final int ARROW_W = 16;

    /**
     * MAX_COMMENT caps the characters the comment box accepts; COMMENT_FACE is the avatar size in
     * a comment row.
     */
    private static final int MAX_COMMENT = 100;
    private static final int COMMENT_FACE = 8;
    private static final int COMMENT_GAP = 6;

    /** Dark backdrop behind the comments panel. */
    private static final int COLOR_PANEL = 0xF0101318;

    /** Reasons sent to the API; labels resolve through {@code report.cubora.reason.*}. */
    private static final String[] REPORT_REASONS = {
            "nsfw", "violence", "hate", "spam", "personal_info", "other"
    };

    /**
     * view is shared with the feed, so the like and comment counts written here show up wherever
     * the same PostView is drawn. image is the shown index, kept within 0..imageCount-1 by every
     * change to it.
     */
    private final FeedView.PostView view;
    private final String returnApp;
    private int image;

    /**
     * These fields, and the header and icon positions below, are written on each render and read
     * by mouseClicked, so a click before the first frame sees zeros.
     */
    private int imageY0;
    private int imageY1;
    private int prevX;
    private int nextX;
    /** Like/comments icons under the image. */
    private int heartX;
    /**
     * The comment icon shares heartY with the heart.
     */
    private int heartY;
    private int commentsX;

    /** Author header: avatar + name open the author's profile; the ⋯ button opens the post menu. */
    private int nameX;
    /**
     * nameW covers the avatar slot (ARROW_W) plus the title's width, so clicking the avatar or the
     * name opens the profile.
     */
    private int nameW;
    private int menuButtonX;
    /**
     * menu is null while no menu is open; armed is the confirm item waiting for its second click;
     * busy blocks menu activation while a post-level request runs.
     */
    private List<MenuItem> menu;
    private int menuRight;
    private int menuTop;
    private MenuItem armed;
    private boolean busy;
    /**
     * A non-null status replaces the footer hint until setStatus(null, 0) clears it.
     */
    private Component status;
    private int statusColor;

    /** Whether the comments panel is shown on the right. */
    private boolean panelOpen;
    /**
     * comments collects every page loaded so far; panelHits is rebuilt on each frame the panel is
     * drawn. commentsNext is the cursor for the next page, and commentsLoaded tells "loaded but
     * empty" apart from "not yet loaded".
     */
    private final List<CuboraApi.Comment> comments = new ArrayList<>();
    private final List<FeedView.Hit> panelHits = new ArrayList<>();
    private String commentsNext;
    private boolean commentsLoading;
    private boolean commentsLoaded;
    private Component commentsError;
    private float commentScroll;
    private float commentMaxScroll;
    private boolean sending;
    private boolean canComment;
    private EditBox commentBox;

    /**
     * Opens with the comments panel closed.
     */
    PhotoViewScreen(FeedView.PostView view, String returnApp) {
        this(view, returnApp, false);
    }

    /** Opens straight into the comments panel when {@code showComments}. */
    PhotoViewScreen(FeedView.PostView view, String returnApp, boolean showComments) {
        // The author's name becomes the title, which the header draws and measures for nameW.
        super(Component.literal(view.post.author().name()));
        this.view = view;
        this.returnApp = returnApp;
        this.panelOpen = showComments;
    }

    /**
     * Runs again on each resize and on each panel toggle through rebuildWidgets, so every setting
     * here must be rebuilt from fields rather than from widget state.
     */
    @Override
    protected void init() {
        // Recreated on every resize: keep the in-progress draft.
        String draft = commentBox != null ? commentBox.getValue() : "";
        commentBox = new EditBox(font, panelX0() + 6, height - 24, panelW() - 12, 18,
                Component.translatable("comments.cubora.title"));
        commentBox.setMaxLength(MAX_COMMENT);
        commentBox.setValue(draft);

        // Commenting needs a signed-in account and a post whose status is null or "visible"; for
        // any other status the box becomes read-only and shows the disabled hint.
        canComment = !CuboraApi.isAnonymous()
                && (view.post.status() == null || view.post.status().equals("visible"));
        // sending is checked as well, so a resize during a send cannot make the box editable again
        // early.
        commentBox.setEditable(canComment && !sending);
        commentBox.setHint(Component.translatable(
                canComment ? "comments.cubora.hint" : "comments.cubora.hint_disabled"));
        // The box is always added and only hidden, so toggling the panel just flips its visibility
        // on the next init.
        commentBox.visible = panelOpen;
        addRenderableWidget(commentBox);

        // Only the first open fetches. The commentsLoading guard stops a second request when init
        // reruns while a load is still in flight.
        if (panelOpen && !commentsLoaded && !commentsLoading) {
            loadComments(null);
        }
    }

    /**
     * One third of the width, clamped to 140..200; e.g. a width of 480 gives 160, 900 gives 200,
     * and 300 gives 140.
     */
    private int panelW() {
        return Math.min(200, Math.max(140, this.width / 3));
    }

    private int panelX0() {
        return this.width - panelW();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * A translucent black layer covers the whole screen, then the panel's darker backdrop is drawn
     * over its strip when the panel is open.
     */
    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, this.width, this.height, 0xE6000000);
        if (panelOpen) {
            graphics.fill(panelX0(), 0, this.width, this.height, COLOR_PANEL);
        }
    }

    /**
     * super draws the widgets (the comment box) first; the image, the header, the panel and the
     * menu are drawn after them.
     */
    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // With the panel open the image is centered in the space to its left.
        int areaW = panelOpen ? panelX0() : this.width;
        int maxW = areaW - 40;
        int maxH = this.height - TOP - BOTTOM;
        CuboraApi.FeedPost post = view.post;
        int imageW = post.imageWidth(image);
        int imageH = post.imageHeight(image);
        // The scale fits the image inside both limits while keeping its aspect ratio; e.g. maxW
        // 400, maxH 200 and a 1000×500 image give min(0.4, 0.4) = 0.4 and a 400×200 draw. Small
        // images are enlarged the same way.
        double scale = Math.min((double) maxW / imageW, (double) maxH / imageH);
        int drawW = (int) (imageW * scale);
        int drawH = (int) (imageH * scale);
        int x = (areaW - drawW) / 2;
        int y = TOP + (maxH - drawH) / 2;

        // The small variant is drawn first and the large one over it at the same rectangle, so the
        // small one shows until the large one is ready. The loading text appears only when neither
        // is ready.
        RemoteImages.State small = RemoteImages.draw(
                graphics, post.id(), CuboraApi.FeedPost.variant(image, 's'), x, y, drawW, drawH);
        RemoteImages.State large = RemoteImages.draw(
                graphics, post.id(), CuboraApi.FeedPost.variant(image, 'l'), x, y, drawW, drawH);
        if (small != RemoteImages.State.READY && large != RemoteImages.State.READY) {
            graphics.centeredText(font, Component.translatable("feed.cubora.loading"),
                    x + drawW / 2, y + drawH / 2 - 4, FeedView.COLOR_MUTED);
        }

        // Picture bounds for the arrow clicks.
        imageY0 = y;
        imageY1 = y + drawH;

        // Arrow zones sit 4 px outside each side of the image. They are set even for single
        // images, but clicks on them are guarded by the index checks.
        prevX = x - ARROW_W - 4;
        nextX = x + drawW + 4;
        if (post.imageCount() > 1) {
            int arrowY = y + drawH / 2 - 8;
            boolean hoverPrev = mouseX >= prevX && mouseX < prevX + ARROW_W
                    && mouseY >= y && mouseY < y + drawH;
            boolean hoverNext = mouseX >= nextX && mouseX < nextX + ARROW_W
                    && mouseY >= y && mouseY < y + drawH;
            if (image > 0) {
                drawArrow(graphics, "<", prevX + ARROW_W / 2, arrowY, hoverPrev);
            }
            if (image < post.imageCount() - 1) {
                drawArrow(graphics, ">", nextX + ARROW_W / 2, arrowY, hoverNext);
            }

            // Dots are 4 px squares at a 6 px pitch, so the row is count*6-2 wide; e.g. 3 images
            // give 16 px, centered along the image's bottom edge.
            int dotsW = post.imageCount() * 6 - 2;
            int dotX = x + (drawW - dotsW) / 2;
            for (int i = 0; i < post.imageCount(); i++) {
                graphics.fill(dotX + i * 6, y + drawH - 7, dotX + i * 6 + 4, y + drawH - 3,
                        i == image ? 0xFFFFFFFF : 0x80FFFFFF);
            }
        }

        // Author header: avatar + name open the profile, the ⋯ button the post menu.
        Faces.draw(graphics, view.post.author().uuid(), x, 6, 12);
        nameX = x;
        nameW = ARROW_W + font.width(title);
        graphics.text(font, title, x + ARROW_W, 8, FeedView.COLOR_TEXT);
        // The ⋯ button is right-aligned to the image and turns the accent color while a menu sits
        // at TOP, which is where openMainMenu places it.
        menuButtonX = x + drawW - 12;
        graphics.text(font, "\u22ef", menuButtonX + 2, 8,
                menu != null && menuTop == TOP ? FeedView.COLOR_ACCENT : FeedView.COLOR_TEXT);
        // Posts that carry a status show the review badge in the error color instead of the age.
        Component age = view.post.status() != null
                ? FeedView.reviewBadge(view.post)
                : FeedView.relativeTime(view.post.createdAt());
        graphics.text(font, age, menuButtonX - 6 - font.width(age), 8,
                view.post.status() != null ? FeedView.COLOR_ERROR : FeedView.COLOR_MUTED);

        // Like + comment icons; the comment one opens the panel. Caption beside them.
        int textY = y + drawH + 6;
        // The icon positions are recorded for mouseClicked. The comment icon is 40 px right of the
        // heart, and the caption starts 80 px in, wraps to drawW-80 and shows at most two lines.
        heartX = x;
        heartY = textY;
        Component heart = Component.literal("❤ " + view.likes);
        graphics.text(font, heart, x, textY, view.liked ? FeedView.COLOR_LIKED : FeedView.COLOR_TEXT);
        commentsX = x + 40;
        graphics.text(font, Component.literal("✎ " + view.comments), commentsX, textY,
                panelOpen ? FeedView.COLOR_ACCENT : FeedView.COLOR_TEXT);
        List<FormattedCharSequence> lines = font.split(Component.literal(view.post.caption()), drawW - 80);
        int lineY = textY;
        for (int i = 0; i < Math.min(2, lines.size()); i++) {
            graphics.text(font, lines.get(i), x + 80, lineY, FeedView.COLOR_TEXT);
            lineY += 10;
        }

        // The status, if any, takes the footer's place; otherwise albums get their own hint naming
        // the image paging.
        Component footer = status != null ? status : Component.translatable(
                post.imageCount() > 1 ? "feed.cubora.viewer_hint_album" : "feed.cubora.viewer_hint");
        graphics.centeredText(font, footer, areaW / 2, this.height - 12,
                status != null ? statusColor : FeedView.COLOR_MUTED);

        // Cleared before the panel re-adds its hits, so a closed panel leaves no stale click
        // targets.
        panelHits.clear();
        if (panelOpen) {
            extractPanel(graphics);
        }

        // The menu is drawn last so it sits above the panel and the image.
        if (menu != null) {
            extractMenu(graphics, mouseX, mouseY);
        }
    }

    /**
     * Translating to the center and then scaling by 2 draws the glyph at double size centered on
     * centerX; push/pop keeps the scale from leaking into later draws.
     */
    private void drawArrow(GuiGraphicsExtractor graphics, String arrow, int centerX, int y, boolean hovered) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(centerX, y);
        graphics.pose().scale(2.0f, 2.0f);
        graphics.centeredText(font, arrow, 0, 0, hovered ? FeedView.COLOR_ACCENT : FeedView.COLOR_TEXT);
        graphics.pose().popMatrix();
    }

    /**
     * Draws the header with the count and a close button, then the clipped and scrolled comment
     * list, a status message, an automatic next-page load and the scrollbar.
     */
    private void extractPanel(GuiGraphicsExtractor graphics) {
        int px = panelX0();
        int pw = panelW();
        graphics.text(font,
                Component.translatable("comments.cubora.title_count", view.comments),
                px + 6, 8, FeedView.COLOR_TEXT);
        graphics.text(font, "✕", this.width - 6 - font.width("✕"), 8, FeedView.COLOR_MUTED);
        // The close hit is a 16×14 box in the top-right corner.
        panelHits.add(new FeedView.Hit(this.width - 16, 4, 16, 14, this::togglePanel));

        // The list ends at height-30, leaving room for the comment box placed at height-24 in
        // init.
        int bottom = this.height - 30;
        int textW = pw - 12 - COMMENT_FACE - 4;

        graphics.enableScissor(px, TOP, this.width, bottom);
        int contentH = 0;
        for (CuboraApi.Comment comment : comments) {
            List<FormattedCharSequence> body = font.split(Component.literal(comment.body()), textW);
            // Each row is a 10 px header line plus 9 px per body line, followed by a 6 px gap;
            // e.g. a two-line comment takes 28 + 6 = 34 px.
            int rowH = 10 + body.size() * 9;
            int rowY = TOP + contentH - (int) commentScroll;
            // Only rows that overlap the visible band are drawn, but every row is measured so
            // contentH is the full height.
            if (rowY + rowH > TOP && rowY < bottom) {
                extractComment(graphics, comment, body, px + 6, rowY, pw - 12, TOP, bottom);
            }
            contentH += rowH + 6;
        }
        // Re-clamping each frame keeps the scroll in range after the list shrinks, for instance
        // after a deletion.
        this.commentMaxScroll = Math.max(0, contentH - (bottom - TOP));
        this.commentScroll = Math.clamp(this.commentScroll, 0, this.commentMaxScroll);

        // An error wins over loading, which wins over the "no comments" text shown once a load
        // returned nothing.
        Component message = commentsError != null ? commentsError
                : commentsLoading ? Component.translatable("feed.cubora.loading")
                : commentsLoaded && comments.isEmpty() ? Component.translatable("comments.cubora.empty")
                : null;
        if (message != null) {
            // With no comments the message is centered vertically; otherwise it follows the last
            // row, so a loading text appears where the next page will go.
            int my = comments.isEmpty() ? (TOP + bottom) / 2 - 4 : TOP + contentH - (int) commentScroll;
            for (FormattedCharSequence line : font.split(message, pw - 12)) {
                graphics.centeredText(font, line, px + pw / 2, my,
                        commentsError != null ? FeedView.COLOR_ERROR : FeedView.COLOR_MUTED);
                my += 10;
            }
            // The retry area covers the 20 px above the line after the message. It reloads the
            // first page when nothing is loaded, and otherwise the page at the saved cursor.
            if (commentsError != null) {
                panelHits.add(new FeedView.Hit(px, my - 20, pw, 20,
                        () -> loadComments(comments.isEmpty() ? null : commentsNext)));
            }
        }
        // Scrolling to within 30 px of the end loads the next page from inside rendering; the
        // loading and error checks keep this to one request at a time and stop it from looping on
        // failure.
        if (commentsNext != null && !commentsLoading && commentsError == null
                && this.commentScroll >= this.commentMaxScroll - 30) {
            loadComments(commentsNext);
        }

        FeedView.drawScrollbar(graphics, this.width - 1, TOP, bottom - TOP,
                contentH, this.commentScroll, this.commentMaxScroll);
        graphics.disableScissor();
    }

    /**
     * Hit zones are added only when the whole header line lies inside the clip, so rows that are
     * partly hidden cannot be clicked.
     */
    private void extractComment(GuiGraphicsExtractor graphics, CuboraApi.Comment comment,
             List<FormattedCharSequence> body, int x, int y, int w, int clipTop, int clipBottom) {
        Faces.draw(graphics, comment.author().uuid(), x, y, COMMENT_FACE);
        int textX = x + COMMENT_FACE + 4;
        Component name = Component.literal(comment.author().name());
        graphics.text(font, name, textX, y, FeedView.COLOR_ACCENT);
        // ⋯ at the right, then the age before it.
        int dotsX = x + w - font.width("⋯");
        // The comment menu opens anchored at the row's right edge, one line below the header.
        graphics.text(font, "⋯", dotsX, y, FeedView.COLOR_MUTED);
        Component age = FeedView.relativeTime(comment.createdAt());
        graphics.text(font, age, dotsX - 4 - font.width(age), y, FeedView.COLOR_MUTED);
        if (y >= clipTop && y + 9 <= clipBottom) {
            panelHits.add(new FeedView.Hit(x, y, textX - x + font.width(name), 9,
                    () -> openProfile(comment.author())));
            panelHits.add(new FeedView.Hit(dotsX - 3, y - 1, font.width("⋯") + 6, 11,
                    () -> openCommentMenu(comment, x + w, y + 10)));
        }
        int lineY = y + 10;
        for (FormattedCharSequence line : body) {
            graphics.text(font, line, textX, lineY, FeedView.COLOR_TEXT);
            lineY += 9;
        }
    }

    /**
     * A 1 px border is drawn first, then one row per item; the armed row shows the confirm label
     * in the error color.
     */
    private void extractMenu(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        int menuX = menuRight - MENU_W;
        graphics.fill(menuX - 1, menuTop - 1, menuRight + 1, menuTop + menu.size() * MENU_ROW_H + 1, 0xFF3A3F4F);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.get(i);
            int rowY = menuTop + i * MENU_ROW_H;
            boolean hovered = mouseX >= menuX && mouseX < menuRight
                    && mouseY >= rowY && mouseY < rowY + MENU_ROW_H;
            graphics.fill(menuX, rowY, menuRight, rowY + MENU_ROW_H, hovered ? 0xFF2A2F3D : 0xFF161922);
            Component label = item == armed ? Component.translatable("menu.cubora.confirm") : item.label;
            graphics.text(font, label, menuX + 6, rowY + 3,
                    item.danger || item == armed ? FeedView.COLOR_ERROR : FeedView.COLOR_TEXT);
        }
    }

    /**
     * Only the left button is handled. An open menu takes every click: a click on a row activates
     * it, any other click closes the menu, and neither reaches the rest of the screen.
     */
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (event.button() != 0) {
            return false;
        }
        double mx = event.x();
        double my = event.y();

        if (menu != null) {
            // Row index from the y offset; e.g. menuTop 22 and a click at y 50 give floor(28 / 14)
            // = 2, the third item.
            int index = (int) Math.floor((my - menuTop) / MENU_ROW_H);
            if (mx >= menuRight - MENU_W && mx < menuRight && index >= 0 && index < menu.size()) {
                activate(menu.get(index));
            } else {
                closeMenu();
            }
            return true;
        }

        // Clicks in the panel strip try the panel hits first and then fall through to the widgets,
        // such as the comment box.
        if (panelOpen && mx >= panelX0()) {
            if (FeedView.Hit.dispatch(panelHits, mx, my)) {
                return true;
            }
            return super.mouseClicked(event, doubleClick);
        }

        // Any click outside the panel takes focus from the comment box, so the arrow keys page
        // images again.
        commentBox.setFocused(false);
        setFocused(null);

        // The author header: the ⋯ button opens the menu, the name/avatar the profile.
        if (mx >= menuButtonX && mx < menuButtonX + 12 && my >= 4 && my < 20) {
            openMainMenu();
            return true;
        }
        if (mx >= heartX && mx < heartX + 36 && my >= heartY - 2 && my < heartY + 10) {
            FeedView.toggleLike(view);
            return true;
        }
        if (mx >= commentsX && mx < commentsX + 36 && my >= heartY - 2 && my < heartY + 10) {
            togglePanel();
            return true;
        }
        if (mx >= nameX && mx < nameX + nameW && my >= 4 && my < 20) {
            openProfile(view.post.author());
            return true;
        }

        if (my >= imageY0 && my < imageY1) {
            if (mx >= prevX && mx < prevX + ARROW_W && image > 0) {
                image--;
                return true;
            }
            if (mx >= nextX && mx < nextX + ARROW_W && image < view.post.imageCount() - 1) {
                image++;
                return true;
            }
        }
        // A double-click that no target took likes the post, but never unlikes it.
        if (doubleClick && !view.liked) {
            FeedView.toggleLike(view);
            return true;
        }
        return false;
    }

    /**
     * Over the panel a positive scrollY (wheel up) lowers the offset by SCROLL_STEP per notch,
     * clamped to the range measured on the last frame.
     */
    @Override
    public boolean mouseScrolled(double x, double y, double scrollX, double scrollY) {
        if (panelOpen && x >= panelX0()) {
            this.commentScroll = Math.clamp(
                    this.commentScroll - (float) scrollY * FeedView.SCROLL_STEP, 0, this.commentMaxScroll);
            return true;
        }
        return super.mouseScrolled(x, y, scrollX, scrollY);
    }

    /**
     * rebuildWidgets reruns init, which shows or hides the box and fetches the first page the
     * first time the panel opens.
     */
    private void togglePanel() {
        panelOpen = !panelOpen;
        closeMenu();
        rebuildWidgets();
        if (panelOpen && canComment) {
            this.setFocused(commentBox);
        }
    }

    /** When the viewer was opened from a profile, the new profile keeps that profile's way back. */
    private void openProfile(CuboraApi.Author author) {
        String back = returnApp.equals("profile") ? ProfileView.returnApp() : returnApp;
        ProfileView.show(author.uuid(), author.name(), back);
        minecraft.gui.setScreen(new PhoneScreen("profile"));
    }

    // --- Comments ---

    private void loadComments(String before) {
        // A null cursor means the first page, which replaces the list on success; any other cursor
        // appends. On failure the loaded comments stay and only the error is set.
        commentsLoading = true;
        commentsError = null;
        CuboraApi.comments(view.post.id(), before).whenCompleteAsync((page, error) -> {
            commentsLoading = false;
            if (error != null) {
                commentsError = FeedView.errorMessage(error);
                return;
            }
            if (before == null) {
                comments.clear();
            }
            comments.addAll(page.comments());
            commentsNext = page.next();
            commentsLoaded = true;
        }, minecraft);
    }

    /**
     * The stripped body is sent; an empty body, a send already in flight or a post that cannot
     * take comments does nothing. On failure the draft stays in the box.
     */
    private void sendComment() {
        String body = commentBox.getValue().strip();
        if (body.isEmpty() || sending || !canComment) {
            return;
        }
        sending = true;
        commentBox.setEditable(false);
        CuboraApi.addComment(view.post.id(), body).whenCompleteAsync((result, error) -> {
            sending = false;
            commentBox.setEditable(true);
            if (error != null) {
                setStatus(FeedView.errorMessage(error), FeedView.COLOR_ERROR);
                return;
            }
            commentBox.setValue("");
            // The new comment goes to the top, the count comes from the server's reply, and the
            // scroll resets so the new comment is in view.
            comments.addFirst(result.comment());
            view.comments = result.comments();
            this.commentScroll = 0;
            setStatus(null, 0);
        }, minecraft);
    }

    // --- Menu ---

    private void openCommentMenu(CuboraApi.Comment comment, int right, int top) {
        // Delete (needing confirmation) is offered to the comment's author, the post's author and
        // admins; report is offered on comments by others. Since own comments always get delete
        // and others' always get report, the menu is never empty.
        String me = CuboraApi.myUuid();
        boolean mine = comment.author().uuid().equals(me);
        List<MenuItem> items = new ArrayList<>();
        if (mine || view.post.author().uuid().equals(me) || CuboraApi.isAdmin()) {
            items.add(new MenuItem("menu.cubora.delete", true, true,
                    () -> deleteComment(comment)));
        }
        if (!mine) {
            items.add(new MenuItem("menu.cubora.report", false, false,
                    () -> openReportMenu("comment", comment.id())));
        }
        showMenu(items, right, top);
    }

    private void deleteComment(CuboraApi.Comment comment) {
        // busy blocks other menu actions until the reply; the comment is removed by id and the
        // count is taken from the server.
        busy = true;
        closeMenu();
        CuboraApi.deleteComment(view.post.id(), comment.id()).whenCompleteAsync((count, error) -> {
            busy = false;
            if (error != null) {
                setStatus(FeedView.errorMessage(error), FeedView.COLOR_ERROR);
                return;
            }
            comments.removeIf(c -> c.id().equals(comment.id()));
            view.comments = count;
            setStatus(Component.translatable("comments.cubora.deleted"), FeedView.COLOR_TEXT);
        }, minecraft);
    }

    private void openMainMenu() {
        // Copy link is offered only for visible posts, approve to admins on any post with a
        // status, hide and ban (ban needing confirmation) to admins on posts by others, delete to
        // the author and admins, and report on posts by others.
        String author = view.post.author().uuid();
        boolean mine = author.equals(CuboraApi.myUuid());
        boolean admin = CuboraApi.isAdmin();
        List<MenuItem> items = new ArrayList<>();
        if (view.post.status() == null || view.post.status().equals("visible")) {
            items.add(new MenuItem("menu.cubora.copy_link", false, false, this::copyLink));
        }
        if (admin && view.post.status() != null) {
            items.add(new MenuItem("menu.cubora.approve", false, false, () -> moderate("visible")));
        }
        if (admin && !mine) {
            items.add(new MenuItem("menu.cubora.hide", true, false, () -> moderate("hidden")));
        }
        if (mine || admin) {
            items.add(new MenuItem("menu.cubora.delete", true, true, this::delete));
        }
        if (!mine) {
            items.add(new MenuItem("menu.cubora.report", false, false, () -> openReportMenu("post", view.post.id())));
        }
        if (admin && !mine) {
            items.add(new MenuItem("menu.cubora.ban", true, true,
                    () -> run(CuboraApi.setBanned(author, true), "menu.cubora.banned", true)));
        }
        showMenu(items, menuButtonX + 12, TOP);
    }

    private void openReportMenu(String targetType, String targetId) {
        // Anonymous users get a login hint instead. Otherwise the report menu replaces the current
        // one at the same anchor (menuRight, menuTop), and each row's lambda captures its own
        // reason.
        if (CuboraApi.isAnonymous()) {
            setStatus(Component.translatable("feed.cubora.login_required"), FeedView.COLOR_ERROR);
            closeMenu();
            return;
        }
        List<MenuItem> items = new ArrayList<>();
        for (String reason : REPORT_REASONS) {
            items.add(new MenuItem("report.cubora.reason." + reason, false, false,
                    () -> run(CuboraApi.report(targetType, targetId, reason),
                            "report.cubora.sent", false)));
        }
        showMenu(items, menuRight, menuTop);
    }

    /**
     * menuRight is at least MENU_W so the left edge stays on screen, and menuTop is raised so
     * every row fits; e.g. a height of 240 and 6 items give a top of at most 240 - 84 - 2 = 154.
     */
    private void showMenu(List<MenuItem> items, int right, int top) {
        menu = items;
        armed = null;
        menuRight = Math.max(MENU_W, right);
        menuTop = Math.min(top, this.height - items.size() * MENU_ROW_H - 2);
    }

    /**
     * The first click on a confirm item arms it and the second one runs it; clicking a different
     * confirm item arms that one instead. While busy, clicks do nothing.
     */
    private void activate(MenuItem item) {
        if (busy) {
            return;
        }
        if (item.confirm && armed != item) {
            armed = item;
            return;
        }
        item.action().run();
    }

    /**
     * The link is Constants.WEB_BASE followed by "/p/" and the post id.
     */
    private void copyLink() {
        minecraft.keyboardHandler.setClipboard(
                Constants.WEB_BASE + "/p/" + view.post.id());
        closeMenu();
        setStatus(Component.translatable("menu.cubora.link_copied"), FeedView.COLOR_TEXT);
    }

    private void delete() {
        run(CuboraApi.deletePost(view.post.id()), "menu.cubora.deleted", true);
    }

    /**
     * "visible" reports as approved; any other status reports as hidden.
     */
    private void moderate(String status) {
        run(CuboraApi.setPostStatus(view.post.id(), status),
                "menu.cubora." + (status.equals("visible") ? "approved" : "hidden"), true);
    }

    /**
     * Shared path for post-level requests. The menu closes and a loading status shows at once. On
     * success a removing action drops the post from the feed, shows a toast and closes the viewer
     * if it is still the current screen; other actions show the success text in the footer.
     */
    private void run(CompletableFuture<Void> action, String successKey, boolean removes) {
        busy = true;
        closeMenu();
        setStatus(Component.translatable("feed.cubora.loading"), FeedView.COLOR_MUTED);
        action.whenCompleteAsync((ignored, error) -> {
            busy = false;
            if (error != null) {
                setStatus(FeedView.errorMessage(error), FeedView.COLOR_ERROR);
                return;
            }
            Component message = Component.translatable(successKey);
            if (removes) {
                FeedView.removePost(view.post.id());
                FeedView.showToast(message);
                if (minecraft.gui.screen() == this) {
                    onClose();
                }
            } else {
                setStatus(message, FeedView.COLOR_TEXT);
            }
        }, minecraft);
    }

    /**
     * A null message brings the footer hint back.
     */
    private void setStatus(Component message, int color) {
        this.status = message;
        this.statusColor = color;
    }

    private void closeMenu() {
        menu = null;
        armed = null;
    }

    /**
     * Escape works in layers: it closes the menu, then unfocuses the box, then leaves the screen.
     * Enter sends only while the box has focus, and the left and right arrows page images only
     * while neither the box nor a menu holds the keys.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.isEscape()) {
            if (menu != null) {
                closeMenu();
            } else if (commentBox.isFocused()) {
                commentBox.setFocused(false);
                setFocused(null);
            } else {
                onClose();
            }
            return true;
        }
        if (commentBox.isFocused() && event.isConfirmation()) {
            sendComment();
            return true;
        }
        if (!commentBox.isFocused() && menu == null) {
            if (event.key() == GLFW.GLFW_KEY_LEFT && image > 0) {
                image--;
                return true;
            }
            if (event.key() == GLFW.GLFW_KEY_RIGHT && image < view.post.imageCount() - 1) {
                image++;
                return true;
            }
        }
        return super.keyPressed(event);
    }

    /**
     * Always goes back to the phone on the app it was opened from.
     */
    @Override
    public void onClose() {
        minecraft.gui.setScreen(new PhoneScreen(returnApp));
    }

    /** One menu row; {@code confirm} entries need a second tap. */
    private record MenuItem(Component label, boolean danger, boolean confirm, Runnable action) {
        /**
         * Turns a translation key into the label.
         */
        MenuItem(String key, boolean danger, boolean confirm, Runnable action) {
            this(Component.translatable(key), danger, confirm, action);
        }
    }
}
