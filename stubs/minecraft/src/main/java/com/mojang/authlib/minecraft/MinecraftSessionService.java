// Stand-in for authlib's MinecraftSessionService: knows only the signed-in player's profile.
package com.mojang.authlib.minecraft;

import com.google.gson.JsonObject;
import com.mojang.authlib.GameProfile;
import com.mojang.authlib.properties.Property;
import com.mojang.authlib.properties.PropertyMap;
import com.mojang.authlib.yggdrasil.ProfileResult;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MinecraftSessionService {
    private final UUID id;
    private final String name;

    public MinecraftSessionService(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    public ProfileResult fetchProfile(UUID profileId, boolean requireSecure) {
        // Any other player's id gives null here, where the real service asks the session server
        // for that profile.
        if (!profileId.equals(id)) return null;
        JsonObject textures = new JsonObject();
        textures.addProperty("timestamp", System.currentTimeMillis());
        textures.addProperty("profileId", id.toString().replace("-", ""));
        textures.addProperty("profileName", name);
        textures.add("textures", new JsonObject());
        Base64.Encoder base64 = Base64.getEncoder();
        // The signature is filler: nothing here signs as Mojang.
        Property property = new Property("textures",
                base64.encodeToString(textures.toString().getBytes(StandardCharsets.UTF_8)), base64.encodeToString(new byte[512]));
        return new ProfileResult(new GameProfile(id, name, new PropertyMap(Map.of("textures", List.of(property)))));
    }
}
