package tr.com.taltaria.cubora.client.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.client.net.RemoteImages;

/**
 * The list, paging cursor and unread badge are static, so they outlive any one view. tick polls
 * the badge in the background.
 */
public final class NotificationsView {

    private static final long STALE_MS = 30_000;
    private static final long POLL_MS = 60_000;
    private static final long FIRST_POLL_MS = 5_000;
    private static final int FACE = 10;
    private static final int THUMB = 16;
    private static final int ROW_GAP = 2;
    private static final int COLOR_UNREAD_BG = 0x283B6FD8;

    private static final SystemToast.SystemToastId TOAST =
            new SystemToast.SystemToastId(6000);

    private static final List<CuboraApi.Notification> items =
            new ArrayList<>();
    private static String next;
    private static boolean loading;
    private static boolean loaded;
    private static long loadedAt;
    private static Component error;
    private static float scroll;
    private static float maxScroll;
    /**
     * Bumped whenever the list is cleared. A load response from an older generation is dropped, so
     * it never appends to a fresh list.
     */
    private static int generation;

    private static int unread;
    private static long nextPollAt;
    private static boolean polling;

    private final List<FeedView.Hit> hits = new ArrayList<>();
    private final Consumer<String> navigate;

    public NotificationsView(Consumer<String> navigate) {
        this.navigate = navigate;
    }

    public static int unread() {
        return unread;
    }

    static void reset() {
        generation++;
        items.clear();
        next = null;
        loaded = false;
        unread = 0;
    }

    public static void tick(Minecraft minecraft) {
        long now = Util.getMillis();
        if (minecraft.player == null || CuboraApi.isAnonymous()) {
            // With no player or no account the poll is disarmed, so the first poll after joining
            // waits FIRST_POLL_MS again.
            nextPollAt = 0;
            return;
        }
        // Zero means unarmed; arming schedules the first poll 5 s out.
        if (nextPollAt == 0) {
            nextPollAt = now + FIRST_POLL_MS;
            return;
        }
        // At most one poll is in flight at a time.
        if (polling || now < nextPollAt) {
            return;
        }
        polling = true;
        CuboraApi.ensureMe();
        CuboraApi.unreadNotifications()
                .whenCompleteAsync((count, failure) -> {
                    polling = false;
                    // The interval counts from the response and also applies after a failure, so a
                    // failing server is asked at most once per minute.
                    nextPollAt = Util.getMillis() + POLL_MS;
                    if (failure != null) {
                        return;
                    }
                    // Only growth raises a toast; a smaller count just lowers the badge. The fixed
                    // toast id makes addOrUpdate refresh an existing toast instead of stacking a
                    // new one.
                    if (count > unread) {
                        SystemToast.addOrUpdate(
                                minecraft.gui.toastManager(),
                                TOAST,
                                Component.translatable(
                                        "notifications.cubora.toast.title"),
                                Component.translatable(
                                        "notifications.cubora.toast.body", count));
                        // The badge grew, so the list behind
                        // the tab is already stale.
                        loaded = false;
                    }
                    unread = count;
                }, minecraft);
    }

    public void onOpen() {
        // Refresh on first open, whenever anything is unread, or once the list is over 30 s old.
        if (!loaded || unread > 0
                || Util.getMillis() - loadedAt > STALE_MS) {
            refresh();
        }
    }

    public void refresh() {
        generation++;
        items.clear();
        next = null;
        loaded = false;
        scroll = 0;
        // Clearing image failures lets thumbnails that failed earlier try again.
        RemoteImages.clearFailures();
        load(null);
    }

