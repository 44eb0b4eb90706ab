/*
 * Shows one player's profile inside the phone app: a header with avatar, name and counts, a follow
 * button on other players' profiles, a bio line, a three-column post grid and, on the player's own
 * profile, an account-delete link. All state is static, so show, showMe and refresh reset it and
 * call load, which fetches the profile and then builds a PostList for that uuid. extract draws the
 * view, rebuilds the clickable hit list and recomputes the scroll bounds, and mouseClicked
 * dispatches against that list. Request callbacks run on the Minecraft client thread, and a
 * generation counter lets load drop stale responses.
 */
package tr.com.taltaria.cubora.client.phone;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import tr.com.taltaria.cubora.client.net.ApiException;
import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.client.net.RemoteImages;

/**
 * Profile screen. The same view serves the signed-in player and any other account, selected
 * through {@link #show}.
 *
 * <p>It owns its own scroll state ({@linkplain PostList}, for the post grid) and renders
 * inside the app's content area.
 */
final class ProfileView {
    /** Avatar size in the header card. */
    private static final int FACE = 22;
    /** Grid gap between thumbnails. */
    private static final int GRID_GAP = 1;
    /** Follow button height. */
    private static final int BUTTON_H = 12;

    /** uuid to show, or null for the signed-in player's own profile. */
    private static String targetUuid;
    /** Name used as the title. */
    private static String targetName;
    /** Screen to return to, or null when the profile is the tab's root. */
    private static String returnApp;

    /**
     * Null until load succeeds; while null, extract draws only the loading or error message.
     */
    private static CuboraApi.Profile profile;
    private static boolean loading;
    private static Component error;
    /** Bumped per request so a slow response can't overwrite a newer one. */
    private static int generation;

    /**
     * Built in load's callback right after profile is set, and extract only reaches the grid when
     * profile is non-null.
     */
    private static PostList posts;
    /**
     * Pixel offset of the content, kept within 0..maxScroll and copied into posts on every
     * extract.
     */
    private static float scroll;
    /**
     * Computed by the latest extract; it starts at 0, so scrolling before the first full draw
     * clamps to 0.
     */
    private static float maxScroll;

    /**
     * Both toggleFollow and deleteAccount use their pending flag to ignore taps while a request is
     * outstanding.
     */
    private static boolean followPending;
    private static boolean deleteArmed;
    private static boolean deletePending;

    /**
     * Cleared and refilled by extract, so clicks always match the layout that was last drawn.
     */
    private final List<FeedView.Hit> hits = new ArrayList<>();

    /** Show the signed-in player's own profile. */
    static void showMe() {
        // A null uuid makes load call myProfile, and a null return app marks the profile as the
        // tab's root.
        show(null, null, null);
    }

    /** Show {@code uuid}'s profile; null uuid means the signed-in player. */
    static void show(String uuid, String name, String from) {
        targetUuid = uuid;
        targetName = name;
        returnApp = from;
        // Clearing profile and posts makes extract show the loading text instead of the previous
        // account's data.
        profile = null;
        posts = null;
        scroll = 0f;
        error = null;
        deleteArmed = false;
        // load bumps generation, so a response still pending for the previous target is discarded.
        load();
    }

    static String returnApp() {
        return returnApp;
    }

    /** Drop the cached profile and cancel any request in flight. */
    static void invalidate() {
        profile = null;
        error = null;
        // Bumping without starting a request makes any in-flight callback fail its generation
        // check; clearing loading lets onOpen start a new load.
        generation++;
        loading = false;
    }

    /** Take a just-deleted post out of a grid that may still be on screen. */
    static void removePost(String postId) {
        // posts is null until the first profile load succeeds.
        if (posts != null) {
            posts.remove(postId);
        }
    }

    static void refresh() {
        invalidate();
        scroll = 0f;
        load();
    }

    /** Called when the tab regains view: load whatever is missing. */
    void onOpen() {
        // A failed load is not retried here because error stays set; the retry is the tap target
        // that extract places over the error message.
        if (profile == null && !loading && error == null) {
            load();
        }
    }

    private static void load() {
        // The generation is captured at request time and compared inside the callback.
        int gen = ++generation;
        loading = true;
        error = null;

        CompletableFuture<CuboraApi.Profile> fetch = targetUuid == null
                ? CuboraApi.myProfile()
                : CuboraApi.profile(targetUuid);
        // Passing Minecraft as the executor runs the callback on the client thread, where the
        // static fields are read during drawing.
        fetch.whenCompleteAsync((p, err) -> {
            if (gen != generation) {
                return;
            }
            loading = false;
            if (err != null) {
                error = profileError(err);
                return;
            }
            profile = p;
            // The server's uuid replaces a null target, so a later refresh after showMe fetches by
            // uuid instead of calling myProfile.
            targetUuid = p.uuid();
            // A new PostList keyed by "user" and the uuid replaces any old grid and is refreshed
            // immediately.
            posts = new PostList("user", p.uuid());
            posts.refresh();
        }, Minecraft.getInstance());
    }

