/*
 * Each test gives every player a game dir of its own under the temp dir and one shared Backend.
 * player() enters a world, share() writes a photo and shares it from the gallery, see() polls
 * frames for a phrase, and tap() clicks an exact text once it shows. A frame's texts are matched
 * as one space-joined string in draw order, so each expected phrase also pins the order of
 * neighbouring texts. Most tests run two games at once and check one player's action on the
 * other's screens.
 */
package cubora;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Color;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Profiles, follows, the bio, deleting the account, notifications and search, between two players. */
class PlayersTest {
    @TempDir
    Path dir;

    @Test
    void profilesShowOwnAndOthersPostsAndBackReturns() throws Exception {
        try (Backend backend = new Backend(); Game alice = player(backend, "Alice"); Game bob = player(backend, "Bob")) {
            share(alice, "farm");
            share(bob, "tower");
            alice.openApp("Profile");
            // Counts read 1 Post because only Alice's own share belongs to her profile; Bob's
            // tower does not appear here.
            see(alice, " Profile ↻ Alice You 1 Posts 0 Followers 0 Following Add a bio Delete account "); // grid loaded
            alice.send("click 320 120", "wait 2"); // its first cell
            alice.await("[screen] PhotoViewScreen");
            see(alice, " farm ");
            alice.send("key ESCAPE");
            see(alice, " Alice You 1 Posts ");
            // Back from the own profile lands on the launcher, which the Alerts tile shows.
            tap(alice, "<");
            see(alice, " Alerts ");
            alice.openApp("Feed");
            tap(alice, "Bob");
            see(alice, " < Bob ↻ Bob Cubora member 1 Posts 0 Followers 0 Following Follow ");
            tap(alice, "<");
            see(alice, " Global Following Popular Bob ");
        }
    }

    @Test
    void followedPlayersPostsShowInTheFollowingTab() throws Exception {
        // Another player's deleted marker in this game dir does not count for Alice.
        Files.writeString(Files.createDirectories(dir.resolve("Alice/config/cubora")).resolve("account-deleted"), "0".repeat(32));
        try (Backend backend = new Backend(); Game alice = player(backend, "Alice"); Game bob = player(backend, "Bob")) {
            share(bob, "tower");
            alice.openPhone().openApp("Feed");
            tap(alice, "Following");
            see(alice, " Follow players to see their posts here. ");
            tap(alice, "Global");
            tap(alice, "Bob");
            tap(alice, "Follow");
            // The button flips at once; the refresh below proves the server counted the follow.
            see(alice, " Unfollow ");
            tap(alice, "↻");
            see(alice, " Bob Cubora member 1 Posts 1 Followers 0 Following Unfollow ");
            tap(alice, "<");
            tap(alice, "Following");
            tap(alice, "Following"); // selecting the shown tab again refetches it
            // The card carries the author, the relative time, zero likes and comments, and the
            // caption, showing Bob's post reached the Following tab.
            see(alice, " Bob now ❤ 0 ✎ 0 tower ");
            tap(alice, "Bob");
            tap(alice, "Unfollow");
            see(alice, " Follow ");
            tap(alice, "↻");
            see(alice, " Bob Cubora member 1 Posts 0 Followers 0 Following Follow ");
        }
    }

    @Test
    void bioIsEditedFromTheOwnProfile() throws Exception {
        try (Backend backend = new Backend(); Game alice = player(backend, "Alice")) {
            alice.openPhone().openApp("Profile");
            tap(alice, "Add a bio");
            alice.await("[screen] BioEditScreen");
            see(alice, " 0/100 ");
            alice.send("type Builds towers", "key ENTER");
            alice.await("[screen] PhoneScreen");
            see(alice, " Builds towers Edit bio ");
            tap(alice, "↻");
            see(alice, " Alice You 0 Posts 0 Followers 0 Following Builds towers Edit bio ");
            tap(alice, "Edit bio");
            alice.await("[screen] BioEditScreen");
            alice.send("type " + "x".repeat(100));
            // Typing 100 characters brings the counter to its 100 limit; Cancel must then drop the
            // edit, so the saved bio still shows.
            see(alice, " 100/100 ");
            tap(alice, "Cancel");
            alice.await("[screen] PhoneScreen");
            see(alice, " Builds towers Edit bio ");
        }
    }

