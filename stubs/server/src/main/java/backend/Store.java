// Stand-in for Cubora's web API: its in-memory state (accounts, sessions, posts, comments, follows, reports, notifications) and rules.
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Stream;

final class Store {
    static final int FEED_PAGE = 10, LIST_PAGE = 20, SEARCH_MAX = 20, TEXT_MAX = 100, MAX_FRAMES = 10;
    static final long SESSION_SECONDS = 24 * 3600, CHALLENGE_MS = 5 * 60_000;
    static final Pattern NAME = Pattern.compile("[A-Za-z0-9_]{1,16}"), UUID = Pattern.compile("[0-9a-f]{32}");
    static final Set<String> REASONS = Set.of("nsfw", "violence", "hate", "spam", "personal_info", "other");

    static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message, null, false, false);
            this.status = status;
        }
    }

    static final class Account {
        final String uuid;
        String name, bio = "";
        long joinedAt;
        boolean banned, deleted;
        final Set<String> following = new HashSet<>(), followers = new HashSet<>();

        Account(String uuid) { this.uuid = uuid; }
    }

    static final class Post {
        long seq, createdAt;
        Account author;
        String caption;
        List<byte[]> large = new ArrayList<>(), small = new ArrayList<>();
        List<int[]> sizes = new ArrayList<>();
        boolean hidden;
        final Set<String> likes = new HashSet<>(), reports = new HashSet<>();
        final TreeMap<Long, Comment> comments = new TreeMap<>();
    }

    record Comment(long seq, Post post, Account author, String body, long createdAt, Set<String> reports) {}

    static final class Note {
        long seq, createdAt;
        Account to, actor;
        String kind;
        Post post;
        Comment comment;
        boolean read;
    }

    record Session(Account account, long expiresAt) {}

    private final Set<String> admins;
    private final SecureRandom random = new SecureRandom();
    private long lastSeq = 1000;
    private final Map<String, Long> challenges = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Account> accounts = new HashMap<>();
    private final TreeMap<Long, Post> posts = new TreeMap<>();
    private final Map<Long, Comment> comments = new HashMap<>();
    private final TreeMap<Long, Note> notes = new TreeMap<>();

    Store(Set<String> admins) { this.admins = admins; }

    // --- sign-in and sessions ---

    Map<String, Object> startAuth() {
        challenges.values().removeIf(expiry -> expiry < System.currentTimeMillis());
        var challenge = randomString();
        challenges.put(challenge, System.currentTimeMillis() + CHALLENGE_MS);
        return obj("challenge", challenge);
    }

    Map<String, Object> finishAuth(JsonObject b) {
        String uuid, name;
        try {
            var challenge = str(b, "challenge");
            var expiry = challenge == null ? null : challenges.remove(challenge);
            if (expiry == null || expiry < System.currentTimeMillis()) throw fail(401, "unknown challenge");
            uuid = str(b, "uuid").replace("-", "").toLowerCase(Locale.ROOT);
            if (!UUID.matcher(uuid).matches()) throw fail(401, "bad uuid");
            var decoder = Base64.getDecoder();
            var key = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(decoder.decode(str(b, "publicKey"))));
            var verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(("cubora-auth:" + challenge).getBytes(StandardCharsets.UTF_8));
            if (!verifier.verify(decoder.decode(str(b, "signature")))) throw fail(401, "bad signature");
            if (b.get("keyExpiresAt").getAsLong() <= System.currentTimeMillis()) throw fail(401, "key expired");
            var textures = b.getAsJsonObject("textures");
            if (str(textures, "signature") == null) throw fail(401, "unsigned textures");
            var value = JsonParser.parseString(new String(decoder.decode(str(textures, "value")),
                StandardCharsets.UTF_8)).getAsJsonObject();
            var profileId = str(value, "profileId");
            name = str(value, "profileName");
            if (profileId == null || !profileId.replace("-", "").equalsIgnoreCase(uuid) || name == null || name.isBlank()) {
                throw fail(401, "textures name another player");
            }
        } catch (Fail f) {
            throw f;
        } catch (Exception e) {
            throw fail(401, "verification failed");
        }
        var account = accounts.computeIfAbsent(uuid, Account::new);
        if (account.name == null || account.deleted) {
            account.deleted = false;
            account.bio = "";
            account.joinedAt = now();
        }
        account.name = name;
        var token = randomString();
        var expiresAt = now() + SESSION_SECONDS;
        sessions.put(token, new Session(account, expiresAt));
        return obj("token", token, "expiresAt", expiresAt);
    }

    /** The session's account, null without an Authorization header; a bad or expired token is 401. */
    Account viewer(String authorization) {
        if (authorization == null) return null;
        var token = authorization.startsWith("Bearer ") ? authorization.substring(7).strip() : "";
        var session = sessions.get(token);
        if (session == null || session.expiresAt() <= now() || session.account().deleted) {
            sessions.remove(token);
            throw fail(401, "invalid session");
        }
        return session.account();
    }

    Map<String, Object> me(Account viewer) {
        var me = need(viewer);
        return obj("uuid", me.uuid, "name", me.name, "role", isAdmin(me) ? "admin" : "user");
    }

    Map<String, Object> deleteAccount(Account viewer) {
        var me = need(viewer);
        for (var p : List.copyOf(posts.values())) {
            if (p.author == me) removePost(p);
        }
        for (var c : List.copyOf(comments.values())) {
            if (c.author() == me) removeComment(c);
        }
        for (var p : posts.values()) {
            p.likes.remove(me.uuid);
            p.reports.remove(me.uuid);
        }
        for (var c : comments.values()) c.reports().remove(me.uuid);
        for (var uuid : me.following) accounts.get(uuid).followers.remove(me.uuid);
        for (var uuid : me.followers) accounts.get(uuid).following.remove(me.uuid);
        me.following.clear();
        me.followers.clear();
        notes.values().removeIf(n -> n.to == me || n.actor == me);
        sessions.values().removeIf(s -> s.account() == me);
        me.deleted = true;
        me.bio = "";
        return obj("deleted", true);
    }

    Map<String, Object> setBio(Account viewer, String bio) {
        var me = writer(viewer);
        bio = bio == null ? "" : bio.strip();
        if (bio.codePointCount(0, bio.length()) > TEXT_MAX) bio = bio.substring(0, bio.offsetByCodePoints(0, TEXT_MAX)).strip();
        me.bio = bio;
        return obj("bio", bio);
    }

    // --- players ---

    Map<String, Object> profile(Account viewer, String uuid) {
        var a = user(uuid);
        var count = posts.values().stream().filter(p -> p.author == a && !p.hidden).count();
        return obj("uuid", a.uuid, "name", a.name, "bio", a.bio, "joinedAt", a.joinedAt, "posts", count,
            "followers", a.followers.size(), "following", a.following.size(),
            "followedByMe", viewer != null && viewer.following.contains(a.uuid), "isMe", viewer == a);
    }

    Map<String, Object> search(String q) {
        if (q == null || !NAME.matcher(q).matches()) throw fail(400, "invalid query");
        var prefix = q.toLowerCase(Locale.ROOT);
        var users = accounts.values().stream()
            .filter(a -> !a.deleted && a.name.toLowerCase(Locale.ROOT).startsWith(prefix))
            .sorted(Comparator.comparingInt((Account a) -> -a.followers.size())
                .thenComparing(a -> a.name, String.CASE_INSENSITIVE_ORDER))
            .limit(SEARCH_MAX)
            .map(a -> obj("uuid", a.uuid, "name", a.name, "followers", a.followers.size()))
            .toList();
        return obj("users", users);
    }

    Map<String, Object> follow(Account viewer, String uuid, boolean on) {
        var me = writer(viewer);
        var a = user(uuid);
        if (a == me) throw fail(400, "cannot follow yourself");
        if (on ? me.following.add(a.uuid) : me.following.remove(a.uuid)) {
            if (on) {
                a.followers.add(me.uuid);
                notify(a, "follow", me, null, null);
            } else {
                a.followers.remove(me.uuid);
                notes.values().removeIf(n -> n.kind.equals("follow") && n.actor == me && n.to == a);
            }
        }
        return obj("following", on, "followers", a.followers.size());
    }

    // --- posts ---

    Map<String, Object> feed(Account viewer, String scope, String user, String before) {
        if (scope == null) throw fail(400, "scope required");
        Predicate<Post> keep = switch (scope) {
            case "global", "popular" -> p -> !p.hidden;
            case "following" -> {
                var me = need(viewer);
                yield p -> !p.hidden && me.following.contains(p.author.uuid);
            }
            case "user" -> {
                var a = user(user);
                yield p -> !p.hidden && p.author == a;
            }
            case "review" -> {
                admin(viewer);
                yield p -> p.hidden || reports(p) > 0;
            }
            default -> throw fail(400, "unknown scope");
        };
        var review = scope.equals("review");
        if (!scope.equals("popular")) {
            var older = posts.headMap(cursor(before), false).descendingMap().values().stream().filter(keep);
            return page("posts", older, FEED_PAGE, p -> feedPost(p, viewer, review), p -> id(p.seq));
        }
        long likes = Long.MAX_VALUE, seq = Long.MAX_VALUE;
        if (before != null) {
            var dot = before.indexOf('.');
            try {
                likes = Long.parseLong(before.substring(0, Math.max(dot, 0)));
            } catch (NumberFormatException e) {
                throw fail(400, "bad cursor");
            }
            seq = cursor(before.substring(dot + 1));
        }
        long cl = likes, cs = seq;
        var rest = posts.values().stream().filter(keep)
            .filter(p -> p.likes.size() < cl || (p.likes.size() == cl && p.seq < cs))
            .sorted(Comparator.comparingInt((Post p) -> -p.likes.size()).thenComparingLong(p -> -p.seq));
        return page("posts", rest, FEED_PAGE, p -> feedPost(p, viewer, false), p -> p.likes.size() + "." + id(p.seq));
    }

    Map<String, Object> post(Account viewer, String id) {
        return feedPost(post(id, viewer), viewer, false);
    }

    Map<String, Object> upload(Account viewer, Map<String, byte[]> parts) {
        var me = writer(viewer);
        var p = new Post();
        p.caption = parts.containsKey("caption") ? new String(parts.get("caption"), StandardCharsets.UTF_8).strip() : "";
        if (p.caption.codePointCount(0, p.caption.length()) > TEXT_MAX) throw fail(400, "caption too long");
        for (int i = 0; parts.containsKey("large" + (i == 0 ? "" : i)); i++) {
            var suffix = i == 0 ? "" : String.valueOf(i);
            var large = parts.get("large" + suffix);
            var small = parts.getOrDefault("small" + suffix, large);
            var size = Uploads.jpegSize(large);
            if (size == null || Uploads.jpegSize(small) == null) throw fail(400, "frame " + i + " is not a JPEG");
            if (i >= MAX_FRAMES) throw fail(400, "too many images");
            p.large.add(large);
            p.small.add(small);
            p.sizes.add(size);
        }
        if (p.large.isEmpty()) throw fail(400, "large image missing");
        p.seq = nextSeq();
        p.author = me;
        p.createdAt = now();
        posts.put(p.seq, p);
        return obj("id", id(p.seq), "status", "visible");
    }

    byte[] image(Account viewer, String id, String file) {
        var m = Pattern.compile("([1-9][0-9]?)?([ls])\\.jpg").matcher(file);
        var p = posts.get(seqOf(id));
        if (!m.matches() || p == null || (p.hidden && !isAdmin(viewer) && p.author != viewer)) throw fail(404, "no such image");
        int index = m.group(1) == null ? 0 : Integer.parseInt(m.group(1));
        if (index >= p.large.size()) throw fail(404, "no such image");
        return (m.group(2).equals("l") ? p.large : p.small).get(index);
    }

    Map<String, Object> deletePost(Account viewer, String id) {
        var me = writer(viewer);
        var p = post(id, me);
        if (p.author != me && !isAdmin(me)) throw fail(403, "not your post");
        removePost(p);
        return obj("deleted", true);
    }

    Map<String, Object> like(Account viewer, String id, boolean on) {
        var me = writer(viewer);
        var p = post(id, me);
        if (on ? p.likes.add(me.uuid) : p.likes.remove(me.uuid)) {
            if (on) notify(p.author, "like", me, p, null);
            else notes.values().removeIf(n -> n.kind.equals("like") && n.actor == me && n.post == p);
        }
        return obj("liked", on, "likes", p.likes.size());
    }

    Map<String, Object> comments(Account viewer, String id, String before) {
        var p = post(id, viewer);
        var older = p.comments.headMap(cursor(before), false).descendingMap().values().stream();
        return page("comments", older, LIST_PAGE, this::comment, c -> id(c.seq()));
    }

    Map<String, Object> addComment(Account viewer, String id, String body) {
        var me = writer(viewer);
        var p = post(id, me);
        body = body == null ? "" : body.strip();
        if (body.isEmpty()) throw fail(400, "empty comment");
        if (body.codePointCount(0, body.length()) > TEXT_MAX) throw fail(400, "comment too long");
        var c = new Comment(nextSeq(), p, me, body, now(), new HashSet<>());
        p.comments.put(c.seq(), c);
        comments.put(c.seq(), c);
        notify(p.author, "comment", me, p, c);
        return obj("comment", comment(c), "comments", p.comments.size());
    }

    Map<String, Object> deleteComment(Account viewer, String id, String commentId) {
        var me = writer(viewer);
        var p = post(id, me);
        var c = p.comments.get(seqOf(commentId));
        if (c == null) throw fail(404, "unknown comment");
        if (c.author() != me && p.author != me && !isAdmin(me)) throw fail(403, "not your comment");
        removeComment(c);
        return obj("comments", p.comments.size());
    }

    Map<String, Object> report(Account viewer, JsonObject b) {
        var me = writer(viewer);
        var type = str(b, "targetType");
        var target = str(b, "targetId");
        if (!REASONS.contains(String.valueOf(str(b, "reason")))) throw fail(400, "unknown reason");
        Set<String> reporters;
        if ("post".equals(type)) {
            reporters = post(target, me).reports;
        } else if ("comment".equals(type)) {
            var c = comments.get(seqOf(target));
            if (c == null) throw fail(404, "unknown comment");
            post(id(c.post().seq), me);
            reporters = c.reports();
        } else {
            throw fail(400, "unknown targetType");
        }
        reporters.add(me.uuid);
        return obj("reported", true);
    }

    // --- notifications ---

    Map<String, Object> notifications(Account viewer, String before) {
        var me = need(viewer);
        var older = notes.headMap(cursor(before), false).descendingMap().values().stream().filter(n -> n.to == me);
        return page("notifications", older, LIST_PAGE, n -> obj("id", id(n.seq), "kind", n.kind,
            "actor", n.actor == null ? null : author(n.actor),
            "post", n.post == null ? null : obj("id", id(n.post.seq), "width", n.post.sizes.get(0)[0],
                "height", n.post.sizes.get(0)[1]),
            "read", n.read, "createdAt", n.createdAt), n -> id(n.seq));
    }

    Map<String, Object> unread(Account viewer) {
        var me = need(viewer);
        return obj("count", notes.values().stream().filter(n -> n.to == me && !n.read).count());
    }

    Map<String, Object> markRead(Account viewer, String upTo) {
        var me = need(viewer);
        var seq = seqOf(upTo);
        if (seq < 0) throw fail(400, "bad upTo");
        for (var n : notes.headMap(seq, true).values()) {
            if (n.to == me) n.read = true;
        }
        return unread(me);
    }

    // --- moderation ---

    Map<String, Object> setStatus(Account viewer, String id, String status) {
        admin(viewer);
        var p = posts.get(seqOf(id));
        if (p == null) throw fail(404, "unknown post");
        if ("visible".equals(status)) {
            p.hidden = false;
            p.reports.clear();
            p.comments.values().forEach(c -> c.reports().clear());
        } else if ("hidden".equals(status)) {
            if (!p.hidden) notify(p.author, "hidden", null, p, null);
            p.hidden = true;
        } else {
            throw fail(400, "unknown status");
        }
        return obj("id", id(p.seq), "status", status, "reports", reports(p));
    }

    Map<String, Object> ban(Account viewer, String uuid, JsonObject b) {
        var me = admin(viewer);
        var a = accounts.get(String.valueOf(uuid).replace("-", "").toLowerCase(Locale.ROOT));
        if (a == null) throw fail(404, "unknown player");
        var banned = b.get("banned");
        if (banned == null || !banned.isJsonPrimitive() || !banned.getAsJsonPrimitive().isBoolean()) {
            throw fail(400, "banned must be true or false");
        }
        if (a == me) throw fail(400, "cannot ban yourself");
        a.banned = banned.getAsBoolean();
        return obj("uuid", a.uuid, "banned", a.banned);
    }

    // --- helpers ---

    private Map<String, Object> feedPost(Post p, Account viewer, boolean review) {
        var extra = p.sizes.subList(1, p.sizes.size()).stream().map(s -> obj("width", s[0], "height", s[1])).toList();
        var status = review ? (p.hidden ? "hidden" : "visible") : p.hidden ? "hidden" : null;
        return obj("id", id(p.seq), "author", author(p.author), "caption", p.caption,
            "width", p.sizes.get(0)[0], "height", p.sizes.get(0)[1], "extra", extra,
            "likes", p.likes.size(), "comments", p.comments.size(),
            "liked", viewer != null && p.likes.contains(viewer.uuid), "createdAt", p.createdAt,
            "status", status, "reports", status == null ? 0 : reports(p));
    }

    private Map<String, Object> comment(Comment c) {
        return obj("id", id(c.seq()), "author", author(c.author()), "body", c.body(), "createdAt", c.createdAt());
    }

    private static Map<String, Object> author(Account a) {
        return obj("uuid", a.uuid, "name", a.name);
    }

    /** Reports on the post and on its comments, one per reporter and target. */
    private static int reports(Post p) {
        return p.reports.size() + p.comments.values().stream().mapToInt(c -> c.reports().size()).sum();
    }

    private static <T> Map<String, Object> page(String key, Stream<T> items, int size,
                                                Function<T, Object> view, Function<T, String> cursor) {
        var list = items.limit(size + 1).toList();
        var shown = list.subList(0, Math.min(size, list.size()));
        return obj(key, shown.stream().map(view).toList(),
            "next", list.size() > size ? cursor.apply(shown.getLast()) : null);
    }

    private void notify(Account to, String kind, Account actor, Post post, Comment comment) {
        if (to == actor) return;
        var n = new Note();
        n.seq = nextSeq();
        n.createdAt = now();
        n.to = to;
        n.actor = actor;
        n.kind = kind;
        n.post = post;
        n.comment = comment;
        notes.put(n.seq, n);
    }

    private void removePost(Post p) {
        posts.remove(p.seq);
        p.comments.keySet().forEach(comments::remove);
        notes.values().removeIf(n -> n.post == p);
    }

    private void removeComment(Comment c) {
        c.post().comments.remove(c.seq());
        comments.remove(c.seq());
        notes.values().removeIf(n -> n.comment == c);
    }

    /** A post the viewer may see: hidden ones only for admins and their author. */
    private Post post(String id, Account viewer) {
        var p = posts.get(seqOf(id));
        if (p == null || (p.hidden && !isAdmin(viewer) && p.author != viewer)) throw fail(404, "unknown post");
        return p;
    }

    private Account user(String uuid) {
        if (uuid == null) throw fail(400, "user required");
        var a = accounts.get(uuid.replace("-", "").toLowerCase(Locale.ROOT));
        if (a == null || a.deleted) throw fail(404, "unknown player");
        return a;
    }

    private boolean isAdmin(Account a) {
        return a != null && admins.contains(a.name.toLowerCase(Locale.ROOT));
    }

    private static Account need(Account viewer) {
        if (viewer == null) throw fail(401, "session required");
        return viewer;
    }

    private static Account writer(Account viewer) {
        if (need(viewer).banned) throw fail(403, "banned");
        return viewer;
    }

    private Account admin(Account viewer) {
        if (!isAdmin(viewer)) throw fail(403, "admins only");
        return viewer;
    }

    private long nextSeq() { return ++lastSeq; }

    private static String id(long seq) { return Long.toString(seq, 36); }

    private static long seqOf(String id) {
        try {
            return id == null || id.isEmpty() ? -1 : Long.parseLong(id, 36);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static long cursor(String before) {
        if (before == null) return Long.MAX_VALUE;
        var seq = seqOf(before);
        if (seq < 0) throw fail(400, "bad cursor");
        return seq;
    }

    private String randomString() {
        var bytes = new byte[24];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static long now() { return System.currentTimeMillis() / 1000; }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e != null && e.isJsonPrimitive() ? e.getAsString() : null;
    }

    static Fail fail(int status, String message) { return new Fail(status, message); }

    static Map<String, Object> obj(Object... pairs) {
        var map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