    private static void load(String before) {
        // Without a usable account no request is made. loaded is set so the hint shows instead of
        // a loading line.
        if (CuboraApi.isAnonymous() || CuboraApi.isAccountDeleted()) {
            loading = false;
            loaded = true;
            error = Component.translatable(
                    CuboraApi.isAnonymous()
                            ? "feed.cubora.login_required"
                            : "account.cubora.deleted_hint");
            return;
        }
        int requestGeneration = generation;
        loading = true;
        error = null;
        CuboraApi.notifications(before)
                .whenCompleteAsync((page, failure) -> {
                    if (requestGeneration != generation) {
                        return;
                    }
                    loading = false;
                    if (failure != null) {
                        error = FeedView.errorMessage(failure);
                        return;
                    }
                    items.addAll(page.notifications());
                    next = page.next();
                    loaded = true;
                    loadedAt = Util.getMillis();
                    // The first page has been loaded and shown, so
                    // everything up to its newest item counts as read.
                    if (before == null && !items.isEmpty()
                            && !items.getFirst().read()) {
                        // before == null limits this to the first page. Older pages never mark
                        // anything read.
                        CuboraApi.markNotificationsRead(
                                items.getFirst().id());
                        unread = 0;
                    }
                }, Minecraft.getInstance());
    }

    public void extract(GuiGraphicsExtractor graphics, Font font,
                        int x0, int y0, int x1, int y1) {
        hits.clear();
        int viewH = y1 - y0;
        int rowW = x1 - x0 - 6;
        graphics.enableScissor(x0, y0, x1, y1);

        // Every row is measured, visible or not, so contentH covers the full scroll range.
        int contentH = 0;
        for (CuboraApi.Notification item : items) {
            List<FormattedCharSequence> lines =
                    textLines(font, item, rowW);
            int rowH = rowHeight(lines);
            int rowY = y0 + contentH - (int) scroll;
            if (rowY + rowH > y0 && rowY < y1) {
                extractRow(graphics, font, item, lines,
                        x0, rowY, x1, rowH);
                // The hit area is clipped to the viewport, so a half-hidden row is clickable only
                // where it shows.
                int hitY = Math.max(rowY, y0);
                hits.add(new FeedView.Hit(x0, hitY, x1 - x0,
                        Math.min(rowY + rowH, y1) - hitY,
                        () -> open(item)));
            }
            contentH += rowH + ROW_GAP;
        }
        // One status line: centred when the list is empty,
        // otherwise below it. An error line retries on click.
        Component message = error != null ? error
                : loading ? Component.translatable(
                        "feed.cubora.loading")
                : loaded && items.isEmpty() ? Component.translatable(
                        "notifications.cubora.empty")
                : null;
        // Leaves 20 px below the rows for the status line.
        maxScroll = Math.max(0, contentH + (message != null ? 20 : 0) - viewH);
        scroll = Math.clamp(scroll, 0, maxScroll);
        if (message != null) {
            int y = items.isEmpty() ? y0 + viewH / 2 - 4
                    : y0 + contentH - (int) scroll;
            FeedView.drawWrapped(graphics, font, message, x0 + 3, y,
                    rowW, error != null ? FeedView.COLOR_ERROR : FeedView.COLOR_MUTED,
                    true);
            if (error != null) {
                // Retrying reloads the first page if nothing has loaded yet; otherwise it loads
                // the page after the current cursor.
                hits.add(new FeedView.Hit(x0, y - 2, x1 - x0, 20,
                        () -> load(items.isEmpty() ? null : next)));
            }
        }
        // Auto-fetch the next page once the scroll gets near
        // the bottom.
        if (next != null && !loading && error == null
                && scroll >= maxScroll - 40) {
            // Fires within 40 px of the end. The loading and error checks keep it to one request
            // at a time and stop it from retrying by itself after a failure.
            load(next);
        }

        FeedView.drawScrollbar(graphics, x1, y0, viewH, contentH,
                scroll, maxScroll);
        graphics.disableScissor();
        FeedView.drawToast(graphics, font, x0, x1, y1);
    }

