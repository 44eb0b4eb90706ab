package tr.com.taltaria.cubora.client.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import tr.com.taltaria.cubora.client.net.CuboraApi;

/**
 * User search: a results list with 2D avatars.
 *
 * <p>This view renders everything below the query box and owns the result list, the debounce
 * and the scrolling. Results open a {@link ProfileView} via the {@code navigate} callback.
 */
final class SearchView {
    /** Height of the query box above the results. */
    static final int BOX_H = 14;

    /** Usernames are letters, digits and underscores, at most 16. Only these are searched. */
    private static final Pattern USERNAME =
            Pattern.compile("[A-Za-z0-9_]{1,16}");

    /** Quiet time after the last change before a request is sent. */
    private static final long DEBOUNCE_MS = 300;

    /** Row height: a 12 px face with a small margin above and below. */
    private static final int ROW_H = 18;
    private static final int FACE = 12;

    /** Static, so it survives leaving the tab. */
    private static String query = "";
    private static long searchAt;
    private static List<CuboraApi.UserHit> results = List.of();
    private static boolean loading;
    private static Component error;
    private static float scroll;
    private static float maxScroll;
    /** Bumped per search so a slow response can't overwrite a newer one's results. */
    private static int generation;

    private final List<FeedView.Hit> hits = new ArrayList<>();
    private final Consumer<String> navigate;

    SearchView(Consumer<String> navigate) {
        this.navigate = navigate;
    }

    static String query() {
        return query;
    }

    /** (Re)schedules a debounced search for the trimmed query. */
    static void setQuery(String value) {
        // Comparing the trimmed value means edits that only add or remove surrounding spaces never
        // reschedule a search.
        String next = value.trim();
        if (next.equals(query)) {
            return;
        }
        query = next;
        // Discards any search still in flight for the previous query.
        generation++;
        error = null;
        scroll = 0f;
        // Empty or non-username queries never reach the server. A searchAt of 0 means no search is
        // scheduled.
        if (query.isEmpty() || !USERNAME.matcher(query).matches()) {
            results = List.of();
            loading = false;
            searchAt = 0;
        } else {
            loading = true;
            // Every change pushes the deadline back. Typing a key every 200 ms never fires until a
            // 300 ms pause.
            searchAt = Util.getMillis() + DEBOUNCE_MS;
        }
    }

    /** Fire the search once the typing pause is over. */
    void tick() {
        if (searchAt == 0 || Util.getMillis() < searchAt) {
            return;
        }
        searchAt = 0;
        // Captured at send time. Any setQuery before the reply makes it stale.
        int gen = generation;
        // Previous results stay in the list while this request runs.
        CuboraApi.searchUsers(query).whenCompleteAsync((page, err) -> {
            if (gen != generation) {
                return; // the query changed while this was in flight
            }
            loading = false;
            if (err != null) {
                error = FeedView.errorMessage(err);
                return;
            }
            results = page.users();
        }, Minecraft.getInstance());
    }

    void extract(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1) {
        hits.clear();
        // Results start 4 px below the query box.
        int top = y0 + BOX_H + 4;
        int viewH = y1 - top;
        int w = x1 - x0;

        Component status = null;
        if (error != null) {
            status = error;
        } else if (query.isEmpty()) {
            status = Component.translatable("search.cubora.prompt");
        } else if (!USERNAME.matcher(query).matches()) {
            status = Component.translatable("search.cubora.invalid");
        } else if (loading && results.isEmpty()) {
            status = Component.translatable("feed.cubora.loading");
        } else if (results.isEmpty()) {
            status = Component.translatable("search.cubora.empty");
        }
        if (status != null) {
            FeedView.drawWrapped(g, font, status, x0 + 3, top + 8, w - 6,
                    error != null ? FeedView.COLOR_ERROR : FeedView.COLOR_MUTED, true);
            return;
        }

        g.enableScissor(x0, top, x1, y1);
        int contentH = results.size() * ROW_H;
        maxScroll = Math.max(0, contentH - viewH);
        scroll = Math.clamp(scroll, 0f, maxScroll);

        for (int i = 0; i < results.size(); i++) {
            CuboraApi.UserHit user = results.get(i);
            int y = top + i * ROW_H - (int) scroll;
            // Rows fully outside the view are skipped. Partial rows are clipped by the scissor.
            if (y + ROW_H <= top || y >= y1) {
                continue;
            }
            Faces.draw(g, user.uuid(), x0 + 4, y + 3, FACE);
            int textX = x0 + 4 + FACE + 5;
            g.text(font, font.plainSubstrByWidth(user.name(), x1 - textX - 4),
                    textX, y + 2, FeedView.COLOR_TEXT);
            FeedView.drawScaled(g, font,
                    Component.translatable("search.cubora.followers", user.followers())
                            .getVisualOrderText(),
                    textX, y + 11, FeedView.COLOR_MUTED, false);

            // Clipped to the visible band so a tap on the query box cannot open a half-hidden row.
            int hitTop = Math.max(y, top);
            hits.add(new FeedView.Hit(x0, hitTop, w, Math.min(y + ROW_H, y1) - hitTop,
                    () -> open(user)));
        }

        FeedView.drawScrollbar(g, x1, top, viewH, contentH, scroll, maxScroll);
        g.disableScissor();
    }

    private void open(CuboraApi.UserHit user) {
        // "search" becomes the profile's return screen.
        ProfileView.show(user.uuid(), user.name(), "search");
        navigate.accept("profile");
    }

    boolean mouseClicked(double mx, double my) {
        return FeedView.Hit.dispatch(hits, mx, my);
    }

    boolean mouseScrolled(double scrollY) {
        scroll = Math.clamp(scroll - (float) scrollY * FeedView.SCROLL_STEP, 0f, maxScroll);
        return true;
    }
}
