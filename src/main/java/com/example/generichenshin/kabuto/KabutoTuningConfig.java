/*
 * Keeps the tuning values for the Kabuto kick and the clock-up feature in public static fields,
 * which other code reads directly. Each value is mirrored in a JSON file in the world save. When
 * the server starts, onServerStarting records the world root and calls load. load overwrites each
 * field with the value from the file, or calls save to create the file when it is missing. Because
 * filePath resolves against the stored world root, load and save only work after onServerStarting
 * has run.
 */
package com.example.generichenshin.kabuto;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 甲斗增强 JSON 调参配置（world/generic_henshin/kabuto_tuning.json）。
 * <p>服务器启动时读取；文件不存在时写出默认值。</p>
 */
public final class KabutoTuningConfig {
    /**
     * Private so the class is never instantiated; all state and behaviour are static.
     */
    private KabutoTuningConfig() {}

    /**
     * Used only for warnings; every I/O or parse failure is logged here instead of being thrown to
     * the server.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_kabuto");
    /**
     * Pretty printing writes one key per indented line, which keeps the generated file easy to
     * edit by hand.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Null until the first server start; filePath needs it set.
     */
    private static Path worldDir = null;

    // ========== 日常调参 ==========
    public static boolean kabutoKickEnabled = true;
    /**
     * load does no range checking, so any number in the file, including negatives or a window
     * start above its end, is used as is.
     */
    public static double kabutoKickReach = 3.0;
    public static double kabutoKickSide = 1.5;
    public static int kabutoKickWindowStart = 60;
    public static int kabutoKickWindowEnd = 89;
    public static int kabutoKickParticleInterval = 3;
    public static int kabutoKickParticleCount = 6;
    /** 是否在踢击窗口期之前快进 abilityTick。 */
    public static boolean kabutoKickFastForward = true;
    /** 快进上限 tick：abilityTick 低于此值时才快进。 */
    public static int kabutoKickFastForwardUntil = 56;
    /** 快进时每 tick 加到 abilityTick 上的步长。*/
    public static int kabutoKickFastForwardStep = 2;

    // ========== 超高速【增强】调参 ==========
    /** 是否启用超高速增强。 */
    public static boolean clockUpEnabled = true;
    /** 超高速普通冻结半径（格）。 */
    public static double clockUpRadius = 32.0;
    /** 超高速 Hyper 冻结半径（格）。 */
    public static double clockUpHyperRadius = 48.0;
    /** 超高速同一生物最大冻结时长（tick），200=10秒。 */
    public static int clockUpMaxFreezeTicks = 200;
    /** 超高速同一生物冻结免疫期（tick），400=20秒。 */
    public static int clockUpFreezeImmunityTicks = 400;
    /** Boss 生命阈值。 */
    public static double clockUpBossHealthThreshold = 200.0;
    /** 超高速是否冻结玩家（默认 true）。 */
    public static boolean clockUpFreezePlayers = true;
    /** 超高速是否冻结飞行物。 */
    public static boolean clockUpFreezeProjectiles = true;
    /** 超高速冷却（tick），200=10秒。 */
    public static int clockUpCooldownTicks = 200;
    /** 超高速检测间隔（tick）。 */
    public static int clockUpCheckIntervalTicks = 2;

    /**
     * Each server start runs this, so switching worlds reloads the values from that world's own
     * file.
     */
    @SubscribeEvent
    public static void onServerStarting(final ServerStartingEvent event) {
        // LevelResource.ROOT gives the world's save folder, so each world has its own config file.
        worldDir = event.getServer().getWorldPath(LevelResource.ROOT);
        load();
    }

    /**
     * Creates the subfolder on every call so both load and save can write on the first run; if
     * that fails, the path is still returned and the read or write that follows reports its own
     * error.
     */
    private static Path filePath() {
        Path dir = worldDir.resolve("generic_henshin");
        try { Files.createDirectories(dir); } catch (IOException e) {
            LOGGER.warn("创建配置目录失败：{}", e.toString());
        }
        return dir.resolve("kabuto_tuning.json");
    }