    private void extractRow(GuiGraphicsExtractor graphics, Font font,
                            CuboraApi.Notification item,
                            List<FormattedCharSequence> lines,
                            int x0, int y, int x1, int rowH) {
        if (!item.read()) {
            graphics.fill(x0, y, x1, y + rowH, COLOR_UNREAD_BG);
        }

        int x = x0 + 3;
        int top = y + 2;
        if (item.actor() != null) {
            Faces.draw(graphics, item.actor().uuid(), x, top, FACE);
        } else {
            // Without an actor, a warning glyph takes the place of the face.
            graphics.centeredText(font, "\u26a0", x + FACE / 2,
                    top + 1, FeedView.COLOR_ERROR);
        }

        if (item.post() != null) {
            int tx = x1 - 3 - THUMB;
            graphics.fill(tx, top, tx + THUMB, top + THUMB,
                    0xFF050B0C);
            RemoteImages.drawCropped(graphics, item.post().id(),
                    "s", tx, top, THUMB, THUMB,
                    item.post().width(), item.post().height());
        }

        int textX = x + FACE + 3;
        int textY = top + 1;
        for (FormattedCharSequence line : lines) {
            FeedView.drawScaled(graphics, font, line, textX, textY,
                    FeedView.COLOR_TEXT, false);
            textY += FeedView.LINE_H;
        }
        FeedView.drawScaled(graphics, font,
                FeedView.relativeTime(item.createdAt()).getVisualOrderText(),
                textX, textY, FeedView.COLOR_MUTED, false);
    }

    // Text draws at 0.75 scale, so wrap at the matching
    // unscaled width.
    private static List<FormattedCharSequence> textLines(
            Font font, CuboraApi.Notification item, int rowW) {
        // Example: rowW 200 with a post thumbnail leaves 200 - 10 - 3 - 19 = 168 px.
        int textW = rowW - FACE - 3 - (item.post() != null
                ? THUMB + 3 : 0);
        return font.split(message(item),
                (int) (textW / FeedView.TEXT_SCALE));
    }

    private static int rowHeight(
            List<FormattedCharSequence> lines) {
        // One extra line for the timestamp under the text. A row is never shorter than the
        // thumbnail, with ROW_GAP padding above and below.
        return Math.max(THUMB, (lines.size() + 1)
                * FeedView.LINE_H) + ROW_GAP * 2;
    }

    private static Component message(CuboraApi.Notification item) {
        // The translation key follows the notification kind; the actor's name is passed as an
        // argument only when there is an actor.
        String key = "notifications.cubora." + item.kind();
        return item.actor() != null
                ? Component.translatable(key, item.actor().name())
                : Component.translatable(key);
    }

    // Follow → the actor's profile. Anything carrying a post
    // → straight into it.
    private void open(CuboraApi.Notification item) {
        // A follow without an actor falls through to the post check.
        if (item.kind().equals("follow") && item.actor() != null) {
            ProfileView.show(item.actor().uuid(),
                    item.actor().name(), "notifications");
            navigate.accept("profile");
            return;
        }
        if (item.post() == null) {
            return;
        }
        // The post is fetched by id before opening; a failure shows as a toast.
        CuboraApi.post(item.post().id())
                .whenCompleteAsync((post, failure) -> {
                    if (failure != null) {
                        FeedView.showToast(
                                FeedView.errorMessage(failure));
                        return;
                    }
                    FeedView.PostView view =
                            new FeedView.PostView(post);
                    // Comments open the thread; anything else
                    // opens the viewer.
                    if (item.kind().equals("comment")) {
                        FeedView.openComments(view, "notifications");
                    } else {
                        FeedView.openViewer(view, "notifications");
                    }
                }, Minecraft.getInstance());
    }

    public boolean mouseClicked(double x, double y) {
        return FeedView.Hit.dispatch(hits, x, y);
    }

    public boolean mouseScrolled(double scrollY) {
        scroll = Math.clamp(scroll - (float) scrollY * FeedView.SCROLL_STEP,
                0, maxScroll);
        return true;
    }
}