    void extract(GuiGraphicsExtractor g, Font font, int x0, int y0, int x1, int y1) {
        hits.clear();
        int w = x1 - x0;
        int viewH = y1 - y0;

        if (profile == null) {
            Component msg = error != null ? error : Component.translatable("feed.cubora.loading");
            FeedView.drawWrapped(g, font, msg, x0 + 3, y0 + viewH / 2 - 4, w - 6,
                    error != null ? FeedView.COLOR_ERROR : FeedView.COLOR_MUTED, true);
            if (error != null) {
                // When loading failed, the whole content area becomes a retry tap.
                hits.add(new FeedView.Hit(x0, y0, w, viewH, ProfileView::load));
            }
            return;
        }

        g.enableScissor(x0, y0, x1, y1);
        // Content is laid out from top, which is shifted up by scroll; with y0=40 and scroll=25,
        // top=15 and the avatar sits at 19, clipped by the scissor.
        int top = y0 - (int) scroll;
        int y = top + 4;

        // ---- Header card: avatar and name. ----
        Faces.draw(g, profile.uuid(), x0 + 4, y, FACE);
        int textX = x0 + 4 + FACE + 5;
        // The name is trimmed to the space right of the avatar, leaving 2 px of margin.
        String name = font.plainSubstrByWidth(profile.name(), x1 - textX - 2);
        g.text(font, name, textX, y + 2, FeedView.COLOR_TEXT);
        Component sub = profile.isMe()
                ? Component.translatable("profile.cubora.you")
                : Component.translatable("profile.cubora.member");
        FeedView.drawScaled(g, font, sub.getVisualOrderText(), textX, y + 13, FeedView.COLOR_MUTED, false);
        y += FACE + 6;

        // ---- Counts: posts / followers / following. ----
        int column = w / 3;
        int[] counts = {profile.posts(), profile.followers(), profile.following()};
        String[] labels = {"posts", "followers", "following"};
        for (int i = 0; i < 3; i++) {
            int cx = x0 + column * i + column / 2;
            g.centeredText(font, String.valueOf(counts[i]), cx, y, FeedView.COLOR_TEXT);
            Component label = Component.translatable("profile.cubora." + labels[i]);
            // Labels shrink below TEXT_SCALE when wider than the column minus 2 px; a 60 px label
            // in a 40 px column draws at 38/60, about 0.63. Math.max avoids dividing by zero for
            // an empty label.
            float scale = Math.min(FeedView.TEXT_SCALE, (column - 2f) / Math.max(1, font.width(label)));
            // The pose is pushed and popped so the translate and scale affect only this label.
            g.pose().pushMatrix();
            g.pose().translate(cx, y + 10);
            g.pose().scale(scale, scale);
            g.centeredText(font, label.getVisualOrderText(), 0, 0, FeedView.COLOR_MUTED);
            g.pose().popMatrix();
        }
        y += 20;

        // ---- Follow button (others' profiles only). ----
        if (!profile.isMe()) {
            boolean following = profile.followedByMe();
            int bx0 = x0 + 4;
            int bx1 = x1 - 4;
            int fill = following ? 0xFF2E3445 : FeedView.COLOR_ACCENT;
            g.fill(bx0, y, bx1, y + BUTTON_H, fill);
            Component label = Component.translatable(following
                    ? "profile.cubora.unfollow" : "profile.cubora.follow");
            FeedView.drawScaled(g, font, label.getVisualOrderText(),
                    (bx0 + bx1) / 2, y + 3,
                    followPending ? FeedView.COLOR_MUTED : FeedView.COLOR_TEXT, true);
            // The tap area exists only while the button overlaps the viewport, and its top is cut
            // at y0 so clicks above the content area miss it.
            if (y + BUTTON_H > y0 && y < y1) {
                int hitTop = Math.max(y, y0);
                hits.add(new FeedView.Hit(bx0, hitTop, bx1 - bx0, y + BUTTON_H - hitTop,
                        ProfileView::toggleFollow));
            }
            y += BUTTON_H + 4;
        }

        // ---- Bio (own profile: tap to edit or add). ----
        if (!profile.bio().isEmpty()) {
            // drawWrapped returns the y below the wrapped text, which becomes the next row's
            // position.
            y = FeedView.drawWrapped(g, font, Component.literal(profile.bio()),
                    x0 + 3, y, w - 6, FeedView.COLOR_TEXT, false) + 2;
        }
        if (profile.isMe()) {
            Component edit = Component.translatable(profile.bio().isEmpty()
                    ? "profile.cubora.add_bio" : "profile.cubora.edit_bio");
            int bio0 = y;
            y = FeedView.drawWrapped(g, font, edit, x0 + 3, y, w - 6, FeedView.COLOR_ACCENT, false) + 2;
            if (y > y0 && bio0 < y1) {
                // The bio is captured now, so the editor opens with the text that was drawn.
                String current = profile.bio();
                int hitTop = Math.max(bio0 - 1, y0);
                hits.add(new FeedView.Hit(x0, hitTop, w, y - 1 - hitTop,
                        () -> Minecraft.getInstance().gui.setScreen(new BioEditScreen(current))));
            }
        }
        g.fill(x0, y, x1, y + 1, 0x30FFFFFF);
        y += 2;

        // ---- Post grid. ----
        int cell = (w - GRID_GAP * 2) / 3;
        List<FeedView.PostView> items = posts.posts;
        for (int i = 0; i < items.size(); i++) {
            FeedView.PostView view = items.get(i);
            int cx = x0 + (i % 3) * (cell + GRID_GAP);
            int cy = y + (i / 3) * (cell + GRID_GAP);
            // Cells lying entirely above or below the viewport are neither drawn nor clickable.
            if (cy + cell <= y0 || cy >= y1) {
                continue;
            }
            g.fill(cx, cy, cx + cell, cy + cell, FeedView.COLOR_IMAGE_BG);
            RemoteImages.State state = RemoteImages.drawCropped(g, view.post.id(), "s",
                    cx, cy, cell, cell, view.post.width(), view.post.height());
            FeedView.drawImagePlaceholder(g, font, state, cx, cy, cell, cell);
            // Posts with several images get a small two-square marker in the top right corner.
            if (view.post.imageCount() > 1) {
                g.fill(cx + cell - 8, cy + 3, cx + cell - 3, cy + 8, 0xA0000000);
                g.fill(cx + cell - 7, cy + 2, cx + cell - 2, cy + 7, 0xFFFFFFFF);
            }
            int hitTop = Math.max(cy, y0);
            // The tap height is clipped at both viewport edges so a half-visible cell can't catch
            // clicks outside the content area.
            hits.add(new FeedView.Hit(cx, hitTop, cell, Math.min(cy + cell, y1) - hitTop,
                    () -> FeedView.openViewer(view, "profile")));
        }
        // Rounds up, so 7 posts take 3 rows.
        int rows = (items.size() + 2) / 3;
        y += rows * (cell + GRID_GAP) + 4;

        // statusMessage returns null when the grid has nothing to report, and then no message is
        // drawn.
        Component status = FeedView.statusMessage(posts, "profile.cubora.no_posts");
        if (status != null) {
            y = FeedView.drawWrapped(g, font, status, x0 + 3, y + 4, w - 6,
                    posts.error != null ? FeedView.COLOR_ERROR : FeedView.COLOR_MUTED, true);
            if (posts.error != null) {
                // The retry area covers a 14 px band ending just below the last line of the error
                // message.
                hits.add(new FeedView.Hit(x0, y - 12, w, 14, posts::retry));
            }
        }

        // ---- Destructive self-delete (own profile only), two-step confirm. ----
        if (profile.isMe()) {
            y += 8;
            Component delete = Component.translatable(deletePending
                    ? "feed.cubora.loading"
                    : deleteArmed ? "account.cubora.delete_confirm" : "account.cubora.delete");
            int delTop = y;
            y = FeedView.drawWrapped(g, font, delete, x0 + 3, y, w - 6,
                    deleteArmed ? FeedView.COLOR_ERROR : FeedView.COLOR_MUTED, true);
            if (y > y0 && delTop < y1) {
                int hitTop = Math.max(delTop - 2, y0);
                hits.add(new FeedView.Hit(x0, hitTop, w, y - hitTop,
                        ProfileView::deleteAccount));
            }
            y += 4;
        }

        // maxScroll is the overflow of the content; 300 px of content in a 200 px view gives 100.
        int contentH = y - top;
        maxScroll = Math.max(0, contentH - viewH);
        // Re-clamped because the content may have shrunk since the last scroll, for example after
        // a post was removed.
        scroll = Math.clamp(scroll, 0f, maxScroll);
        posts.scroll = scroll;
        posts.maxScroll = maxScroll;
        // Runs after posts receives the current scroll values.
        posts.loadMoreIfNeeded();

        FeedView.drawScrollbar(g, x1, y0, viewH, contentH, scroll, maxScroll);
        // The scissor is disabled before the toast so the toast is not clipped.
        g.disableScissor();

        // Toasts are drawn over the content, outside the scissor.
        FeedView.drawToast(g, font, x0, x1, y1);
    }

