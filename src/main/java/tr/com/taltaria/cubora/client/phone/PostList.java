package tr.com.taltaria.cubora.client.phone;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import tr.com.taltaria.cubora.client.net.CuboraApi;
import tr.com.taltaria.cubora.client.net.RemoteImages;

/** One feed tab's posts plus its loading state. */
final class PostList {
    /** A list loaded longer ago than this counts as stale. */
    private static final long STALE_MS = 60_000;

    final String scope;
    final String user;
    final List<FeedView.PostView> posts = new ArrayList<>();
    String next;
    boolean loading;
    boolean loaded;
    long loadedAt;
    Component error;
    float scroll;
    float maxScroll;
    /** Bumped on every {@link #refresh()} — late replies from older loads are dropped. */
    private int generation;

    PostList(String scope, String user) {
        this.scope = scope;
        this.user = user;
    }

    /**
     * A list counts as stale if it has never loaded or if it loaded more than 60 s ago.
     */
    boolean isStale() {
        return !loaded || Util.getMillis() - loadedAt > STALE_MS;
    }

    /** Drops a deleted post from the local list. */
    void remove(String postId) {
        posts.removeIf(view -> view.post.id().equals(postId));
    }

    /** Marks the list as stale so it gets reloaded. */
    void invalidate() {
        // Only the flag changes. The posts stay on screen until the next load replaces them.
        loaded = false;
    }

    void refresh() {
        // A new generation: replies still in flight from the previous load
        // are answers to requests the user no longer has.
        generation++;
        posts.clear();
        next = null;
        loaded = false;
        scroll = 0;
        // Pictures that failed before may exist now — forget the failures on
        // a deliberate refresh.
        RemoteImages.clearFailures();
        // A null cursor asks for the first page.
        load(null);
    }

    void loadMoreIfNeeded() {
        // Fetches the next page once the scroll is within 40 px of the end, one request at a time,
        // and not after an error.
        if (next != null && !loading && error == null && this.scroll >= this.maxScroll - 40) {
            load(next);
        }
    }

    void retry() {
        // An empty list restarts from the first page; otherwise the failed page is retried from
        // the same cursor.
        load(posts.isEmpty() ? null : next);
    }

    private void load(String before) {
        // The following feed needs a signed-in account that is not deleted.
        if (scope.equals("following")
                && (CuboraApi.isAnonymous() || CuboraApi.isAccountDeleted())) {
            this.loading = false;
            // Marked loaded with an error, so the tab shows the message instead of a spinner and
            // makes no request.
            this.loaded = true;
            this.error = Component.translatable(CuboraApi.isAnonymous()
                    ? "feed.cubora.login_required" : "account.cubora.deleted_hint");
            return;
        }
        // The generation is captured per request and compared on the client thread when the reply
        // arrives.
        int requestGeneration = generation;
        this.loading = true;
        this.error = null;
        CuboraApi.feed(scope, user, before).whenCompleteAsync((page, failure) -> {
            if (requestGeneration != generation) {
                return;
            }
            this.loading = false;
            if (failure != null) {
                this.error = FeedView.errorMessage(failure);
                return;
            }
            for (CuboraApi.FeedPost post : page.posts()) {
                posts.add(new FeedView.PostView(post));
            }
            this.next = page.next();
            this.loaded = true;
            this.loadedAt = Util.getMillis();
        }, Minecraft.getInstance());
    }
}
