// Stand-in for Minecraft's ProfileKeyPair.
package net.minecraft.world.entity.player;

import java.security.PrivateKey;

public record ProfileKeyPair(PrivateKey privateKey, ProfilePublicKey publicKey) {
}
