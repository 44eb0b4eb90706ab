package tr.com.taltaria.cubora.client.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletionException;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import tr.com.taltaria.cubora.client.net.ApiException;
import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.client.net.RemoteImages;

/**
 * The cubora app's feed: scope tabs (global / following / popular / for review, the
 * last admin-only) over a scrolling list of photo cards - avatar, author, relative
 * time, image, and the like/comment row.
 *
 * <h2>Layout</h2>
 * All card text is drawn at {@link #TEXT_SCALE}, each text draw bracketed by a
 * push/pop of the pose. Wrapping widths are divided by the same scale so lines fill
 * the card once scaled down.
 *
 * <h2>Behavior</h2>
 * The feed tabs stay cached in static slots for the session; the review tab is only
 * offered to admins. The like button is optimistic: press, flip the heart and bump
 * the count at once, and roll both back when the request fails. Images load through
 * {@link RemoteImages} and draw a placeholder until ready. Tapping the photo opens
 * the {@link PhotoViewScreen}.
 */
public final class FeedView {

    /** Draw scale for every piece of feed text. */
    public static final float TEXT_SCALE = 0.75f;

    // ---- layout (logical px) ----

    private static final int TABS_H = 13;
    /** Content inset from the tab area's edges. */
    static final int PAD = 3;
    /** Height of the card header and action rows. */
    private static final int ROW_H = 10;

    static final int LINE_H = 7;
    private static final int FACE = 8;
    private static final int CARD_GAP = 8;

    private static final int MAX_CAPTION_LINES = 3;

    /** Scroll wheel notch, in logical px. */
    static final int SCROLL_STEP = 24;
    private static final long TOAST_MS = 3000;

    // ---- palette ----

    static final int COLOR_TEXT = 0xFFFFFFFF;
    static final int COLOR_MUTED = 0xFF9EA3B0;
    static final int COLOR_LIKED = 0xFFFF4D6D;
    static final int COLOR_ACCENT = 0xFF3B6FD8;

    static final int COLOR_IMAGE_BG = 0xFF05070C;
    static final int COLOR_ERROR = 0xFFFF7777;

    /**
     * Remote feed state per scope. Static so the lists survive switching scopes,
     * leaving the app and new FeedView instances.
     */
    private static final PostList GLOBAL = new PostList("global", null);
    private static final PostList FOLLOWING = new PostList("following", null);
    private static final PostList POPULAR = new PostList("popular", null);
    private static final PostList REVIEW = new PostList("review", null);

    /** The tab shown this session; static for the same reason the lists are. */
    private static PostList active = GLOBAL;

    private static Component toast;
    private static long toastUntil;

    private final List<Hit> hits = new ArrayList<>();
    private final Consumer<String> navigate;

    public FeedView(Consumer<String> navigate) {
        this.navigate = navigate;
    }

    /** Refreshes the shown scope only if it is stale. */
    public void onOpen() {
        if (active.isStale()) {
            active.refresh();
        }
    }

    /** Manual refresh: always refetches the shown scope. */
    public void refresh() {
        active.refresh();
    }

    /** Drops the cached feed lists and profile state. */
    public static void invalidateAll() {
        GLOBAL.invalidate();
        FOLLOWING.invalidate();
        POPULAR.invalidate();
        REVIEW.invalidate();
        ProfileView.invalidate();
    }

    /**
     * Removes a post from every cached feed list and the profile grids. Static because
     * it is called from a PhotoViewScreen, which has no FeedView of its own.
     */
    static void removePost(String postId) {
        GLOBAL.remove(postId);
        FOLLOWING.remove(postId);
        POPULAR.remove(postId);
        REVIEW.remove(postId);
        ProfileView.removePost(postId);
    }

    // ---- rendering ----

