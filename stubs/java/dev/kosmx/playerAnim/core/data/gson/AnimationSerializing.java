// Stand-in for playerAnimator's AnimationSerializing: reads the animations of a Bedrock-style animation file.
package dev.kosmx.playerAnim.core.data.gson;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class AnimationSerializing {
    private AnimationSerializing() {}

    public static List<KeyframeAnimation> deserializeAnimation(Reader reader) {
        JsonObject root = JsonParser.parseReader(reader).getAsJsonObject();
        List<KeyframeAnimation> out = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : root.getAsJsonObject("animations").entrySet()) {
            // Only the name is kept; playerAnimator also reads the keyframes.
            out.add(new KeyframeAnimation(e.getKey()));
        }
        return out;
    }
}
