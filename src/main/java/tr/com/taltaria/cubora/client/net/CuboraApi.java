/*
 * Runs a client for a JSON photo-feed API inside the game. Each public method queues its blocking
 * work on a single daemon thread, or on a pool of three for images, and returns a
 * CompletableFuture. Calls that need a session go through withAuth, and reads where a session is
 * optional go through optionalAuthGet. Both get their token from ensureSession, which reuses a
 * cached or on-disk session or else runs a challenge–response handshake signed with the player's
 * profile key. request and send do the raw HTTP exchange and turn I/O errors and statuses of 400
 * or more into ApiException. The session, cached identity, anonymous flag and account-deleted flag
 * are shared static state, and the session and deleted marker are also kept as files under the
 * game's config directory.
 */
package tr.com.taltaria.cubora.client.net;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.minecraft.client.Minecraft;

import tr.com.taltaria.cubora.Constants;
import tr.com.taltaria.cubora.platform.Services;

/**
 * Cubora API client. Blocking work runs on background threads so the UI never blocks.
 */
public final class CuboraApi {
    /**
     * Can be overridden with -Dcubora.api. Every path is appended as is and starts with "/", so a
     * base ending in "/" would produce a double slash.
     */
    private static final String BASE_URL =
        System.getProperty("cubora.api", Constants.API_BASE);

    /**
     * Applied to both connecting and reading, so a stalled exchange fails as status -1 after at
     * most 20 seconds per phase.
     */
    private static final int TIMEOUT_MS = 20_000;
    /**
     * In seconds. A session with less than an hour left counts as expired: expiresAt = now + 3000
     * fails the test expiresAt - 3600 > now, which forces a new handshake.
     */
    private static final long SESSION_RENEW_MARGIN = 3600;

    /**
     * Shared by every thread; a Gson instance holds no per-call state once built.
     */
    private static final Gson GSON = new Gson();