    public void extract(GuiGraphicsExtractor graphics, Font font, int mouseX, int mouseY,
            int x0, int y0, int x1, int y1) {
        // Hit regions are rebuilt every frame, so a click always acts on what was last drawn.
        hits.clear();
        // If admin rights are gone while the review tab is still the active one, fall back to
        // global.
        if (active == REVIEW && !CuboraApi.isAdmin()) active = GLOBAL;

        extractTabs(graphics, font, x0, y0, x1);

        int top = y0 + TABS_H;
        int viewH = y1 - top;
        int cardW = (x1 - x0) - 2 * PAD;

        // The scissor only clips drawing, not clicks, which is why extractCard clamps its hit
        // regions to the scroll area itself.
        graphics.enableScissor(x0, top, x1, y1);
        int contentH = 0;
        for (PostView view : active.posts) {
            int cardH = cardHeight(font, view, cardW);
            // Heights are summed for every post, including off-screen ones, because contentH feeds
            // maxScroll and the scrollbar. Only cards overlapping [top, y1) are drawn, and the
            // scissor trims partial ones.
            int cardY = top + contentH - (int) active.scroll;
            if (cardY + cardH > top && cardY < y1) {
                extractCard(graphics, font, view, x0 + PAD, cardY, cardW, top, y1);
            }
            contentH += cardH + CARD_GAP;
        }
        // Status below the content (empty hint / loading / error with retry),
        // centered in the view when there are no posts.
        Component status = statusMessage(active, "feed.cubora.empty_" + active.scope);
        // Twenty px are reserved below the cards for the status line and its retry region. The
        // scroll is clamped afterwards because the list may have shrunk since the last frame.
        active.maxScroll = Math.max(0, contentH + (status != null ? 20 : 0) - viewH);
        active.scroll = Math.clamp(active.scroll, 0, active.maxScroll);

        if (status != null) {
            // With no posts, the status is vertically centered in the view; otherwise it sits just
            // under the last card.
            int y = active.posts.isEmpty() ? top + viewH / 2 - 4 : top + contentH - (int) active.scroll;
            drawWrapped(graphics, font, status, x0 + PAD, y, x1 - x0 - 2 * PAD,
                    active.error != null ? COLOR_ERROR : COLOR_MUTED, true);
            if (active.error != null) {
                // The retry region spans the full width and the 20 px reserved for the status.
                hits.add(new Hit(x0, y - 2, x1 - x0, 20, active::retry));
            }
        }

        // This runs after scroll and maxScroll are updated for this frame.
        active.loadMoreIfNeeded();

        drawScrollbar(graphics, x1, top, viewH, contentH, active.scroll, active.maxScroll);
        graphics.disableScissor();

        // The toast is drawn after the scissor is released, so it is not clipped to the scroll
        // area.
        drawToast(graphics, font, x0, x1, y1);
    }

