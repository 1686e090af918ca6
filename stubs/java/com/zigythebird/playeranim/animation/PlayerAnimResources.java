// Stand-in for PlayerAnimationLib's animation resources: assets/<namespace>/player_animations/animations.json.
package com.zigythebird.playeranim.animation;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimResources {
    private static final Map<String, JsonObject> BY_NAMESPACE = new HashMap<>();

    private PlayerAnimResources() {}

    /** The animation's JSON, or null when no resource pack has it. */
    public static synchronized JsonObject get(ResourceLocation id) {
        JsonObject all = BY_NAMESPACE.computeIfAbsent(id.getNamespace(), PlayerAnimResources::load);
        return all.has(id.getPath()) ? all.getAsJsonObject(id.getPath()) : null;
    }

    private static JsonObject load(String namespace) {
        URL url = PlayerAnimResources.class.getClassLoader().getResource("assets/" + namespace + "/player_animations/animations.json");
        if (url == null) return new JsonObject();
        try (Reader r = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject().getAsJsonObject("animations");
        } catch (Exception e) {
            throw new IllegalStateException("Bad player animation file of " + namespace, e);
        }
    }
}