    @Test
    void deletedAccountGoesUntilTheNextSignIn() throws Exception {
        try (Backend backend = new Backend("Bob"); Game alice = player(backend, "Alice"); Game bob = player(backend, "Bob")) {
            share(bob, "tower");
            Path session = bob.dir.resolve("config/cubora/session.json");
            Path marker = session.resolveSibling("account-deleted");
            // The regex keeps only the uuid value of session.json, for comparison with the
            // deletion marker.
            String uuid = Files.readString(session).replaceAll(".*\"uuid\":\"(\\w+)\".*", "$1");
            alice.openPhone().openApp("Feed");
            tap(alice, "Bob");
            see(alice, " 0 Followers 0 Following Follow ");

            bob.openApp("Profile");
            see(bob, " Add a bio Delete account "); // the grid is loaded and its image drawn
            tap(bob, "Delete account");
            tap(bob, "Click again to delete your"); // wrapped
            see(bob, " This player is not on Cubora. ");
            // Deleting writes the account's uuid into the marker and removes the session file.
            assertEquals(uuid, Files.readString(marker));
            assertFalse(Files.exists(session));
            tap(bob, "<");
            bob.openApp("Profile"); // reading the own profile does not sign in again
            see(bob, " This player is not on Cubora. ");
            assertTrue(Files.exists(marker));

            tap(alice, "Follow"); // fails on the server: rolled back, with a toast
            // The toast reuses this text for the failed follow, and the counts stay at zero.
            see(alice, " This post is gone. ");
            see(alice, " 0 Followers 0 Following Follow ");
            tap(alice, "<");
            tap(alice, "Bob"); // the card is older than the deletion
            see(alice, " < Bob ↻ This player is not on Cubora. ");
            tap(alice, "<");
            tap(alice, "↻");
            // After the refresh Bob's deleted posts are gone, so Alice's global feed is empty.
            see(alice, " No posts yet. ");
            tap(alice, "<");
            alice.openApp("Search");
            alice.send("type Bob");
            see(alice, " No players found. ");

            bob.send("key R");
            bob.await("[screen] none");
            // Sharing signs Bob in again, which removes the marker.
            share(bob, "back");
            assertFalse(Files.exists(marker));
            bob.openApp("Feed");
            see(bob, " Global Following Popular Review "); // the admin is known again in this game
            // Alice's search box still holds "Bob"; deleting and retyping the last letter sends a
            // fresh search, which now finds him.
            alice.send("key BACKSPACE", "type b");
            see(alice, " Bob 0 followers ");
        }
    }

    @Test
    void othersLikesCommentsAndFollowsBecomeAlerts() throws Exception {
        // One backend outlives the three game runs, and each game is closed before the next
        // starts. Alice is therefore offline while Bob acts and collects the results on her next
        // sign-in.
        try (Backend backend = new Backend()) {
            try (Game alice = player(backend, "Alice")) {
                share(alice, "farm");
            }
            try (Game bob = player(backend, "Bob")) {
                bob.openPhone().openApp("Feed");
                // "❤ 0" likes Alice's card and "✎ 0" opens its comments.
                tap(bob, "❤ 0");
                tap(bob, "✎ 0");
                bob.await("[screen] PhotoViewScreen");
                bob.send("click 350 225", "type nice", "key ENTER");
                see(bob, " Comments (1) ");
                bob.send("key ESCAPE", "key ESCAPE");
                bob.await("[screen] PhoneScreen");
                tap(bob, "Alice");
                tap(bob, "Follow");
                tap(bob, "↻");
                see(bob, " 1 Followers 0 Following Unfollow ");
            }
            try (Game alice = player(backend, "Alice")) {
                long entered = System.nanoTime();
                alice.await("[toast] Cubora: You have 3 new notifications");
                // Four seconds, not five, is the lower bound, leaving slack for timing.
                assertTrue(System.nanoTime() - entered > 4_000_000_000L, "the first poll waits 5 s");
                alice.openPhone();
                // The launcher's Alerts tile carries the unread count, 3.
                see(alice, " Alerts 3 Search ");
                alice.openApp("Alerts");
                see(alice, " Bob started following you now Bob commented on your photo now Bob liked your photo now ");
                int unread = pixel(alice, 405, 44);
                tap(alice, "↻");
                see(alice, "Bob liked your photo");
                // The same point is sampled before and after the refresh, and the colour must
                // change once the rows are read.
                assertFalse(unread == pixel(alice, 405, 44), "the rows were unread, then read");
                tap(alice, "Bob started following");
                see(alice, " < Bob ↻ Bob Cubora member ");
                tap(alice, "<");
                // Back from Bob's profile returns to the alerts list.
                see(alice, "Bob commented on your photo");
                tap(alice, "<");
                see(alice, " Alerts Search ");
            }
        }
    }

