/*
 * Reads one boolean switch from a separate settings file in the same config directory, loading it
 * lazily on the first isEnabled call and caching it for the rest of the run. Double-checked
 * locking on the class with volatile fields means concurrent first callers parse the file once.
 * Afterwards ensureKeyPresent writes the key back if it is absent, so the value in effect becomes
 * visible in the file.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Runtime toggle from {@code config/generic_henshin/settings.json}:
 *
 * <pre>
 * {
 *   "replaceFlyWithGlide": true
 * }
 * </pre>
 * <ul>
 *   <li>{@code true} (default) — 飞行效果替换成滑翔。</li>
 *   <li>{@code false} — 飞行效果保留。</li>
 * </ul>
 *
 * <p>如果文件缺失或 {@code replaceFlyWithGlide} 键不存在，使用代码内默认
 * {@link #DEFAULT_ENABLED}（= true）；并尽可能把键幂等补写回 JSON，让服主
 * 能直接找到当前值。</p>
 */
public final class FlightReplaceConfig {

    public static final String FILE_NAME = "settings.json";
    public static final String KEY = "replaceFlyWithGlide";
    /** Code-level default when key is absent. */
    private static final boolean DEFAULT_ENABLED = true;

    /**
     * Set only after the read and the write-back attempt, so a reader that sees true also sees the
     * final value of enabled.
     */
    private static volatile boolean loaded;
    private static volatile boolean enabled = DEFAULT_ENABLED;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private FlightReplaceConfig() {}

    public static boolean isEnabled() {
        ensureLoaded();
        return enabled;
    }

    private static void ensureLoaded() {
        if (loaded) return;
        synchronized (FlightReplaceConfig.class) {
            // A thread that waited for the lock finds loaded already true here and returns without
            // rereading.
            if (loaded) return;
            Path dir = FMLPaths.CONFIGDIR.get().resolve(ConfigFileIO.DIR_NAME);
            Path file = dir.resolve(FILE_NAME);
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonObject root = JsonParser.parseReader(r).getAsJsonObject();
                    if (root != null && root.has(KEY)) {
                        JsonPrimitive prim = root.getAsJsonPrimitive(KEY);
                        // Only a JSON boolean counts; a string "false" or a number keeps the
                        // default true, and a non-primitive value makes getAsJsonPrimitive throw
                        // into the catch below.
                        enabled = (prim != null && prim.isBoolean())
                                ? prim.getAsBoolean() : DEFAULT_ENABLED;
                    }
                } catch (Exception e) {
                    GenericHenshinMod.LOGGER.error(
                            "FlightReplaceConfig: failed to load {}: {}", file, e.toString());
                }
            }
            // 保证键存在 —— 若不存在则幂等补写。注释放在键前作为 JSON 注释风格字段
            ensureKeyPresent(file);
            // Set even when reading failed, so a broken file is not read again in this run.
            loaded = true;
            GenericHenshinMod.LOGGER.info(
                    "FlightReplaceConfig: {} = {}", KEY, enabled);
        }
    }

    private static void ensureKeyPresent(Path file) {
        try {
            JsonObject root;
            if (Files.exists(file)) {
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    // If the file could not be parsed, this reread throws too, so the file is left
                    // as it is rather than overwritten.
                    root = JsonParser.parseReader(r).getAsJsonObject();
                }
            } else {
                root = new JsonObject();
            }
            if (root == null) return;
            // An existing key is never rewritten, even when its value is not a boolean.
            if (root.has(KEY)) return;
            // 在键前写入一个说明字段
            root.add("_comment_" + KEY, GSON.toJsonTree(
                    "\u98de\u884c\u66ff\u6362\u6ed1\u7fd4buff\u5f00\u5173\uff1atrue=\u98de\u884c\u6548\u679c\u66ff\u6362\u6210\u6ed1\u7fd4\uff0cfalse=\u4fdd\u7559\u98de\u884c\u6548\u679c"));
            // Writes the value in effect, which is the default when the key was missing: {"a":1}
            // becomes {"a":1, "_comment_replaceFlyWithGlide": ..., "replaceFlyWithGlide": true}.
            root.add(KEY, GSON.toJsonTree(enabled));
            Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
            GenericHenshinMod.LOGGER.info(
                    "FlightReplaceConfig: key {} appended to {}", KEY, file);
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn(
                    "FlightReplaceConfig: cannot append key to {}: {}", file, e.toString());
        }
    }
}