    public static void load() {
        try {
            Path file = filePath();
            // With no file, save writes whatever is in memory. That is the declared defaults on a
            // fresh process, but after an earlier load in the same process it is that world's
            // values.
            if (!Files.exists(file)) { save(); return; }
            String s = Files.readString(file, StandardCharsets.UTF_8);
            // getAsJsonObject throws if the top-level JSON is not an object, and the catch below
            // handles it.
            JsonObject o = JsonParser.parseString(s).getAsJsonObject();
            // Each key missing from the file keeps its current field value, so an old file lacking
            // newer keys still loads. Fields are assigned one at a time, so a failure partway
            // through leaves the earlier fields updated and the later ones unchanged.
            kabutoKickEnabled = getBool(o, "kabutoKickEnabled", kabutoKickEnabled);
            kabutoKickReach = getDouble(o, "kabutoKickReach", kabutoKickReach);
            kabutoKickSide = getDouble(o, "kabutoKickSide", kabutoKickSide);
            kabutoKickWindowStart = getInt(o, "kabutoKickWindowStart", kabutoKickWindowStart);
            kabutoKickWindowEnd = getInt(o, "kabutoKickWindowEnd", kabutoKickWindowEnd);
            kabutoKickParticleInterval = getInt(o, "kabutoKickParticleInterval", kabutoKickParticleInterval );
            kabutoKickParticleCount = getInt(o, "kabutoKickParticleCount", kabutoKickParticleCount);
            kabutoKickFastForward = getBool(o, "kabutoKickFastForward", kabutoKickFastForward);
            kabutoKickFastForwardUntil = getInt(o, "kabutoKickFastForwardUntil", kabutoKickFastForwardUntil);
            kabutoKickFastForwardStep = getInt(o, "kabutoKickFastForwardStep", kabutoKickFastForwardStep);
            clockUpEnabled = getBool(o, "clockUpEnabled", clockUpEnabled);
            clockUpRadius = getDouble(o, "clockUpRadius", clockUpRadius);
            clockUpHyperRadius = getDouble(o, "clockUpHyperRadius", clockUpHyperRadius);
            clockUpMaxFreezeTicks = getInt(o, "clockUpMaxFreezeTicks", clockUpMaxFreezeTicks);
            clockUpFreezeImmunityTicks = getInt(o, "clockUpFreezeImmunityTicks", clockUpFreezeImmunityTicks);
            clockUpBossHealthThreshold = getDouble(o, "clockUpBossHealthThreshold", clockUpBossHealthThreshold);
            clockUpFreezePlayers = getBool(o, "clockUpFreezePlayers", clockUpFreezePlayers);
            clockUpFreezeProjectiles = getBool(o, "clockUpFreezeProjectiles", clockUpFreezeProjectiles);
            clockUpCooldownTicks = getInt(o, "clockUpCooldownTicks", clockUpCooldownTicks);
            clockUpCheckIntervalTicks = getInt(o, "clockUpCheckIntervalTicks", clockUpCheckIntervalTicks);
        } catch (Exception e) {
            // Catches any Exception, so malformed JSON or a value of the wrong type is logged and
            // never stops the server start.
            LOGGER.warn("读取甲斗增强配置失败，使用默认值：{}", e.toString());
        }
    }

    public static void save() {
        try {
            // Key names must match those read in load exactly; a new field needs a line in both
            // methods or it will not round-trip.
            JsonObject o = new JsonObject();
            o.addProperty("kabutoKickEnabled", kabutoKickEnabled);
            o.addProperty("kabutoKickReach", kabutoKickReach);
            o.addProperty("kabutoKickSide", kabutoKickSide);
            o.addProperty("kabutoKickWindowStart", kabutoKickWindowStart);
            o.addProperty("kabutoKickWindowEnd", kabutoKickWindowEnd);
            o.addProperty("kabutoKickParticleInterval", kabutoKickParticleInterval );
            o.addProperty("kabutoKickParticleCount", kabutoKickParticleCount);
            o.addProperty("kabutoKickFastForward", kabutoKickFastForward);
            o.addProperty("kabutoKickFastForwardUntil", kabutoKickFastForwardUntil);
            o.addProperty("kabutoKickFastForwardStep", kabutoKickFastForwardStep);
            o.addProperty("clockUpEnabled", clockUpEnabled);
            o.addProperty("clockUpRadius", clockUpRadius);
            o.addProperty("clockUpHyperRadius", clockUpHyperRadius);
            o.addProperty("clockUpMaxFreezeTicks", clockUpMaxFreezeTicks);
            o.addProperty("clockUpFreezeImmunityTicks", clockUpFreezeImmunityTicks);
            o.addProperty("clockUpBossHealthThreshold", clockUpBossHealthThreshold);
            o.addProperty("clockUpFreezePlayers", clockUpFreezePlayers);
            o.addProperty("clockUpFreezeProjectiles", clockUpFreezeProjectiles);
            o.addProperty("clockUpCooldownTicks", clockUpCooldownTicks);
            o.addProperty("clockUpCheckIntervalTicks", clockUpCheckIntervalTicks);
            // Replaces the whole file, so keys in it that this class does not know are dropped.
            Files.writeString(filePath(), GSON.toJson(o), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LOGGER.warn("写入甲斗增强配置失败：{}", e.toString());
        }
    }

    /**
     * A present key whose value cannot be read as a boolean throws, and load's catch handles it;
     * the same holds for getDouble and getInt.
     */
    private static boolean getBool(JsonObject o, String k, boolean def) {
        return o.has(k) ? o.get(k).getAsBoolean() : def;
    }
    private static double getDouble(JsonObject o, String k, double def) {
        return o.has(k) ? o.get(k).getAsDouble() : def;
    }
    private static int getInt(JsonObject o, String k, int def) {
        return o.has(k) ? o.get(k).getAsInt() : def;
    }
}
