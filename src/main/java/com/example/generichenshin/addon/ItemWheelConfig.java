/*
 * Keeps the item wheel settings in static fields, exposed through getters, and mirrors them to a
 * pretty-printed JSON file in the loader's config directory. load() overlays the values read from
 * the file onto the current values, clamping the numbers, and then calls save(). save() rewrites
 * the whole file from the fields, adding Chinese note keys. Read and write failures are logged as
 * warnings rather than thrown, so the last field values stay in use.
 */
package com.example.generichenshin.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** config/generic_henshin_item_wheel.json 读写。 */
public final class ItemWheelConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();

    private static boolean enabled = true;
    private static int cooldownTicks = 200;
    private static int maxSavedPerForm = 18;

    private ItemWheelConfig() {}

    public static boolean isEnabled() {
        return enabled;
    }

    public static int getCooldownTicks() {
        return cooldownTicks;
    }

    public static int getMaxSavedPerForm() {
        return maxSavedPerForm;
    }

    public static void load() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("generic_henshin_item_wheel.json");
            if (Files.exists(path)) {
                // Gson skips the _comment keys because ConfigData has no fields for them, and keys
                // missing from the file keep ConfigData's defaults; an empty file yields null,
                // which the next check handles.
                ConfigData data = GSON.fromJson(Files.readString(path, StandardCharsets.UTF_8), ConfigData.class);
                if (data != null) {
                    enabled = data.enabled;
                    cooldownTicks = Math.max(0, data.cooldownTicks);
                    // Clamped to 1..54, so 0 becomes 1, 100 becomes 54 and 18 stays 18.
                    maxSavedPerForm = Math.max(1, Math.min(54, data.maxSavedPerForm));
                }
            }
            // Runs even when no file exists, which creates it with the defaults, and writes the
            // clamped values back.
            save();
        } catch (Exception e) {
            LOGGER.warn("Failed to load generic_henshin_item_wheel config: {}", e.toString());
        }
    }

    public static void save() {
        try {
            Path path = FMLPaths.CONFIGDIR.get().resolve("generic_henshin_item_wheel.json");
            Files.createDirectories(path.getParent());
            // Insertion order is kept so each note key appears right after the setting it
            // describes.
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("_comment", "本文件为 JSON。所有 _comment 开头的键只是中文备注，不影响读取和功能。");
            data.put("enabled", enabled);
            data.put("_comment_enabled", "右键道具滚轮总开关：true=开启，false=关闭");
            data.put("cooldownTicks", cooldownTicks);
            data.put("_comment_cooldownTicks", "每个保存道具的独立冷却（tick，20 tick=1秒；200=10秒）");
            data.put("maxSavedPerForm", maxSavedPerForm);
            data.put("_comment_maxSavedPerForm", "每个形态最多保存的道具数量（1-54）");
            Files.writeString(path, GSON.toJson(data), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("Failed to save generic_henshin_item_wheel config: {}", e.toString());
        }
    }

    private static class ConfigData {
        boolean enabled = true;
        int cooldownTicks = 200;
        int maxSavedPerForm = 18;
    }
}