    boolean mouseClicked(double mx, double my) {
        return FeedView.Hit.dispatch(hits, mx, my);
    }

    boolean mouseScrolled(double scrollY) {
        // A positive scrollY (wheel up) lowers the offset by SCROLL_STEP per unit.
        scroll = Math.clamp(scroll - (float) scrollY * FeedView.SCROLL_STEP, 0f, maxScroll);
        return true;
    }

    /** Tab title: the target's name, or null when none was given. */
    static Component title() {
        return targetName != null ? Component.literal(targetName) : null;
    }

    private static void toggleFollow() {
        // Taps are ignored while a follow request is pending or before the profile has loaded.
        if (followPending || profile == null) {
            return;
        }
        if (CuboraApi.isAnonymous()) {
            FeedView.showToast(Component.translatable("feed.cubora.login_required"));
            return;
        }
        // The unchanged profile is kept so a failed request can roll back.
        CuboraApi.Profile before = profile;
        boolean target = !before.followedByMe();

        // Optimistic: move the counter immediately so the button feels instant.
        profile = withFollow(before, target, before.followers() + (target ? 1 : -1));
        followPending = true;
        CuboraApi.setFollowing(before.uuid(), target).whenCompleteAsync((r, err) -> {
            // Cleared before the profile check so the button is usable again even after navigating
            // elsewhere.
            followPending = false;
            // The uuid comparison stops a late reply from writing one account's counts onto
            // another profile.
            if (profile == null || !profile.uuid().equals(before.uuid())) {
                return; // moved to another profile meanwhile
            }
            if (err != null) {
                profile = before;
                FeedView.showToast(FeedView.errorMessage(err));
                return;
            }
            // On success, the server's follow state and follower count replace the optimistic
            // guess.
            profile = withFollow(profile, r.following(), r.followers());
        }, Minecraft.getInstance());
    }