    /**
     * Every API call queued here runs one at a time in submission order. Daemon threads do not
     * keep the JVM alive at exit.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Cubora-Net");
        t.setDaemon(true);
        return t;
    });

    /**
     * Image downloads have their own three threads, so a slow API call or handshake never queues
     * thumbnails behind it.
     */
    private static final ExecutorService IMAGE_EXECUTOR = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "Cubora-Images");
        t.setDaemon(true);
        return t;
    });

    /**
     * Null means no session in memory. ensureSession loads it lazily from disk, and clearSession
     * resets it under the same lock.
     */
    private static Session session;

    /**
     * Cached result of /api/me, set by refreshMe and cleared by deleteAccount. meRequested stops
     * ensureMe from queueing a second fetch while one is pending.
     */
    private static volatile Me me;
    private static volatile boolean meRequested;

    /**
     * Set when the identity proof cannot be made or the server rejects it, and cleared only by a
     * successful handshake. While it is set, optionalToken and ensureMe make no attempt, but
     * withAuth still calls ensureSession.
     */
    private static volatile boolean anonymous;

    /**
     * Tri-state: null means the marker file has not been checked yet, and isAccountDeleted fills
     * it on first use.
     */
    private static volatile Boolean accountDeleted;

    private CuboraApi() {}

    /** GET /api/feed; the following scope requires a session, other scopes send it when available. */
    public static CompletableFuture<FeedPage> feed(String scope, String user, String before) {
        // scope, user and before are concatenated without URL encoding, so callers must pass
        // values that are already valid in a query string.
        var path = "/api/feed?scope=" + scope
            + (user == null ? "" : "&user=" + user)
            + (before == null ? "" : "&before=" + before);
        // Only the "following" scope goes through withAuth and so fails without a session. Every
        // other scope falls back to an anonymous read.
        return CompletableFuture.supplyAsync(() -> scope.equals("following")
            ? withAuth(token -> GSON.fromJson(
                request("GET", path, token, null, null), FeedPage.class))
            : optionalAuthGet(path, FeedPage.class), EXECUTOR);
    }

    /**
     * next is the cursor a caller passes back as before to get the following page.
     */
    public record FeedPage(List<FeedPost> posts, String next) {}

    /**
     * String.valueOf turns a null query into the text "null", so it is sent as q=null instead of
     * throwing.
     */
    public static CompletableFuture<UserSearch> searchUsers(String q) {
        return CompletableFuture.supplyAsync(
            () -> optionalAuthGet("/api/users?q=" + URLEncoder.encode(String.valueOf(q), StandardCharsets.UTF_8),
                UserSearch.class), EXECUTOR);
    }

    public static CompletableFuture<Profile> profile(String uuid) {
        return CompletableFuture.supplyAsync(
            () -> optionalAuthGet("/api/users/" + uuid, Profile.class), EXECUTOR);
    }

    /** The own profile, read like anyone's: it never signs in by itself. */
    public static CompletableFuture<Profile> myProfile() {
        // Uses the cached /api/me uuid if present, otherwise the launcher id with hyphens
        // stripped.
        return profile(myUuid());
    }

    /** PUT /api/me/bio; returns the bio as stored. */
    public static CompletableFuture<String> updateBio(String bio) {
        // Reads the "bio" field from the reply. If the field is missing, get returns null and the
        // future fails with a NullPointerException.
        return CompletableFuture.supplyAsync(() -> withAuth(token -> request("PUT", "/api/me/bio",
            token, "application/json", json("bio", bio))).get("bio").getAsString(), EXECUTOR);
    }

    /** Dimensions of one extra carousel frame. */
    public record ImageSize(int width, int height) {}

    /** One post as the API sends it; its images are fetched separately under /i/{id}/. */
    public record FeedPost(String id, Author author, String caption, int width, int height,
                           List<ImageSize> extra,
                           int likes, int comments, boolean liked, long createdAt, String status,
                           int reports) {

        /**
         * The cover always counts as one and a null extra list counts as empty, so two extras give
         * 3.
         */
        public int imageCount() {
            return 1 + (extra == null ? 0 : extra.size());
        }

        /**
         * Index 0 is the cover, and index i from 1 upward reads extra.get(i - 1). An index of
         * imageCount() or more throws.
         */
        public int imageWidth(int i) {
            return i == 0 ? width : extra.get(i - 1).width();
        }

        /**
         * Same indexing as imageWidth.
         */
        public int imageHeight(int i) {
            return i == 0 ? height : extra.get(i - 1).height();
        }

        /** Image variant for index i: "l"/"s" for the cover, "1l"/"1s"... for extras. */
        public static String variant(int i, char size) {
            // variant(0, 'l') gives "l" and variant(2, 's') gives "2s", which is the variant
            // string fetchImage expects.
            return i == 0 ? String.valueOf(size) : i + String.valueOf(size);
        }
    }

    public record Author(String uuid, String name) {}
    public record UserSearch(List<UserHit> users) {}
    public record UserHit(String uuid, String name, int followers) {}

    /**
     * followedByMe and isMe are filled in by the server for the viewer, so they are only
     * meaningful when the read carried a token.
     */
    public record Profile(String uuid, String name, String bio, long joinedAt, int posts,
                          int followers, int following, boolean followedByMe, boolean isMe) {}

    /**
     * The follow state and follower count after the change, as the server reports them.
     */
    public record FollowResult(boolean following, int followers) {}

    /**
     * The like state and like count after the change.
     */
    public record LikeResult(boolean liked, int likes) {}

    /** GET /api/me -> own profile. */
    public record Me(String uuid, String name, String role) {}

    /** PUT or DELETE the follow state. */
    public static CompletableFuture<FollowResult> setFollowing(String uuid, boolean follow) {
        // true sends PUT and false sends DELETE on the same path. A 401 gets one fresh-session
        // retry inside withAuth.
        return CompletableFuture.supplyAsync(() -> withAuth(token -> GSON.fromJson(
            request(follow ? "PUT" : "DELETE", "/api/users/" + uuid + "/follow",
                token, null, null), FollowResult.class)), EXECUTOR);
    }

    /** Public GETs carry the session when available so viewer fields (liked, followedByMe) are real. */
    private static <T> T optionalAuthGet(String path, Class<T> type) {
        // May trigger a full handshake, or return null when the player is anonymous or the account
        // is marked deleted.
        var token = optionalToken();
        try {
            return GSON.fromJson(request("GET", path, token, null, null), type);
        } catch (ApiException e) {
            // Only a rejected token is retried. The session is dropped in memory and on disk, and
            // the same GET is repeated once without Authorization, so the reader still gets the
            // public view. Any other error, or a 401 on a tokenless call, propagates.
            if (e.status() == 401 && token != null) {
                clearSession();
                return GSON.fromJson(request("GET", path, null, null, null), type);
            }
            throw e;
        }
    }

    /**
     * true sends PUT and false sends DELETE. It needs a session, like every write here.
     */
    public static CompletableFuture<LikeResult> setLiked(String postId, boolean like) {
        return CompletableFuture.supplyAsync(() -> withAuth(token -> GSON.fromJson(request(
            like ? "PUT" : "DELETE", "/api/posts/" + postId + "/like", token, null, null),
            LikeResult.class)), EXECUTOR);
    }

    /** Single post, same shape as a feed entry. */
    public static CompletableFuture<FeedPost> post(String postId) {
        // Optional auth means the liked field reflects the viewer when a token could be obtained.
        return CompletableFuture.supplyAsync(
            () -> optionalAuthGet("/api/posts/" + postId, FeedPost.class), EXECUTOR);
    }

    public static CompletableFuture<CommentPage> comments(String postId, String before) {
        // before is appended raw, so it must already be query-safe.
        var path = "/api/posts/" + postId + "/comments"
            + (before == null ? "" : "?before=" + before);
        return CompletableFuture.supplyAsync(
            () -> optionalAuthGet(path, CommentPage.class), EXECUTOR);
    }

    /**
     * next is the cursor to pass back as before for older comments.
     */
    public record CommentPage(List<Comment> comments, String next) {}

    public record Comment(String id, Author author, String body, long createdAt) {}

    /**
     * Holds the created comment together with the post's updated comment total.
     */
    public record AddedComment(Comment comment, int comments) {}

    public static CompletableFuture<AddedComment> addComment(String postId, String body) {
        // The body is built once before the task is queued, and both withAuth attempts reuse the
        // same bytes.
        return CompletableFuture.supplyAsync(() -> withAuth(token -> GSON.fromJson(request("POST",
            "/api/posts/" + postId + "/comments", token, "application/json", json("body", body)),
            AddedComment.class)), EXECUTOR);
    }

    /** Returns the post's new comment count. */
    public static CompletableFuture<Integer> deleteComment(String postId, String commentId) {
        // The server replies with the post's new total in the "comments" field.
        return CompletableFuture.supplyAsync(() -> withAuth(token -> request("DELETE",
            "/api/posts/" + postId + "/comments/" + commentId, token, null, null))
            .get("comments").getAsInt(), EXECUTOR);
    }

    public static CompletableFuture<NotificationPage> notifications(String before) {
        // Notifications always need a session, so this can trigger the handshake and fail with
        // status -2 when no identity can be proven.
        return CompletableFuture.supplyAsync(() -> withAuth(token -> GSON.fromJson(request("GET",
            "/api/notifications" + (before == null ? "" : "?before=" + before),
            token, null, null), NotificationPage.class)), EXECUTOR);
    }

    public record NotificationPage(List<Notification> notifications, String next) {}

    /**
     * kind is kept as a raw string, and post can be null when the server sends no post reference.
     */
    public record Notification(String id, String kind, Author actor, PostRef post,
                               boolean read, long createdAt) {}

    public record PostRef(String id, int width, int height) {}

    /** Returns 0 while the own identity is not known yet. */
    public static CompletableFuture<Integer> unreadNotifications() {
        // Skips the network, and any handshake, until ensureMe or refreshMe has cached an
        // identity, so unread polling stays cheap before sign-in.
        return CompletableFuture.supplyAsync(() -> me == null ? 0
            : withAuth(token -> request("GET", "/api/notifications/unread", token, null, null))
                .get("count").getAsInt(), EXECUTOR);
    }

    public static CompletableFuture<Void> markNotificationsRead(String upTo) {
        // The reply is discarded because runAsync completes with no value. Only success or failure
        // reaches the caller.
        return CompletableFuture.runAsync(() -> withAuth(token -> request("POST",
            "/api/notifications/read", token, "application/json", json("upTo", upTo))), EXECUTOR);
    }

    public static CompletableFuture<Void> report(String targetType, String targetId, String reason) {
        // The JSON is built on the caller's thread, before queuing. Gson escapes each value.
        var body = new JsonObject();
        body.addProperty("targetType", targetType);
        body.addProperty("targetId", targetId);
        body.addProperty("reason", reason);
        return CompletableFuture.runAsync(() -> withAuth(token -> request("POST", "/api/reports",
            token, "application/json", GSON.toJson(body).getBytes(StandardCharsets.UTF_8))), EXECUTOR);
    }

    /** Delete own post. */
    public static CompletableFuture<Void> deletePost(String postId) {
        return CompletableFuture.runAsync(() -> withAuth(
            token -> request("DELETE", "/api/posts/" + postId, token, null, null)), EXECUTOR);
    }

    /**
     * Goes to an admin path without any local role check, so a refusal from the server surfaces as
     * an ApiException.
     */
    public static CompletableFuture<Void> setPostStatus(String postId, String status) {
        return CompletableFuture.runAsync(() -> withAuth(token -> request("POST",
            "/api/admin/posts/" + postId + "/status", token, "application/json",
            json("status", status))), EXECUTOR);
    }

    public static CompletableFuture<Void> setBanned(String uuid, boolean banned) {
        var body = new JsonObject();
        // A JSON boolean, which json() cannot produce because it only adds string values.
        body.addProperty("banned", banned);
        return CompletableFuture.runAsync(() -> withAuth(token -> request("POST",
            "/api/admin/users/" + uuid + "/ban", token, "application/json",
            GSON.toJson(body).getBytes(StandardCharsets.UTF_8))), EXECUTOR);
    }

    /** GET /api/me (refreshes the cached identity). */
    public static CompletableFuture<Me> refreshMe() {
        return CompletableFuture.supplyAsync(() -> {
            if (optionalToken() == null) return null; // no session: nothing to fetch
            // The assignment caches the identity and returns it in one step. If withAuth throws,
            // the previous value of me stays in place.
            return me = withAuth(token -> GSON.fromJson(
                request("GET", "/api/me", token, null, null), Me.class));
        }, EXECUTOR);
    }

    /** Fire-and-forget identity fetch; retried on the next call after failure. */
    public static void ensureMe() {
        // Stops once an identity is known, a fetch is pending, or the player is anonymous.
        if (me != null || meRequested || anonymous) return;
        // Set before the async call, so a second call in the same frame returns early.
        meRequested = true;
        // On failure the flag is reset and the next call retries. If refreshMe finds no token it
        // completes with null and leaves meRequested true, so no new fetch starts until withAuth
        // resets it.
        refreshMe().exceptionally(e -> { meRequested = false; return null; });
    }

    public static boolean isAdmin() {
        var current = me;
        // Exact string match, so an unknown identity or a null or different role gives false.
        return current != null && "admin".equals(current.role());
    }

    /** Own uuid without the network call when possible (cached /api/me, else the launcher session). */
    public static String myUuid() {
        var current = me;
        // Removing the hyphens turns the 36-character UUID form into 32 hex digits, the same form
        // ensureSession compares.
        return current != null ? current.uuid()
            : Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    /** GET /i/{postId}/{variant}.jpg on the image pool. */
    public static CompletableFuture<byte[]> fetchImage(String postId, String variant) {
        return CompletableFuture.supplyAsync(() -> {
            // Reads the cached session without calling ensureSession, so an image fetch never
            // starts a handshake. With no session it uses the cubora.devToken property, and
            // otherwise sends no token.
            var current = session;
            var token = current != null ? current.token()
                : System.getProperty("cubora.devToken");
            var response = send("GET", "/i/" + postId + "/" + variant + ".jpg", token, null, null);
            // Uses send instead of request because the body is JPEG bytes, not JSON. Any status
            // other than 200 fails the future.
            if (response.status() != 200) {
                throw new ApiException(response.status(), "image unavailable");
            }
            return response.body();
        }, IMAGE_EXECUTOR);
    }

    /** True once the Mojang identity proof failed or could not be attempted. */
    public static boolean isAnonymous() {
        return anonymous;
    }

    /** DELETE /api/me, then drops the session and persists the deleted marker. */
    public static CompletableFuture<Void> deleteAccount() {
        return CompletableFuture.runAsync(() -> {
            // The server deletion comes first. If it throws, none of the local clearing below
            // runs.
            withAuth(token -> request("DELETE", "/api/me", token, null, null));
            clearSession();
            me = null;
            // Once the marker is set, optionalToken stops creating sessions for public reads on
            // this launcher account.
            setAccountDeleted(true);
        }, EXECUTOR);
    }

    /** Deleted marker is bound to the launcher uuid: someone else's stale marker never
        locks out a different account. */
    public static boolean isAccountDeleted() {
        // Read from disk once and then served from memory. Later changes come only through
        // setAccountDeleted.
        if (accountDeleted == null) {
            var marker = deletedMarker();
            try {
                // The stripped file content must equal the current launcher uuid exactly, so a
                // marker written under another account reads as false.
                accountDeleted = Files.exists(marker) && Files.readString(marker).strip().equals(launcherUuid());
            } catch (IOException e) {
                // An unreadable marker counts as not deleted.
                accountDeleted = false;
            }
        }
        return accountDeleted;
    }

    private static void setAccountDeleted(boolean value) {
        // The in-memory flag is set first, so it holds for this run even if writing the file
        // fails.
        accountDeleted = value;
        try {
            if (value) {
                Files.createDirectories(deletedMarker().getParent());
                Files.writeString(deletedMarker(), launcherUuid());
            } else {
                Files.deleteIfExists(deletedMarker());
            }
        } catch (IOException e) {
            Constants.LOG.warn("Could not update Cubora account marker", e);
        }
    }

    private static Path deletedMarker() {
        // Kept in the same directory as session.json.
        return sessionFile().resolveSibling("account-deleted");
    }

    private static String launcherUuid() {
        // Always the launcher account, even when a dev token is in use.
        return Minecraft.getInstance().getUser().getProfileId().toString().replace("-", "");
    }

    /** Id and status of a newly uploaded post. */
    public record UploadResult(String id, String status) {}

    public static CompletableFuture<UploadResult> uploadPhoto(Path large, Path small, String caption) {
        // A single frame, with the array laid out as {large, small}.
        return uploadAlbum(Collections.singletonList(new Path[] {large, small}), caption);
    }

    /** POST /api/posts with all carousel frames (index 0 = cover). */
    public static CompletableFuture<UploadResult> uploadAlbum(
            List<Path[]> frames, String caption) {
        // The multipart body is built inside the lambda, so a 401 retry in withAuth rereads the
        // files and uses a new boundary.
        return CompletableFuture.supplyAsync(() -> withAuth(token -> {
            var form = new Multipart().text("caption", caption);
            for (int i = 0; i < frames.size(); i++) {
                // Frame 0 uses the fields "large" and "small", and frame 2 uses "large2" and
                // "small2".
                var suffix = i == 0 ? "" : String.valueOf(i);
                // Each array needs at least two paths, large at index 0 and small at index 1. A
                // read failure becomes ApiException -1.
                form.file("large" + suffix, "l.jpg", "image/jpeg", read(frames.get(i)[0]))
                    .file("small" + suffix, "s.jpg", "image/jpeg", read(frames.get(i)[1]));
            }
            var data = request("POST", "/api/posts", token, form.contentType(), form.bytes());
            // Both id and status must be present in the reply, or get returns null and the call
            // throws.
            return new UploadResult(data.get("id").getAsString(), data.get("status").getAsString());
        }), EXECUTOR);
    }

    /** Runs an authenticated call, renewing the session once if it expired server-side. */
    private static <T> T withAuth(Function<String, T> call) {
        // Throws ApiException -2 when no identity can be proven, and withAuth passes that on.
        var token = ensureSession().token();
        // A valid token means the identity is (back) alive.
        if (isAccountDeleted()) {
            // Holding a valid token shows the account exists, so the marker is removed and
            // meRequested is reset to let ensureMe fetch the identity again.
            setAccountDeleted(false);
            meRequested = false;
        }
        try {
            return call.apply(token);
        } catch (ApiException e) {
            // Only 401 is retried, and only once. A second failure propagates.
            if (e.status() != 401) throw e;
            clearSession();
            // clearSession also deletes the session file, so ensureSession must run a fresh
            // handshake and cannot reload the rejected token.
            return call.apply(ensureSession().token());
        }
    }

    /** Bearer token for public reads, or null when no Mojang identity can be proven. */
    private static String optionalToken() {
        // Once the player is anonymous or the account is marked deleted, no handshake is attempted
        // for public reads.
        if (anonymous || isAccountDeleted()) return null;
        try {
            return ensureSession().token();
        } catch (ApiException e) {
            if (e.status() == -2) return null; // anonymous probe just completed
            throw e; // network trouble is not an identity verdict
        }
    }

    /** Cached session or a fresh Mojang-proof handshake via the client's own certificate. */
    private static synchronized Session ensureSession() {
        // Dev-only escape hatch for testing without Mojang; also requires a real dev
        // environment so a leaked -Dcubora.devToken in a production launch is inert.
        String devToken = System.getProperty("cubora.devToken");
        // Needs both the property and a development environment. The dev Session is returned
        // without being stored, so the cached and on-disk sessions are left untouched.
        if (devToken != null && Services.PLATFORM.isDevelopmentEnvironment()) {
            return new Session("dev", devToken, Long.MAX_VALUE);
        }

        var minecraft = Minecraft.getInstance();
        var user = minecraft.getUser();
        var uuid = user.getProfileId().toString().replace("-", "");
        // Epoch seconds, the unit expiresAt is compared in.
        var now = System.currentTimeMillis() / 1000;

        // Loads from disk only when memory is empty. After clearSession the file is gone, so this
        // yields null.
        if (session == null) session = loadSession();
        // The session is reused only if it belongs to the current launcher account and has more
        // than SESSION_RENEW_MARGIN left, so switching accounts forces a new handshake.
        if (session != null && session.uuid().equals(uuid)
                && session.expiresAt() - SESSION_RENEW_MARGIN > now) {
            return session;
        }

        // The proof needs the player certificate and a signed textures property.
        var keyPair = minecraft.getProfileKeyPairManager().prepareKeyPair().join();
        var signedProfile = minecraft.services().sessionService()
            .fetchProfile(user.getProfileId(), true);
        // Takes the first "textures" property. A null profile or a missing property leaves
        // textures null.
        var textures = signedProfile == null ? null : signedProfile.profile()
            .properties().get("textures").stream().findFirst().orElse(null);
        // Any missing piece marks the player anonymous and throws -2. optionalToken turns that
        // into a null token, while withAuth passes it on.
        if (keyPair.isEmpty() || textures == null || textures.signature() == null) {
            anonymous = true;
            throw new ApiException(-2, "No Mojang player certificate or signed profile");
        }

        // Sent without a token. json() with no pairs gives the empty object {}.
        var challenge = request("POST", "/api/auth/start",
            null, "application/json", json()).get("challenge").getAsString();

        var publicKey = keyPair.get().publicKey().data();
        var encoder = Base64.getEncoder();
        var proof = new JsonObject();
        proof.addProperty("challenge", challenge);
        proof.addProperty("uuid", uuid);
        // The public key in its standard encoded form, Base64-encoded.
        proof.addProperty("publicKey", encoder.encodeToString(publicKey.key().getEncoded()));
        // Epoch milliseconds, unlike the session's expiresAt.
        proof.addProperty("keyExpiresAt", publicKey.expiresAt().toEpochMilli());
        proof.addProperty("keySignature", encoder.encodeToString(publicKey.keySignature()));
        // Signs the server's challenge behind a fixed "cubora-auth:" label, proving the client
        // holds the private key for this exact challenge.
        proof.addProperty("signature", encoder.encodeToString(
            sign(keyPair.get().privateKey(), "cubora-auth:" + challenge)));
        var textureJson = new JsonObject();
        textureJson.addProperty("value", textures.value());
        textureJson.addProperty("signature", textures.signature());
        proof.add("textures", textureJson);

        JsonObject data;
        try {
            data = request("POST", "/api/auth/finish", null, "application/json",
                GSON.toJson(proof).getBytes(StandardCharsets.UTF_8));
        } catch (ApiException e) {
            // A 401 means the server rejected the proof, so the player becomes anonymous with
            // status -2. Other failures, such as -1 or 5xx, are rethrown and leave the flag
            // unchanged.
            if (e.status() == 401) {
                anonymous = true;
                throw new ApiException(-2, "Mojang verification failed", e);
            }
            throw e;
        }
        // Clears any anonymous verdict from an earlier attempt.
        anonymous = false;
        session = new Session(uuid, data.get("token").getAsString(), data.get("expiresAt").getAsLong());
        // Persisted so later launches can reuse it. A save failure is only logged, and the
        // in-memory session still works.
        saveSession(session);
        return session;
    }

    /**
     * Shares the lock with ensureSession, so clearing can never interleave with a handshake that
     * is writing the session.
     */
    private static synchronized void clearSession() {
        session = null;
        try {
            Files.deleteIfExists(sessionFile());
        } catch (IOException e) {
            Constants.LOG.warn("Could not delete Cubora session file", e);
        }
    }

    private static JsonObject request(String method, String path, String token, String contentType, byte[] body) {
        var response = send(method, path, token, contentType, body);
        // The body is parsed before the status check so the server's error text can be reported.
        // Non-JSON or blank bodies become an empty object.
        var data = parse(new String(response.body(), StandardCharsets.UTF_8));
        if (response.status() >= 400) {
            // A 404 with no "error" field gives the message "HTTP 404".
            var error = data.has("error") ? data.get("error").getAsString() : "HTTP " + response.status();
            throw new ApiException(response.status(), error);
        }
        return data;
    }

    private static Response send(String method, String path, String token, String contentType, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) URI.create(BASE_URL + path).toURL().openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", "Cubora");
            // With a null token no Authorization header is sent, which gives an anonymous request.
            if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                // Sends an exact Content-Length and streams the body instead of buffering it.
                // contentType must be non-null whenever body is.
                connection.setFixedLengthStreamingMode(body.length);
                try (var out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            var status = connection.getResponseCode();
            // Error bodies come from the error stream. Either stream can be null, and an empty
            // array is used then.
            var stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(status, stream == null ? new byte[0] : stream.readAllBytes());
        } catch (IOException e) {
            // Every I/O failure, including timeouts and unreachable hosts, becomes status -1 with
            // the original as its cause.
            throw new ApiException(-1, e.getMessage(), e);
        } finally {
            // Runs on both success and failure.
            if (connection != null) connection.disconnect();
        }
    }

    private static JsonObject parse(String text) {
        // A blank reply, such as an empty 204, becomes an empty object, so field reads in callers
        // return null.
        if (text.isBlank()) return new JsonObject();
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (JsonParseException | IllegalStateException e) {
            return new JsonObject();
        }
    }

    /**
     * Arguments alternate key and value, so json("bio", x) gives {"bio": x} and no arguments gives
     * {}. An odd count throws ArrayIndexOutOfBoundsException.
     */
    private static byte[] json(String... pairs) {
        var object = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) object.addProperty(pairs[i], pairs[i + 1]);
        return GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] sign(PrivateKey key, String message) {
        try {
            // The algorithm must match the player key. A mismatch or a bad key becomes
            // ApiException -2, like other identity failures.
            var signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(key);
            signature.update(message.getBytes(StandardCharsets.UTF_8));
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new ApiException(-2, "Could not sign challenge", e);
        }
    }

    private static byte[] read(Path file) {
        try {
            return Files.readAllBytes(file);
        } catch (IOException e) {
            // Reported as -1, like network failures, so the upload future fails.
            throw new ApiException(-1, "Could not read " + file, e);
        }
    }

    private static Path sessionFile() {
        // gameDirectory/config/cubora/session.json, next to the account-deleted marker.
        return Minecraft.getInstance().gameDirectory.toPath()
            .resolve("config").resolve("cubora").resolve("session.json");
    }

    private static Session loadSession() {
        var file = sessionFile();
        // A missing file means no saved session.
        if (!Files.exists(file)) return null;
        try {
            // A corrupt file is logged and ignored but not deleted, so it is read again on each
            // ensureSession until a handshake overwrites it.
            return GSON.fromJson(Files.readString(file), Session.class);
        } catch (IOException | JsonParseException e) {
            Constants.LOG.warn("Ignoring unreadable Cubora session file", e);
            return null;
        }
    }

    private static void saveSession(Session value) {
        var file = sessionFile();
        try {
            Files.createDirectories(file.getParent());
            // Written as JSON with uuid, token and expiresAt fields, the same shape loadSession
            // reads.
            Files.writeString(file, GSON.toJson(value));
        } catch (IOException e) {
            Constants.LOG.warn("Could not persist Cubora session", e);
        }

    }

    /**
     * uuid holds 32 hex digits without hyphens, or "dev" for the dev token. expiresAt is in epoch
     * seconds.
     */
    private record Session(String uuid, String token, long expiresAt) {}

    /**
     * body holds the raw response bytes and is empty when the server sent no stream.
     */
    private record Response(int status, byte[] body) {}

    /** Minimal multipart/form-data writer: the JDK has no built-in one. */
    private static final class Multipart {
        /**
         * A random boundary per form makes it improbable that the boundary appears inside the
         * image bytes.
         */
        private final String boundary = "----cubora" + UUID.randomUUID().toString().replace("-", "");
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Multipart text(String name, String value) {
            writeAscii("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n\r\n");
            // The field value is UTF-8, while the part headers around it are ASCII.
            out.writeBytes(value.getBytes(StandardCharsets.UTF_8));
            writeAscii("\r\n");
            return this;
        }

        Multipart file(String name, String filename, String type, byte[] data) {
            writeAscii("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + filename + "\"\r\n"
                + "Content-Type: " + type + "\r\n\r\n");
            // The raw file bytes are written unchanged between the headers and the closing CRLF.
            out.writeBytes(data);
            writeAscii("\r\n");
            return this;
        }

        /**
         * The request's Content-Type must carry this same boundary, or the server cannot split the
         * parts.
         */
        String contentType() {
            return "multipart/form-data; boundary=" + boundary;
        }

        byte[] bytes() {
            // Writes the closing delimiter, so call it once after all parts. A second call would
            // append another terminator.
            writeAscii("--" + boundary + "--\r\n");
            return out.toByteArray();
        }

        private void writeAscii(String s) {
            // Header lines are ASCII, and any non-ASCII character is replaced by '?'.
            out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
        }
    }
}