    @Test
    void searchFindsPlayersByNamePrefix() throws Exception {
        try (Backend backend = new Backend(); Game admin = player(backend, "Admin1"); Game bob = player(backend, "Bob")) {
            admin.openPhone().openApp("Profile");
            // Admin1 opens its own profile before Bob searches.
            see(admin, " Admin1 You ");
            bob.openPhone().openApp("Search");
            bob.send("type Adm");
            see(bob, " Admin1 0 followers ");
            tap(bob, "Admin1");
            see(bob, " < Admin1 ↻ Admin1 Cubora member 0 Posts 0 Followers 0 Following Follow ");
            tap(bob, "Follow");
            tap(bob, "<");
            // Retyping the last letter re-runs the "Adm" search, so the new follower count is
            // fetched.
            bob.send("key BACKSPACE", "type m");
            see(bob, " Admin1 1 followers ");
            // Three backspaces clear "Adm"; "a b" holds a space.
            bob.send("key BACKSPACE", "key BACKSPACE", "key BACKSPACE", "type a b", "wait 30");
            see(bob, " That is not a valid player name. "); // a request would have failed and shown an error
        }
    }

    private Game player(Backend backend, String name) throws IOException {
        return Game.start(Game.Loader.FABRIC, name, dir.resolve(name), backend.api()).enterWorld();
    }

    /** Shares a saved photo with this caption from the gallery, as a player does; the phone stays open. */
    private static void share(Game game, String caption) throws IOException {
        // The folder name starts with a fixed date and ends with the caption, so each caption gets
        // its own photo.
        Photos.write(game.dir, "2026-01-01_" + caption, 320, 240, Color.GREEN);
        // Cell 0 is the newest photo, the one just written.
        assertEquals("[chat] Your photo is shared on Cubora.", Photos.share(game, caption, 0));
        game.await("[screen] PhoneScreen");
        game.send("wait 5");
    }

    /** Re-reads the frame until its texts, joined by spaces, hold the part. */
    private static void see(Game game, String part) {
        for (int i = 0; ; i++) {
            // Splitting off the "x y" prefix keeps only the text. Joining with a space before,
            // between and after lets callers pad parts with spaces so they match whole texts.
            String frame = game.texts().stream().map(l -> l.split(" ", 3)[2]).collect(Collectors.joining(" ", " ", " "));
            if (frame.contains(part)) return;
            // Gives up after 41 reads, with 40 waits of 5 ticks between them.
            if (i == 40) fail("never drawn: " + part + " in " + frame);
            game.send("wait 5");
        }
    }

    /** Clicks the text drawn exactly so, once it shows. */
    private static void tap(Game game, String text) {
        see(game, " " + text + " ");
        // Exact equality keeps "Follow" from matching "Followers" or "Unfollow".
        game.click(game.texts().stream().filter(l -> l.split(" ", 3)[2].equals(text)).findFirst().orElseThrow(), 0);
    }

    /** The colour of a GUI point in the last frame. */
    private int pixel(Game game, int x, int y) throws IOException {
        // The nanoTime suffix gives each screenshot a new file, so an older shot is never read.
        Path shot = dir.resolve("shot" + System.nanoTime() + ".png");
        game.send("shot " + shot, "wait 1");
        game.texts(); // the shot is written once this answers
        // Doubling maps a GUI point to its pixel in the screenshot.
        return ImageIO.read(shot.toFile()).getRGB(x * 2, y * 2);
    }
}
