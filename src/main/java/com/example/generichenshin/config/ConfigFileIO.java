/*
 * Reads and writes one shared JSON object under the mod loader's config directory, leaving its
 * keys to the callers. load returns the parsed root object, or a fresh empty object when the file
 * is missing or unreadable, so callers can always add to what they get and hand it to save. save
 * creates the directory first and pretty-prints the whole object over the file. Both are
 * synchronized on the class, so a load and a save never overlap; the legacy helpers read and
 * remove an older timing file in the same directory without that lock.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

/**
 * 共享 IO 工具：{@code config/generic_henshin/generic_henshin.json} 的
 * 读 / 写，以及旧版文件的读取与删除。
 *
 * <p>具体 schema 由各个 Config 类自己定义。
 */
public final class ConfigFileIO {

    public static final String FILE_NAME = "generic_henshin.json";
    public static final String DIR_NAME = "generic_henshin";

    /** 旧版 henshin_timing.json，迁移完成后删除。 */
    public static final String LEGACY_TIMING_FILE = "henshin_timing.json";

    /**
     * Pretty printing keeps the saved file readable and editable by hand.
     */
    private static final Gson GSON = new GsonBuilder()
            .setPrettyPrinting()
            .create();

    private ConfigFileIO() {}

    /**
     * Resolved on each call from the loader's config path rather than cached.
     */
    public static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve(DIR_NAME);
    }

    public static Path path() {
        return dir().resolve(FILE_NAME);
    }

    public static Path legacyTimingPath() {
        return dir().resolve(LEGACY_TIMING_FILE);
    }

    public static synchronized JsonObject load() {
        Path file = path();
        JsonObject root = new JsonObject();
        // A missing file is not an error: the empty root is returned and nothing is logged.
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                JsonObject parsed = JsonParser.parseReader(r).getAsJsonObject();
                if (parsed != null) root = parsed;
            } catch (Exception e) {
                // Any IO or parse failure, including a top-level value that is not an object, is
                // logged and the empty root is returned.
                GenericHenshinMod.LOGGER.error("ConfigFileIO: failed to load {}: {}", file, e.toString());
            }
        }
        return root;
    }

    public static synchronized void save(JsonObject root) {
        try {
            // The directory may not exist on first run; createDirectories does nothing if it
            // already does.
            Files.createDirectories(dir());
            try (Writer w = Files.newBufferedWriter(path(), StandardCharsets.UTF_8)) {
                GSON.toJson(root, w);
            }
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.error("ConfigFileIO: failed to save {}: {}", path(), e.toString());
        }
    }

    /** 如果 {@code legacy} 存在则载入并返回；否则返回 null。 */
    public static JsonObject loadLegacy(Path legacy) {
        if (!Files.exists(legacy)) return null;
        try (Reader r = Files.newBufferedReader(legacy, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(r).getAsJsonObject();
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("ConfigFileIO: failed to read legacy {}: {}", legacy, e.toString());
            return null;
        }
    }

    /** 尽量删除 legacy 文件。 */
    public static void deleteLegacy(Path legacy) {
        try {
            Files.deleteIfExists(legacy);
            GenericHenshinMod.LOGGER.info("ConfigFileIO: removed legacy config {}", legacy);
        } catch (Exception e) {
            GenericHenshinMod.LOGGER.warn("ConfigFileIO: cannot delete legacy {}: {}", legacy, e.toString());
        }
    }
}
