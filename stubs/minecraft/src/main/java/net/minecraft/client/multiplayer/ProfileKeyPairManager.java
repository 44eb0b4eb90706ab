// Stand-in for Minecraft's ProfileKeyPairManager: makes the player's RSA key pair, valid for 48 hours.
package net.minecraft.client.multiplayer;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.util.Util;
import net.minecraft.world.entity.player.ProfileKeyPair;
import net.minecraft.world.entity.player.ProfilePublicKey;

public class ProfileKeyPairManager {
    private CompletableFuture<Optional<ProfileKeyPair>> keyPair;

    public synchronized CompletableFuture<Optional<ProfileKeyPair>> prepareKeyPair() {
        // The pair is made locally once and kept for good, unlike Minecraft, which fetches it from
        // the account services and refreshes it when it expires.
        if (keyPair == null) keyPair = CompletableFuture.supplyAsync(ProfileKeyPairManager::generate, Util.ioPool());
        return keyPair;
    }

    private static Optional<ProfileKeyPair> generate() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();
            // The key signature is filler: nothing here signs as Mojang.
            ProfilePublicKey.Data data = new ProfilePublicKey.Data(Instant.now().plus(Duration.ofHours(48)), pair.getPublic(), new byte[512]);
            return Optional.of(new ProfileKeyPair(pair.getPrivate(), new ProfilePublicKey(data)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
