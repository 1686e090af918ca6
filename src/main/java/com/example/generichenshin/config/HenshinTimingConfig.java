/*
 * Holds per-rider henshin animation timings, built once on first access and then only read.
 * ensureLoaded seeds seven built-in riders, adds further riders from the shared JSON riders
 * section, or from the legacy file when that section is missing or empty, then writes the merged
 * map back and removes the legacy file. rider and all both trigger that load first, so callers
 * need no setup call. Times are stored in seconds and converted to ticks at 20 per second on
 * demand.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 骑手变身时序设置 — 由 {@link ConfigFileIO} 提供持久化，存放在
 * {@code config/generic_henshin/generic_henshin.json} 的 {@code riders} 段。
 *
 * <p>每个条目由 {@code animation_id} + 两个时间字段组成 —
 * {@code armor_appear_seconds}（装甲出现时间）和 {@code lock_seconds}（锁定时长）。
 * {@code amazons} 条目会被忽略。</p>
 *
 * <p>加载顺序：
 * <ol>
 *   <li>内置默认值（硬编码）；</li>
 *   <li>共享 JSON 的 {@code riders} 段中不在默认里的骑手被加入；
 *       若该段缺失或为空，则从旧版 {@code henshin_timing.json} 读取；</li>
 *   <li>合并结果写回共享 JSON，并删除 legacy 文件。</li>
 * </ol>
 */
public final class HenshinTimingConfig {

    /** 内置默认。 */
    private static final RiderTiming KUUGA_DEFAULT =
            new RiderTiming("kuuga.henshin", 3.0, 4.25);
    private static final RiderTiming AGITO_DEFAULT =
            new RiderTiming("agito_henshin1", 0.5, 1.0);
    private static final RiderTiming DECADE_DEFAULT =
            new RiderTiming("decade_henshin", 2.2, 4.25);
    private static final RiderTiming BLADE_DEFAULT =
            new RiderTiming("blade_henshin", 1.6, 2.4);
    private static final RiderTiming FAIZ_DEFAULT =
            new RiderTiming("faiz_henshin", 2.1, 2.8);
    private static final RiderTiming KABUTO_DEFAULT =
            new RiderTiming("kabuto_henshin", 0.8, 1.2);
    private static final RiderTiming RYUKI_DEFAULT =
            new RiderTiming("ryuki_henshin", 2.0, 2.8);

    // ============================================================
    //  运行时状态
    // ============================================================

    private static volatile boolean loaded;
    /**
     * Keyed by lower-cased rider name. Insertion order puts the seven defaults first, then file
     * riders in file order. It is written only inside ensureLoaded's lock before loaded is set.
     */
    private static final Map<String, RiderTiming> RIDERS = new LinkedHashMap<>();

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private HenshinTimingConfig() {}

    // ============================================================
    //  公共 API
    // ============================================================

    /** 每个骑手的变身动画 timing。 */
    public static final class RiderTiming {
        /** 动画 id。 */
        private final String animationId;
        /**
         * Kept in seconds as read; entries built from JSON are clamped so neither time is
         * negative.
         */
        private final double armorAppearSeconds;
        private final double lockSeconds;

        RiderTiming(String animationId, double armorAppearSeconds, double lockSeconds) {
            this.animationId = animationId;
            this.armorAppearSeconds = armorAppearSeconds;
            this.lockSeconds = lockSeconds;
        }

        public String animationId() { return animationId; }
        /**
         * Ticks at 20 per second, rounded to nearest: 3.0 s gives tick 60 and 4.25 s gives 85 lock
         * ticks.
         */
        public int armorAppearTick() { return (int) Math.round(armorAppearSeconds * 20.0); }
        public int lockTicks() { return (int) Math.round(lockSeconds * 20.0); }
        public double armorAppearSeconds() { return armorAppearSeconds; }
        public double lockSeconds() { return lockSeconds; }
    }

    /** 返回 {@code riderName} 的 timing；未知骑手返回零值 timing。 */
    public static RiderTiming rider(String riderName) {
        ensureLoaded();
        // Lower-casing makes "Kuuga" and "KUUGA" hit the same entry; a null name throws here.
        RiderTiming t = RIDERS.get(riderName.toLowerCase());
        // After loading, all seven built-in names are in the map, so this fallback only runs for
        // names absent from it.
        return t != null ? t : defaultFor(riderName);
    }

    /** 所有已知骑手的 timing 副本，按插入顺序。 */
    public static Map<String, RiderTiming> all() {
        ensureLoaded();
        // A new map each call, so callers cannot alter the shared one; the RiderTiming values are
        // immutable.
        return new java.util.LinkedHashMap<>(RIDERS);
    }

    private static RiderTiming defaultFor(String riderName) {
        return switch (riderName.toLowerCase()) {
            case "kuuga" -> KUUGA_DEFAULT;
            case "agito" -> AGITO_DEFAULT;
            case "decade" -> DECADE_DEFAULT;
            case "blade" -> BLADE_DEFAULT;
            // A fresh timing with an empty animation id and zero times, giving 0 ticks for both
            // armor appearance and lock.
            default -> new RiderTiming("", 0.0, 0.0);
        };
    }