    /** Adopt a saved bio (from {@link BioEditScreen}) without a refetch. */
    static void updateBio(String bio) {
        CuboraApi.Profile p = profile;
        if (p != null && p.isMe()) {
            // Only the bio changes; every other field is copied from the current profile.
            profile = new CuboraApi.Profile(p.uuid(), p.name(), bio, p.joinedAt(),
                    p.posts(), p.followers(), p.following(), p.followedByMe(), p.isMe());
        }
    }

    private static void deleteAccount() {
        if (deletePending) {
            return;
        }
        if (!deleteArmed) {
            // First tap only arms it; an accidental tap must not be destructive.
            deleteArmed = true;
            return;
        }
        // From here on, further taps are ignored until the request completes, and either outcome
        // disarms the link.
        deletePending = true;
        CuboraApi.deleteAccount().whenCompleteAsync((v, err) -> {
            deletePending = false;
            deleteArmed = false;
            if (err != null) {
                FeedView.showToast(FeedView.errorMessage(err));
                return;
            }
            // After a successful delete, feed caches and notifications are reset and the profile
            // is reloaded.
            FeedView.invalidateAll();
            NotificationsView.reset();
            FeedView.showToast(Component.translatable("account.cubora.deleted"));
            refresh();
        }, Minecraft.getInstance());
    }

    private static CuboraApi.Profile withFollow(CuboraApi.Profile p, boolean following, int followers) {
        return new CuboraApi.Profile(p.uuid(), p.name(), p.bio(), p.joinedAt(),
                p.posts(), followers, p.following(), following, p.isMe());
    }

    private static Component profileError(Throwable err) {
        // Failures from the future usually arrive wrapped in CompletionException, so the cause is
        // checked for the HTTP status.
        Throwable cause = err instanceof CompletionException && err.getCause() != null
                ? err.getCause() : err;
        // A 404 means the account has no profile on the service, which gets its own message; other
        // errors use the general error text.
        if (cause instanceof ApiException api
                && api.status() == 404) {
            return Component.translatable("profile.cubora.not_on_cubora");
        }
        return FeedView.errorMessage(err);
    }
}