    private void extractTabs(GuiGraphicsExtractor graphics, Font font, int x0, int y0, int x1) {
        PostList[] tabs = CuboraApi.isAdmin()
                ? new PostList[] { GLOBAL, FOLLOWING, POPULAR, REVIEW }
                : new PostList[] { GLOBAL, FOLLOWING, POPULAR };
        // With integer division, any leftover pixels stay unused at the right edge.
        int tabW = (x1 - x0) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            PostList tab = tabs[i];
            int tx = x0 + tabW * i;
            boolean selected = tab == active;
            Component label = Component.translatable("feed.cubora.tab." + tab.scope);
            // The label shrinks below TEXT_SCALE only when it would not fit in tabW-2. Math.max(1,
            // ...) keeps an empty label from dividing by zero.
            float scale = Math.min(TEXT_SCALE, (float) (tabW - 2) / Math.max(1, font.width(label)));
            graphics.pose().pushMatrix();
            // Shrunk labels move down by the lost height, about 4 px per unit of scale. At scale
            // 0.5 that is 1 px.
            graphics.pose().translate(tx + tabW / 2f, y0 + 2 + (TEXT_SCALE - scale) * 4f);
            graphics.pose().scale(scale, scale);
            graphics.centeredText(font, label.getVisualOrderText(), 0, 0,
                    selected ? COLOR_TEXT : COLOR_MUTED);
            graphics.pose().popMatrix();
            if (selected) {
                graphics.fill(tx + tabW / 4, y0 + TABS_H - 3, tx + tabW * 3 / 4, y0 + TABS_H - 2, COLOR_ACCENT);
            }
            hits.add(new Hit(tx, y0, tabW, TABS_H, () -> select(tab)));
        }
        graphics.fill(x0, y0 + TABS_H - 1, x1, y0 + TABS_H, 0x30FFFFFF);
    }

    /** One feed card; all hit regions are clipped to the scroll area. */
    private void extractCard(GuiGraphicsExtractor graphics, Font font, PostView view,
            int x, int y, int w, int clipTop, int clipBottom) {
        CuboraApi.FeedPost post = view.post;

        // Header: avatar, name, relative time.
        Faces.draw(graphics, post.author().uuid(), x, y, FACE);
        Component name = Component.literal(post.author().name());
        drawScaled(graphics, font, name.getVisualOrderText(), x + FACE + PAD,
                y + 2, COLOR_TEXT, false);
        // Review status (+ report count) takes the timestamp's place.
        Component age = post.status() != null ? reviewBadge(post) : relativeTime(post.createdAt());
        // The width is measured unscaled and multiplied by TEXT_SCALE so the age text ends flush
        // with the card's right edge.
        int ageW = (int) (font.width(age) * TEXT_SCALE);
        drawScaled(graphics, font, age.getVisualOrderText(), x + w - ageW, y + 2,
                post.status() != null ? COLOR_ERROR : COLOR_MUTED, false);
        // The name hit is added only while the header row intersects the clip area, with its top
        // clamped to clipTop.
        if (y + ROW_H > clipTop && y < clipBottom) {
            int nameW = FACE + PAD + (int) (font.width(name) * TEXT_SCALE);
            hits.add(new Hit(x, Math.max(y, clipTop), nameW, ROW_H, () -> openProfile(post.author())));
        }
        y += ROW_H;

        // Image, fitted to the card width; its height is capped at 1.25 times the
        // width and the image is then centered horizontally in the box.
        int boxH = imageHeight(post, w);
        graphics.fill(x, y, x + w, y + boxH, COLOR_IMAGE_BG);
        // Draw width follows the capped box height. For a 1000x2000 post at w=100, boxH is
        // min(200, 125) = 125 and drawW is round(125*1000/2000) = 63, so the image is inset
        // (100-63)/2 = 18 px.
        int drawW = Math.min(w, Math.round((float) (boxH * post.width()) / post.height()));
        RemoteImages.State state = RemoteImages.draw(graphics, post.id(), "s",
                x + (w - drawW) / 2, y, drawW, boxH);
        drawImagePlaceholder(graphics, font, state, x, y, w, boxH);
        drawAlbumBadge(graphics, font, post, x + w, y);
        if (y + boxH > clipTop && y < clipBottom) {
            int imageY = Math.max(y, clipTop);
            hits.add(new Hit(x, imageY, w, Math.min(y + boxH, clipBottom) - imageY,
                    () -> openViewer(view, "feed")));
        }
        y += boxH + 2;

        // Action row: like and comment counts.
        Component heart = Component.literal("\u2764 " + view.likes);
        drawScaled(graphics, font, heart.getVisualOrderText(), x, y + 2,
                view.liked ? COLOR_LIKED : COLOR_MUTED, false);
        Component commentCount = Component.literal("\u270E " + view.comments);
        int commentX = x + FACE * 4;
        drawScaled(graphics, font, commentCount.getVisualOrderText(), commentX, y + 2, COLOR_MUTED, false);
        if (y + ROW_H > clipTop && y < clipBottom) {
            // Both action hits start 2 px left of their text and are FACE*3 + PAD*2 = 30 px wide.
            hits.add(new Hit(x - 2, y, FACE * 3 + PAD * 2, ROW_H, () -> toggleLike(view)));
            hits.add(new Hit(commentX - 2, y, FACE * 3 + PAD * 2, ROW_H, () -> openComments(view, "feed")));
        }
        y += ROW_H + 1;

        // Caption: wrapped and capped at MAX_CAPTION_LINES lines.
        for (FormattedCharSequence line : captionLines(font, view, w)) {
            drawScaled(graphics, font, line, x, y, COLOR_TEXT, false);
            y += LINE_H;
        }
    }

    private int cardHeight(Font font, PostView view, int w) {
        // This must follow extractCard's y steps exactly: header ROW_H, image, 2, action ROW_H, 1,
        // then caption lines. If the two disagree, culling, maxScroll and the scrollbar drift from
        // what is drawn.
        return ROW_H + imageHeight(view.post, w) + 2 + ROW_H + 1
                + captionLines(font, view, w).size() * LINE_H;
    }

    private static int imageHeight(CuboraApi.FeedPost post, int w) {
        // Height follows the aspect ratio but is capped at 1.25 times the width. At w=120, a
        // 1920x1080 post gives min(68, 150) = 68.
        return Math.min(Math.round((float) (w * post.height()) / post.width()),
                Math.round(w * 1.25f));
    }

    private static List<FormattedCharSequence> captionLines(Font font, PostView view, int w) {
        // The cache is rebuilt whenever the card width changes. Wrapping at w/TEXT_SCALE (w=120
        // gives 160) makes the scaled lines fill w.
        if (view.lines == null || view.linesWidth != w) {
            String caption = view.post.caption();
            List<FormattedCharSequence> lines = caption.isEmpty() ? List.of()
                    : font.split(Component.literal(caption), (int) (w / TEXT_SCALE));
            // Extra lines are dropped, not ellipsized.
            view.lines = lines.size() > MAX_CAPTION_LINES ? lines.subList(0, MAX_CAPTION_LINES) : lines;
            view.linesWidth = w;
        }
        return view.lines;
    }

    // ---- input (hit regions are recorded at extract time) ----

    /** Left click. Returns false when no hit region was under the click. */
    public boolean mouseClicked(double x, double y) {
        return Hit.dispatch(hits, x, y);
    }

    /** Scroll wheel. */
    public boolean mouseScrolled(double scrollY) {
        // A positive wheel delta scrolls toward the top. One notch moves SCROLL_STEP (24) px,
        // clamped to [0, maxScroll].
        active.scroll = Math.clamp(active.scroll - (float) scrollY * SCROLL_STEP, 0, active.maxScroll);
        return true;
    }

    /** Switches the shown tab by scope name without refreshing it. */
    static void selectScope(String scope) {
        // REVIEW is left out, so it cannot be selected by name. An unknown scope leaves the active
        // tab unchanged.
        for (PostList tab : new PostList[] { GLOBAL, FOLLOWING, POPULAR }) {
            if (tab.scope.equals(scope)) {
                active = tab;
            }
        }
    }

    // ---- interactions ----

    private static void select(PostList tab) {
        if (tab == active) {
            // Tapping the tab already shown forces a refetch, even if the list is not stale.
            tab.refresh(); // re-selecting the shown tab refreshes it
            return;
        }
        active = tab;
        if (tab.isStale()) {
            tab.refresh();
        }
    }

    private void openProfile(CuboraApi.Author author) {
        ProfileView.show(author.uuid(), author.name(), "feed");
        navigate.accept("profile");
    }

    /** Opens the photo viewer. */
    static void openViewer(PostView view, String returnApp) {
        Minecraft.getInstance().gui.setScreen(new PhotoViewScreen(view, returnApp));
    }

    /** Opens the photo viewer with its comments shown. */
    static void openComments(PostView view, String returnApp) {
        Minecraft.getInstance().gui.setScreen(new PhotoViewScreen(view, returnApp, true));
    }

    /** Optimistic like toggle with rollback on failure. */
    static void toggleLike(PostView view) {
        // While a request is in flight, further taps are ignored. A second toggle would otherwise
        // double the optimistic change and break the rollback arithmetic.
        if (view.likePending) {
            return;
        }
        if (CuboraApi.isAnonymous()) {
            showToast(Component.translatable("feed.cubora.login_required"));
            return;
        }
        boolean target = !view.liked;
        view.liked = target;
        view.likes += target ? 1 : -1;
        view.likePending = true;
        // The callback runs on the Minecraft client executor, so view fields and the toast are
        // only changed on the render thread. The rollback inverts the captured target rather than
        // the current state.
        CuboraApi.setLiked(view.post.id(), target).whenCompleteAsync((result, error) -> {
            view.likePending = false;
            if (error != null) {
                view.liked = !target; // rollback
                view.likes += target ? -1 : 1;
                showToast(errorMessage(error));
            } else {
                // The server's values replace the optimistic ones.
                view.liked = result.liked(); // trust the authoritative count
                view.likes = result.likes();
            }
        }, Minecraft.getInstance());
    }

    static void showToast(Component message) {
        toast = message;
        // A new toast replaces any current one and lives TOAST_MS from now.
        toastUntil = Util.getMillis() + TOAST_MS;
    }

    // ---- small shared renderers ----

    /** Draws the toast (if live) near the bottom of the given text area. */
    static void drawToast(GuiGraphicsExtractor graphics, Font font, int x0, int x1, int y1) {
        if (toast == null || Util.getMillis() >= toastUntil) {
            return;
        }
        int centerX = (x0 + x1) / 2;
        // The box hugs the scaled text plus 8 px, but never exceeds the area minus 8.
        int w = Math.min(x1 - x0 - 8, (int) (font.width(toast) * TEXT_SCALE) + 8);
        int tx = centerX - w / 2;
        graphics.fill(tx, y1 - ROW_H - 6, tx + w, y1 - 5, 0xE0000000);
        drawScaled(graphics, font, toast.getVisualOrderText(), centerX, y1 - ROW_H - 3, COLOR_TEXT, true);
    }

    /** The status line under a list's content: error, loading, or the empty hint. */
    static Component statusMessage(PostList list, String emptyKey) {
        if (list.error != null) {
            return list.error;
        }
        if (list.loading) {
            return Component.translatable("feed.cubora.loading");
        }
        if (list.loaded && list.posts.isEmpty()) {
            return Component.translatable(emptyKey);
        }
        return null;
    }

    /** Marks posts with several images by a "1/n" badge in the image's top-right corner. */
    static void drawAlbumBadge(GuiGraphicsExtractor graphics, Font font, CuboraApi.FeedPost post,
            int right, int top) {
        // Single-image posts get no badge.
        if (post.imageCount() < 2) {
            return;
        }
        Component label = Component.literal("1/" + post.imageCount());
        int labelW = (int) (font.width(label) * TEXT_SCALE);
        graphics.fill(right - labelW - 5, top + 2, right - 2, top + 10, 0xA0000000);
        drawScaled(graphics, font, label.getVisualOrderText(), right - labelW - 3, top + 3, COLOR_TEXT, false);
    }

    /** Draws a loading or failure mark over an image box that is not ready yet. */
    static void drawImagePlaceholder(GuiGraphicsExtractor graphics, Font font, RemoteImages.State state,
            int x, int y, int w, int h) {
        if (state != RemoteImages.State.READY) {
            // FAILED shows "!"; every other non-ready state shows an ellipsis.
            Component placeholder = Component.literal(state == RemoteImages.State.FAILED ? "!" : "\u2026");
            graphics.centeredText(font, placeholder, x + w / 2, y + h / 2 - 4, COLOR_MUTED);
        }
    }

    /** Draws a thin scroll thumb for a vertically scrolled area, when needed. */
    static void drawScrollbar(GuiGraphicsExtractor graphics, int x1, int top, int viewH,
            int contentH, float scroll, float maxScroll) {
        if (maxScroll <= 0) {
            return;
        }
        int trackH = viewH - 4;
        // The thumb is proportional with a 10 px minimum. With viewH 100 and contentH 400, the
        // track is 96 and the thumb is 24.
        int thumbH = Math.max(10, trackH * viewH / contentH);
        int thumbY = top + 2 + (int) ((trackH - thumbH) * (scroll / maxScroll));
        graphics.fill(x1 - 2, thumbY, x1 - 1, thumbY + thumbH, 0x80FFFFFF);
    }

    /** A clickable screen region; recorded per frame during extract. */
    record Hit(int x, int y, int w, int h, Runnable action) {

        /** Runs the first hit region under the point, if any. */
        static boolean dispatch(List<Hit> hits, double px, double py) {
            for (Hit hit : hits) {
                // Regions are half-open and the first match wins, so tabs, added before the cards,
                // take precedence over anything overlapping them.
                if (px >= hit.x && px < hit.x + hit.w && py >= hit.y && py < hit.y + hit.h) {
                    hit.action.run();
                    return true;
                }
            }
            return false;
        }
    }

    /** Maps a feed failure to a user-facing line. */
    static Component errorMessage(Throwable error) {
        // Futures deliver failures wrapped in CompletionException, so the cause is unwrapped
        // first.
        Throwable cause = error instanceof CompletionException && error.getCause() != null
                ? error.getCause() : error;
        if (cause instanceof ApiException api) {
            return switch (api.status()) {
                // Negative statuses are client-side codes: -2 shares the login-required message
                // with 401, and -1 gets the network message.
                case 401, -2 -> Component.translatable("feed.cubora.login_required");
                case 403 -> Component.translatable("share.cubora.error.banned");
                case 404 -> Component.translatable("feed.cubora.not_found");
                case -1 -> Component.translatable("share.cubora.error.network");
                default -> Component.translatable("feed.cubora.error");
            };
        }
        return Component.translatable("feed.cubora.error");
    }

    /** The review badge: status word, plus the report count when any. */
    static Component reviewBadge(CuboraApi.FeedPost post) {
        Component status = Component.translatable("review.cubora.status." + post.status());
        return post.reports() > 0
                ? Component.translatable("review.cubora.badge", status, post.reports())
                : status;
    }

    /** Relative timestamp from a unix-seconds {@code created_at}. */
    static Component relativeTime(long epochSeconds) {
        // Clamped at zero so timestamps ahead of the local clock read as now. 3599 s gives 59
        // minutes and 7200 s gives 2 hours.
        long seconds = Math.max(0, System.currentTimeMillis() / 1000 - epochSeconds);
        if (seconds < 60) {
            return Component.translatable("time.cubora.now");
        } else if (seconds < 3600) {
            return Component.translatable("time.cubora.minutes", seconds / 60);
        } else if (seconds < 86400) {
            return Component.translatable("time.cubora.hours", seconds / 3600);
        }
        return Component.translatable("time.cubora.days", seconds / 86400);
    }

    /** Draws small-font text at {@link #TEXT_SCALE}, centered horizontally if asked. */
    static void drawScaled(GuiGraphicsExtractor graphics, Font font, FormattedCharSequence text,
            int x, int y, int color, boolean centered) {
        // Each draw pushes and pops the pose so the scale never leaks into later draws.
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(TEXT_SCALE, TEXT_SCALE);
        if (centered) {
            graphics.centeredText(font, text, 0, 0, color);
        } else {
            graphics.text(font, text, 0, 0, color);
        }
        graphics.pose().popMatrix();
    }

    /** Word-wraps text at {@link #TEXT_SCALE}; returns the y after the last line. */
    static int drawWrapped(GuiGraphicsExtractor graphics, Font font, Component text,
            int x, int y, int w, int color, boolean centered) {
        for (FormattedCharSequence line : font.split(text, (int) (w / TEXT_SCALE))) {
            drawScaled(graphics, font, line, centered ? x + w / 2 : x, y, color, centered);
            y += LINE_H;
        }
        return y;
    }

    /**
     * State for one rendered card: the post plus its mutable interaction state. The
     * cached wrap is keyed by the width it was split at.
     */
    static final class PostView {
        final CuboraApi.FeedPost post;
        boolean liked;
        int likes;
        int comments;

        boolean likePending;
        List<FormattedCharSequence> lines;
        int linesWidth;

        PostView(CuboraApi.FeedPost post) {
            this.post = post;
            // Counts are copied so optimistic edits never touch the post record.
            this.liked = post.liked();
            this.likes = post.likes();
            this.comments = post.comments();
        }
    }
}