    // ============================================================
    //  加载 / 保存
    // ============================================================

    private static void ensureLoaded() {
        // Double-checked locking: the fast path skips the lock once loaded is true, and the second
        // check stops a thread that waited on the lock from loading again.
        if (loaded) return;
        synchronized (HenshinTimingConfig.class) {
            if (loaded) return;
            // ---- 步骤 1 ----
            RIDERS.put("kuuga", KUUGA_DEFAULT);
            RIDERS.put("agito", AGITO_DEFAULT);
            RIDERS.put("decade", DECADE_DEFAULT);
            RIDERS.put("blade", BLADE_DEFAULT);
            RIDERS.put("faiz", FAIZ_DEFAULT);
            RIDERS.put("kabuto", KABUTO_DEFAULT);
            RIDERS.put("ryuki", RYUKI_DEFAULT);

            // ---- 步骤 2 ----
            Path legacyFile = ConfigFileIO.legacyTimingPath();
            JsonObject root = ConfigFileIO.load();
            JsonObject ridersSection = null;
            if (root.has("riders") && root.get("riders").isJsonObject()) {
                ridersSection = root.getAsJsonObject("riders");
            }
            // 如果 riders 段缺失或为空，尝试从 legacy 读取。
            if (ridersSection == null || ridersSection.size() == 0) {
                JsonObject legacy = ConfigFileIO.loadLegacy(legacyFile);
                if (legacy != null && legacy.has("riders") && legacy.get("riders").isJsonObject()) {
                    ridersSection = legacy.getAsJsonObject("riders");
                    GenericHenshinMod.LOGGER.info(
                            "HenshinTimingConfig: migrating legacy {} into {}",
                            legacyFile, ConfigFileIO.path());
                }
            }
            if (ridersSection != null && ridersSection.size() > 0) {
                for (Map.Entry<String, JsonElement> e : ridersSection.entrySet()) {
                    // If two keys differ only in case, the first one seen wins, because later ones
                    // fail the containsKey check.
                    String riderName = e.getKey().toLowerCase();
                    // amazons 条目直接忽略。
                    if (riderName.equals("amazons")) continue;
                    if (!e.getValue().isJsonObject()) continue;
                    JsonObject v = e.getValue().getAsJsonObject();
                    // 只加入默认中没有的骑手。
                    if (!RIDERS.containsKey(riderName)) {
                        // A missing field, a non-numeric value or NaN all end as 0.0 through
                        // seconds() and the clamp below.
                        double armorSecs = v.has("armor_appear_seconds")
                                ? seconds(v.get("armor_appear_seconds")) : 0.0;
                        double lockSecs = v.has("lock_seconds")
                                ? seconds(v.get("lock_seconds")) : 0.0;
                        // A non-string primitive such as 5 becomes its string form; an object or
                        // array leaves the id empty.
                        String animId = v.has("animation_id") && v.get("animation_id").isJsonPrimitive()
                                ? v.get("animation_id").getAsString() : "";
                        RIDERS.put(riderName, new RiderTiming(
                                animId,
                                // Sanitize: any non-positive value falls back to 0.
                                armorSecs > 0 ? armorSecs : 0.0,
                                lockSecs  > 0 ? lockSecs  : 0.0));
                    }
                }
            }

            // ---- 步骤 3 ----
            JsonObject newRiders = new JsonObject();
            for (Map.Entry<String, RiderTiming> e : RIDERS.entrySet()) {
                RiderTiming t = e.getValue();
                JsonObject o = new JsonObject();
                o.addProperty("animation_id", t.animationId());
                o.addProperty("armor_appear_seconds", t.armorAppearSeconds());
                o.addProperty("lock_seconds", t.lockSeconds());
                newRiders.add(e.getKey(), o);
            }
            // Replaces only the riders member, so other sections of the shared root are saved as
            // they were loaded.
            root.add("riders", newRiders);
            ConfigFileIO.save(root);
            // The legacy file is removed whenever it exists, even when the shared section was used
            // and the legacy content was never read.
            if (Files.exists(legacyFile)) {
                ConfigFileIO.deleteLegacy(legacyFile);
            }

            // Set after the save, so a caller that was waiting on the lock sees the full map. The
            // log loop below runs once per load.
            loaded = true;
            for (Map.Entry<String, RiderTiming> e : RIDERS.entrySet()) {
                RiderTiming t = e.getValue();
                GenericHenshinMod.LOGGER.info(
                        "HenshinTimingConfig[{}]: anim={}, armor@{}s ({}t), lock {}s ({}t)",
                        e.getKey(), t.animationId(), t.armorAppearSeconds(), t.armorAppearTick(),
                        t.lockSeconds(), t.lockTicks());
            }
        }
    }

    /** 时间字段的秒数；不是数字时按 0 处理。 */
    private static double seconds(JsonElement e) {
        try {
            // A numeric string such as "2.5" parses; non-numeric strings, objects and JSON null
            // throw and map to 0.0.
            return e.getAsDouble();
        } catch (RuntimeException ex) {
            return 0.0;
        }
    }
}
