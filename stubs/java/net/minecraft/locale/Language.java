// Stand-in for Minecraft's Language: en_us.json of every namespace on the class path.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public final class Language {
    private static Language instance;
    private final Map<String, String> entries = new HashMap<>();

    public static synchronized Language getInstance() {
        if (instance == null) instance = new Language();
        return instance;
    }

    private Language() {
        // Only en_us.json of these four namespaces is read, with later files overriding earlier
        // keys; Minecraft's client loads the selected language from resource packs.
        for (String namespace : new String[]{"minecraft", "kamenridercraft", "generic_henshin", "generic_henshin_item_wheel"}) {
            try {
                Enumeration<URL> urls = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
                while (urls.hasMoreElements()) {
                    try (InputStreamReader r = new InputStreamReader(urls.nextElement().openStream(), StandardCharsets.UTF_8)) {
                        JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> e : o.entrySet()) entries.put(e.getKey(), e.getValue().getAsString());
                    }
                }
            } catch (Exception e) {
                throw new IllegalStateException("Cannot read lang files of " + namespace, e);
            }
        }
    }

    public String getOrDefault(String key, String fallback) { return entries.getOrDefault(key, fallback); }
}
