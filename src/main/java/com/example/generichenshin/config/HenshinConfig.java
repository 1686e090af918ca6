/*
 * Keeps the mod's tunable settings and its saved lookup tables in static state, backed by JSON
 * files written with Gson. loadSettings reads settings.json from the global config folder into
 * volatile fields that the getters expose. Weapon mappings also live in that folder, while
 * remembered forms and per-form weapon data live under the current world once setWorldDir has been
 * called. Changes to those three tables only set a dirty flag and restart a countdown, and the
 * server tick handler or server shutdown writes the flagged files. Per-player kick mode and
 * last-form choices are kept in memory only and are dropped by clearPlayer.
 */
package com.example.generichenshin.config;

import com.example.generichenshin.GenericHenshinMod;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class HenshinConfig {
    /**
     * Pretty printing keeps the files easy to edit by hand. With HTML escaping turned off, text
     * such as "true=清除" is written as is rather than with "=" turned into an escaped code point.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Form item id to the weapon item ids tied to that form. It is filled with defaults and then
     * overridden by weapon_mappings.json. Callers get this live map through weaponMappings(), so
     * their edits take effect at once but are saved only if they also request a save.
     */
    private static final Map<String, List<String>> weaponMappings = new ConcurrentHashMap<>();
    /**
     * Keyed by a player UUID in string form, so that Gson can write and read the keys as plain
     * JSON object names; the value is the list of form keys that player has unlocked.
     */
    private static final Map<String, List<String>> rememberedForms = new ConcurrentHashMap<>();
    /**
     * Stored strings keyed by a three-part "a|b|c" key; loadFormWeapons accepts only keys that
     * pass validFormWeaponKey.
     */
    private static final Map<String, String> formWeaponB64 = new ConcurrentHashMap<>();

    private static boolean mappingsLoaded = false;

    /**
     * Each setting is volatile so that other threads see the latest value without holding the
     * class lock. loadSettings assigns them one at a time, so a reader during a reload may see
     * some new values next to some old ones.
     */
    private static volatile boolean removeFormLockEnabled = true;
    private static volatile boolean penaltyEnabled = true;
    private static volatile int penaltyThreshold = 6;
    private static volatile int penaltyResetHealth = 6;
    private static volatile int penaltyCooldownSeconds = 60;
    private static volatile int explosionPower = 2;
    private static volatile int knockbackStrength = 2;
    private static volatile boolean creativeImmune = true;
    private static volatile boolean penaltyLinesEnabled = true;
    private static volatile boolean transformLinesEnabled = true;
    private static volatile int switchCooldownTicks = 40;
    private static volatile boolean mobSkillsEnabled = true;
    private static volatile int mobSkillCooldownTicks = 300;
    private static volatile int mobSkillInternalCooldownTicks = 400;
    private static volatile int penaltyLineChance = 50;
    private static volatile int transformLineChance = 50;
    private static volatile int mobSkillPunchRange = 4;
    private static volatile int mobSkillKickRange = 6;
    private static volatile double mobSkillKickThreshold = 0.5;
    private static volatile int mobSkillCheckInterval = 10;
    private static volatile int mobSkillFallProtectionTicks = 120;
    private static volatile double mobSkillKickJumpHeight = 0.45;
    private static volatile double mobSkillKickForward = 0.7;
    private static volatile double mobSkillPunchJumpHeight = 0.45;
    private static volatile double mobSkillPunchForward = 0.6;
    private static volatile int mobSkillWindupTicks = 15;
    private static volatile int mobSkillPunchWindupTicks = 5;
    private static volatile double mobSkillKickJumpOverride = 0.98;
    private static volatile int penaltyEquipLockSeconds = 20;
    private static volatile int lineDisplayRedelayTicks = 40;
    private static volatile int removeFormLockClearIntervalTicks = 20;
    private static volatile boolean hudEnabled = true;
    private static volatile int hudTransformCheckInterval = 10;
    private static volatile boolean mouseWheelSwitchRequiresHold = true;
    private static volatile boolean switchPreviewHud = true;
    private static volatile boolean switchOnKeyRelease = true;
    private static volatile boolean replaceFlyWithGlide = true;
    /** 格斗基础伤害范围（无攻击 buff 时随机取值）。 */
    private static volatile int mightyCombatBaseDamageMin = 3;
    private static volatile int mightyCombatBaseDamageMax = 6;
    /** 空中跳跃拳额外伤害倍率。 */
    private static volatile double mightyCombatAirMultMin = 1.5;
    private static volatile double mightyCombatAirMultMax = 2.0;
    /** 重拳（终击拳/重拳）额外伤害倍率。 */
    private static volatile double mightyCombatHeavyMultMin = 1.5;
    private static volatile double mightyCombatHeavyMultMax = 2.5;
    /**
     * Set only after settings.json has been parsed and rewritten; a failed parse returns early and
     * leaves this false.
     */
    private static boolean settingsLoaded = false;

    private HenshinConfig() {
    }

    /**
     * Global, not per-world: settings.json and weapon_mappings.json always resolve here, and world
     * data falls back here when no world folder has been set.
     */
    private static Path dir() {
        return FMLPaths.CONFIGDIR.get().resolve(ConfigFileIO.DIR_NAME);
    }

    /**
     * Stays null until setWorldDir is called. Until then, every world-data path resolves to the
     * global config folder.
     */
    private static Path worldDir;

    /**
     * Call this before migrateWorldDataOnce, loadRememberedForms and loadFormWeapons; otherwise
     * they act on the global folder instead of the world save.
     */
    public static void setWorldDir(Path worldDir) {
        HenshinConfig.worldDir = worldDir;
    }

    /**
     * For example, a world folder W gives W/generic_henshin, which is created on demand by the
     * write methods.
     */
    private static Path worldDataDir() {
        return (worldDir != null) ? worldDir.resolve("generic_henshin") : dir();
    }

    /**
     * Moves each world-data file from the global folder into the world folder, but only when the
     * world does not already have its own copy, so data that is already present in a world is
     * never overwritten. When worldDir is null both paths are the same file, the exists /
     * not-exists test cannot pass, and nothing happens.
     */
    public static synchronized void migrateWorldDataOnce() {
        String[] files = {"remembered_forms.json", "form_weapons.json"};
        try {
            for (String fn : files) {
                Path oldF = dir().resolve(fn);
                Path newF = worldDataDir().resolve(fn);
                // The file is copied first and the original deleted after. If the delete throws,
                // the copy stays in place, and the catch ends the loop, so any later file in the
                // array is left for the next call.
                if (Files.exists(oldF) && !Files.exists(newF)) {
                    Files.createDirectories(worldDataDir());
                    Files.copy(oldF, newF);
                    Files.delete(oldF);
                    GenericHenshinMod.LOGGER.info("Migrated {} into current world save.", fn);
                }
            }
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to migrate per-save data: {}", e.toString());
        }
    }

    /**
     * Settings that are missing, null or of the wrong JSON type keep their current values, which
     * on first load are the field defaults. Values are not range-checked, so a negative tick count
     * or a chance above 100 is stored as given.
     */
    public static synchronized void loadSettings() {
        Path file = dir().resolve("settings.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                // Parsing into Map<String, Object> makes Gson return every JSON number as a
                // Double. That is why intValue and doubleValue accept any Number instead of only
                // Integer.
                Type type = new TypeToken<Map<String, Object>>(){}.getType();
                Map<String, Object> map = GSON.fromJson(json, type);
                // The top level may parse to null instead of an object. In that case no field
                // changes, but the file is still rewritten with the current values below.
                if (map != null) {
                    removeFormLockEnabled = bool(map.get("removeFormLock"), removeFormLockEnabled);
                    penaltyEnabled = bool(map.get("penaltyEnabled"), penaltyEnabled);
                    penaltyThreshold = intValue(map.get("penaltyThreshold"), penaltyThreshold);
                    penaltyResetHealth = intValue(map.get("penaltyResetHealth"), penaltyResetHealth);
                    penaltyCooldownSeconds = intValue(map.get("penaltyCooldownSeconds"), penaltyCooldownSeconds);
                    explosionPower = intValue(map.get("explosionPower"), explosionPower);
                    knockbackStrength = intValue(map.get("knockbackStrength"), knockbackStrength);
                    creativeImmune = bool(map.get("creativeImmune"), creativeImmune);
                    penaltyLinesEnabled = bool(map.get("penaltyLinesEnabled"), penaltyLinesEnabled);
                    transformLinesEnabled = bool(map.get("transformLinesEnabled"), transformLinesEnabled);
                    switchCooldownTicks = intValue(map.get("switchCooldownTicks"), switchCooldownTicks);
                    mobSkillsEnabled = bool(map.get("mobSkillsEnabled"), mobSkillsEnabled);
                    mobSkillCooldownTicks = intValue(map.get("mobSkillCooldownTicks"), mobSkillCooldownTicks);
                    mobSkillInternalCooldownTicks = intValue(map.get("mobSkillInternalCooldownTicks"), mobSkillInternalCooldownTicks);
                    penaltyLineChance = intValue(map.get("penaltyLineChance"), penaltyLineChance);
                    transformLineChance = intValue(map.get("transformLineChance"), transformLineChance);
                    mobSkillPunchRange = intValue(map.get("mobSkillPunchRange"), mobSkillPunchRange);
                    mobSkillKickRange = intValue(map.get("mobSkillKickRange"), mobSkillKickRange);
                    mobSkillKickThreshold = doubleValue(map.get("mobSkillKickThreshold"), mobSkillKickThreshold);
                    mobSkillCheckInterval = intValue(map.get("mobSkillCheckInterval"), mobSkillCheckInterval);
                    mobSkillFallProtectionTicks = intValue(map.get("mobSkillFallProtectionTicks"), mobSkillFallProtectionTicks);
                    mobSkillKickJumpHeight = doubleValue(map.get("mobSkillKickJumpHeight"), mobSkillKickJumpHeight);
                    mobSkillKickForward = doubleValue(map.get("mobSkillKickForward"), mobSkillKickForward);
                    mobSkillPunchJumpHeight = doubleValue(map.get("mobSkillPunchJumpHeight"), mobSkillPunchJumpHeight);
                    mobSkillPunchForward = doubleValue(map.get("mobSkillPunchForward"), mobSkillPunchForward);
                    mobSkillWindupTicks = intValue(map.get("mobSkillWindupTicks"), mobSkillWindupTicks);
                    mobSkillPunchWindupTicks = intValue(map.get("mobSkillPunchWindupTicks"), mobSkillPunchWindupTicks);
                    mobSkillKickJumpOverride = doubleValue(map.get("mobSkillKickJumpOverride"), mobSkillKickJumpOverride);
                    penaltyEquipLockSeconds = intValue(map.get("penaltyEquipLockSeconds"), penaltyEquipLockSeconds);
                    lineDisplayRedelayTicks = intValue(map.get("lineDisplayRedelayTicks"), lineDisplayRedelayTicks);
                    removeFormLockClearIntervalTicks = intValue(map.get("removeFormLockClearIntervalTicks"), removeFormLockClearIntervalTicks);
                    hudEnabled = bool(map.get("hudEnabled"), hudEnabled);
                    hudTransformCheckInterval = intValue(map.get("hudTransformCheckInterval"), hudTransformCheckInterval);
                    mouseWheelSwitchRequiresHold = bool(map.get("mouseWheelSwitchRequiresHold"), mouseWheelSwitchRequiresHold);
                    switchPreviewHud = bool(map.get("switchPreviewHud"), switchPreviewHud);
                    switchOnKeyRelease = bool(map.get("switchOnKeyRelease"), switchOnKeyRelease);
                    replaceFlyWithGlide = bool(map.get("replaceFlyWithGlide"), replaceFlyWithGlide);
                    mightyCombatBaseDamageMin = intValue(map.get("mightyCombatBaseDamageMin"), mightyCombatBaseDamageMin);
                    mightyCombatBaseDamageMax = intValue(map.get("mightyCombatBaseDamageMax"), mightyCombatBaseDamageMax);
                    mightyCombatAirMultMin = doubleValue(map.get("mightyCombatAirMultMin"), mightyCombatAirMultMin);
                    mightyCombatAirMultMax = doubleValue(map.get("mightyCombatAirMultMax"), mightyCombatAirMultMax);
                    mightyCombatHeavyMultMin = doubleValue(map.get("mightyCombatHeavyMultMin"), mightyCombatHeavyMultMin);
                    mightyCombatHeavyMultMax = doubleValue(map.get("mightyCombatHeavyMultMax"), mightyCombatHeavyMultMax);
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load settings.json: {}", e.toString());
                // Returning here skips the rewrite, so a malformed file stays on disk unchanged
                // for the user to fix, and settingsLoaded stays false.
                return;
            }
        } else {
            saveSettings();
        }
        // After a successful read, the file is rewritten so that keys and comments it lacked are
        // added with their current values, and values of the wrong type are replaced by the values
        // actually in use.
        saveSettings();
        settingsLoaded = true;
    }

    /**
     * Writes at once on the calling thread rather than through the tick-delayed save used for the
     * other files. It is called from loadSettings and from setRemoveFormLockEnabled.
     */
    public static synchronized void saveSettings() {
        try {
            Files.createDirectories(dir());
            Path file = dir().resolve("settings.json");
            // A LinkedHashMap keeps insertion order, so each "_comment_" note appears just above
            // its setting in the JSON. loadSettings never looks up these note keys, so editing
            // them has no effect.
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("_comment", "本文件为 JSON。所有 _comment 开头的键只是中文备注，不影响读取和功能。");
            map.put("_comment_removeFormLock", "是否清除 KRC 形态禁止/超时效果：true=清除，false=保留原版");
            map.put("removeFormLock", removeFormLockEnabled);
            map.put("_comment_penaltyEnabled", "吃瘪系统总开关：true=开启，false=关闭");
            map.put("penaltyEnabled", penaltyEnabled);
            map.put("_comment_penaltyThreshold", "吃瘪触发血量阈值（满血 20，6=3颗心）");
            map.put("penaltyThreshold", penaltyThreshold);
            map.put("_comment_penaltyResetHealth", "吃瘪后恢复到多少血量");
            map.put("penaltyResetHealth", penaltyResetHealth);
            map.put("_comment_penaltyCooldownSeconds", "吃瘪冷却时间（秒）");
            map.put("penaltyCooldownSeconds", penaltyCooldownSeconds);
            map.put("_comment_explosionPower", "吃瘪爆炸强度（0=关闭爆炸）");
            map.put("explosionPower", explosionPower);
            map.put("_comment_knockbackStrength", "吃瘪击退强度（0=关闭击退）");
            map.put("knockbackStrength", knockbackStrength);
            map.put("_comment_creativeImmune", "创造模式是否免疫吃瘪");
            map.put("creativeImmune", creativeImmune);
            map.put("_comment_penaltyLinesEnabled", "吃瘪台词开关");
            map.put("penaltyLinesEnabled", penaltyLinesEnabled);
            map.put("_comment_transformLinesEnabled", "变身台词开关");
            map.put("transformLinesEnabled", transformLinesEnabled);
            map.put("_comment_switchCooldownTicks", "玩家切换形态的连按保护（tick，20 tick=1秒）");
            map.put("switchCooldownTicks", switchCooldownTicks);
            map.put("_comment_mobSkillsEnabled", "怪物骑士自动放拳/踢总开关");
            map.put("mobSkillsEnabled", mobSkillsEnabled);
            map.put("_comment_mobSkillCooldownTicks", "怪物骑士技能冷却（tick，300=15秒）");
            map.put("mobSkillCooldownTicks", mobSkillCooldownTicks);
            map.put("_comment_mobSkillInternalCooldownTicks", "怪物骑士额外内部冷却（tick，400=20秒）");
            map.put("mobSkillInternalCooldownTicks", mobSkillInternalCooldownTicks);
            map.put("_comment_penaltyLineChance", "吃瘪台词触发概率（0-100）");
            map.put("penaltyLineChance", penaltyLineChance);
            map.put("_comment_transformLineChance", "变身台词触发概率（0-100）");
            map.put("transformLineChance", transformLineChance);
            map.put("_comment_mobSkillPunchRange", "怪物骑士拳触发距离（格）");
            map.put("mobSkillPunchRange", mobSkillPunchRange);
            map.put("_comment_mobSkillKickRange", "怪物骑士踢触发距离（格）");
            map.put("mobSkillKickRange", mobSkillKickRange);
            map.put("_comment_mobSkillKickThreshold", "怪物骑士踢触发血量比例（0.5=目标血量一半）");
            map.put("mobSkillKickThreshold", mobSkillKickThreshold);
            map.put("_comment_mobSkillCheckInterval", "怪物技能触发判定间隔（tick）");
            map.put("mobSkillCheckInterval", mobSkillCheckInterval);
            map.put("_comment_mobSkillFallProtectionTicks", "怪物技能摔落保护时长（tick）");
            map.put("mobSkillFallProtectionTicks", mobSkillFallProtectionTicks);
            map.put("_comment_mobSkillKickJumpHeight", "怪物骑士踢起跳高度");
            map.put("mobSkillKickJumpHeight", mobSkillKickJumpHeight);
            map.put("_comment_mobSkillKickForward", "怪物骑士踢前冲距离");
            map.put("mobSkillKickForward", mobSkillKickForward);
            map.put("_comment_mobSkillPunchJumpHeight", "怪物骑士拳起跳高度");
            map.put("mobSkillPunchJumpHeight", mobSkillPunchJumpHeight);
            map.put("_comment_mobSkillPunchForward", "怪物骑士拳前冲距离");
            map.put("mobSkillPunchForward", mobSkillPunchForward);
            map.put("_comment_mobSkillWindupTicks", "你寿发动前摆动作时长（tick）");
            map.put("mobSkillWindupTicks", mobSkillWindupTicks);
            map.put("_comment_mobSkillPunchWindupTicks", "拳技发动前摆动作时长（tick）");
            map.put("mobSkillPunchWindupTicks", mobSkillPunchWindupTicks);
            map.put("_comment_mobSkillKickJumpOverride", "踢技跳跃高度覆盖值");
            map.put("mobSkillKickJumpOverride", mobSkillKickJumpOverride);
            map.put("_comment_penaltyEquipLockSeconds", "吃瘪后禁止穿甲时长（秒）");
            map.put("penaltyEquipLockSeconds", penaltyEquipLockSeconds);
            map.put("_comment_lineDisplayRedelayTicks", "台词延长显示重发间隔（tick，40=2秒，配合原版3秒共约5秒）");
            map.put("lineDisplayRedelayTicks", lineDisplayRedelayTicks);
            map.put("_comment_removeFormLockClearIntervalTicks", "形态禁止兜底清除间隔（tick）");
            map.put("removeFormLockClearIntervalTicks", removeFormLockClearIntervalTicks);
            map.put("_comment_hudEnabled", "HUD 技能图标总开关");
            map.put("hudEnabled", hudEnabled);
            map.put("_comment_hudTransformCheckInterval", "HUD 变身状态兜底刷新间隔（tick）");
            map.put("hudTransformCheckInterval", hudTransformCheckInterval);
            map.put("_comment_mouseWheelSwitchRequiresHold", "滚轮切换是否需要按住 Ctrl+V（true=按住才可用，false=裸滚轮也可切换）");
            map.put("mouseWheelSwitchRequiresHold", mouseWheelSwitchRequiresHold);
            map.put("_comment_switchPreviewHud", "是否显示左下角形态预览 HUD");
            map.put("switchPreviewHud", switchPreviewHud);
            map.put("_comment_switchOnKeyRelease", "松开 Ctrl+V 后确认切换（true=松开切换，false=滚动立即切换）");
            map.put("switchOnKeyRelease", switchOnKeyRelease);
            map.put("_comment_replaceFlyWithGlide", "飞行替换滑翔 buff 开关：true=飞行效果替换成滑翔，false=保留飞行效果");
            map.put("replaceFlyWithGlide", replaceFlyWithGlide);
            map.put("_comment_mightyCombatBaseDamageMin", "格斗基础伤害下限（无攻击 buff 时随机下限）");
            map.put("mightyCombatBaseDamageMin", mightyCombatBaseDamageMin);
            map.put("_comment_mightyCombatBaseDamageMax", "格斗基础伤害上限（无攻击 buff 时随机上限）");
            map.put("mightyCombatBaseDamageMax", mightyCombatBaseDamageMax);
            map.put("_comment_mightyCombatAirMultMin", "空中跳跃拳伤害倍率下限");
            map.put("mightyCombatAirMultMin", mightyCombatAirMultMin);
            map.put("_comment_mightyCombatAirMultMax", "空中跳跃拳伤害倍率上限");
            map.put("mightyCombatAirMultMax", mightyCombatAirMultMax);
            map.put("_comment_mightyCombatHeavyMultMin", "重击（终击拳/重拳）伤害倍率下限");
            map.put("mightyCombatHeavyMultMin", mightyCombatHeavyMultMin);
            map.put("_comment_mightyCombatHeavyMultMax", "重击（终击拳/重拳）伤害倍率上限");
            map.put("mightyCombatHeavyMultMax", mightyCombatHeavyMultMax);
            // The file is overwritten in place. Any I/O failure is logged and does not change the
            // in-memory values.
            Files.writeString(file, GSON.toJson(map), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save settings.json: {}", e.toString());
        }
    }

    /**
     * Only a real JSON boolean counts; a quoted "true" is a string and falls back to d.
     */
    private static boolean bool(Object v, boolean d) { return v instanceof Boolean b ? b : d; }
    /**
     * Truncates toward zero. For example, 6.9 in the file becomes 6, and -0.5 becomes 0. A quoted
     * "6" is not a Number, so d is kept.
     */
    private static int intValue(Object v, int d) { return v instanceof Number n ? n.intValue() : d; }
    private static double doubleValue(Object v, double d) { return v instanceof Number n ? n.doubleValue() : d; }

    public static boolean isRemoveFormLockEnabled() { return removeFormLockEnabled; }
    /**
     * The only setter here that persists the change, rewriting settings.json at once.
     */
    public static void setRemoveFormLockEnabled(boolean enabled) { removeFormLockEnabled = enabled; saveSettings(); }
    public static boolean isPenaltyEnabled() { return penaltyEnabled; }
    public static int getPenaltyThreshold() { return penaltyThreshold; }
    public static int getPenaltyResetHealth() { return penaltyResetHealth; }
    public static int getPenaltyCooldownSeconds() { return penaltyCooldownSeconds; }
    public static int getExplosionPower() { return explosionPower; }
    public static int getKnockbackStrength() { return knockbackStrength; }
    public static boolean isCreativeImmune() { return creativeImmune; }
    public static boolean isPenaltyLinesEnabled() { return penaltyLinesEnabled; }
    public static boolean isTransformLinesEnabled() { return transformLinesEnabled; }
    public static int getSwitchCooldownTicks() { return switchCooldownTicks; }
    public static boolean isMobSkillsEnabled() { return mobSkillsEnabled; }
    public static int getMobSkillCooldownTicks() { return mobSkillCooldownTicks; }
    public static int getMobSkillInternalCooldownTicks() { return mobSkillInternalCooldownTicks; }
    public static int getPenaltyLineChance() { return penaltyLineChance; }
    public static int getTransformLineChance() { return transformLineChance; }
    public static int getMobSkillPunchRange() { return mobSkillPunchRange; }
    public static double getMobSkillKickThreshold() { return mobSkillKickThreshold; }
    public static int getMobSkillCheckInterval() { return mobSkillCheckInterval; }
    public static int getMobSkillFallProtectionTicks() { return mobSkillFallProtectionTicks; }
    public static double getMobSkillKickJumpHeight() { return mobSkillKickJumpHeight; }
    public static double getMobSkillKickForward() { return mobSkillKickForward; }
    public static double getMobSkillPunchJumpHeight() { return mobSkillPunchJumpHeight; }
    public static double getMobSkillPunchForward() { return mobSkillPunchForward; }
    public static int getPenaltyEquipLockSeconds() { return penaltyEquipLockSeconds; }
    public static int getLineDisplayRedelayTicks() { return lineDisplayRedelayTicks; }
    public static int getRemoveFormLockClearIntervalTicks() { return removeFormLockClearIntervalTicks; }
    public static boolean isHudEnabled() { return hudEnabled; }
    public static int getHudTransformCheckInterval() { return hudTransformCheckInterval; }
    public static boolean isMouseWheelSwitchRequiresHold() { return mouseWheelSwitchRequiresHold; }
    public static boolean isSwitchPreviewHud() { return switchPreviewHud; }
    public static boolean isSwitchOnKeyRelease() { return switchOnKeyRelease; }
    public static int getMobSkillKickRange() { return mobSkillKickRange; }
    public static int getMobSkillWindupTicks() { return mobSkillWindupTicks; }
    public static int getMobSkillPunchWindupTicks() { return mobSkillPunchWindupTicks; }
    public static double getMobSkillKickJumpOverride() { return mobSkillKickJumpOverride; }
    public static boolean isReplaceFlyWithGlideEnabled() { return replaceFlyWithGlide; }
    public static int getMightyCombatBaseDamageMin() { return mightyCombatBaseDamageMin; }
    public static int getMightyCombatBaseDamageMax() { return mightyCombatBaseDamageMax; }
    public static double getMightyCombatAirMultMin() { return mightyCombatAirMultMin; }
    public static double getMightyCombatAirMultMax() { return mightyCombatAirMultMax; }
    public static double getMightyCombatHeavyMultMin() { return mightyCombatHeavyMultMin; }
    public static double getMightyCombatHeavyMultMax() { return mightyCombatHeavyMultMax; }

    /**
     * Rebuilds the map from scratch each call: the built-in defaults first, then every usable
     * entry from the file replaces the default for the same key. Keys present only in the defaults
     * survive even if the file lacks them.
     */
    public static synchronized void loadWeaponMappings() {
        // Set before the file is read, so this reports true even when the read fails and only the
        // defaults are loaded.
        mappingsLoaded = true;
        weaponMappings.clear();
        putDefault("kamenridercraft:kuuga_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:kuuga_rising_dragon", "kamenridercraft:dragon_rod");
        putDefault("kamenridercraft:kuuga_rising_pegasus", "kamenridercraft:pegasus_bowgun");
        putDefault("kamenridercraft:kuuga_rising_titan", "kamenridercraft:titan_sword");
        putDefault("kamenridercraft:rx_core", "kamenridercraft:revolcane");
        putDefault("kamenridercraft:robo_core", "kamenridercraft:vortech_shooter");
        putDefault("kamenridercraft:bio_core", "kamenridercraft:bio_blade");
        putDefault("kamenridercraft:agito_storm", "kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_flame", "kamenridercraft:flame_saber");
        // putDefault splits on commas, so this form maps to two weapons, flame_saber and then
        // storm_halberd.
        putDefault("kamenridercraft:agito_trinity", "kamenridercraft:flame_saber,kamenridercraft:storm_halberd");
        putDefault("kamenridercraft:agito_shining", "kamenridercraft:shining_caliber");
        putDefault("kamenridercraft:speedshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:wildshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:technicshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:deadheatshift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:formulashift", "kamenridercraft:handle_sword");
        putDefault("kamenridercraft:mighty_action_x_gashat", "kamenridercraft:gashacon_breaker");
        putDefault("kamenridercraft:rising_hopper_progrisekey", "kamenridercraft:progrise_hopper_blade");
        putDefault("kamenridercraft:decade_card", "kamenridercraft:ride_booker");
        putDefault("kamenridercraft:geats_rider_core_id", "kamenridercraft:magnum_shooter_40x");
        Path file = dir().resolve("weapon_mappings.json");
        if (!Files.exists(file)) {
            // Only schedules a write; the file appears once the tick countdown runs out or the
            // server stops.
            saveWeaponMappings();
        } else {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, List<String>>>(){}.getType();
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    for (Map.Entry<String, List<String>> e : loaded.entrySet()) {
                        // Entries with a null key, a null list or an empty list are skipped, so an
                        // empty list in the file cannot clear a default; the default stays in
                        // force. Lists are copied into new ArrayLists so later edits do not touch
                        // Gson's own list.
                        if (e.getKey() != null && e.getValue() != null && !e.getValue().isEmpty()) {
                            weaponMappings.put(e.getKey(), new ArrayList<>(e.getValue()));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load weapon_mappings.json: {}", e.toString());
            }
        }
    }

    /**
     * For example, "a, b,,c " yields [a, b, c]: each part is trimmed and empty parts are dropped.
     */
    private static void putDefault(String key, String v) {
        List<String> l = new ArrayList<>();
        for (String p : v.split(",")) {
            p = p.trim();
            if (!p.isEmpty()) l.add(p);
        }
        weaponMappings.put(key, l);
    }

    /**
     * Each request resets the countdown to 40 ticks (two seconds at 20 ticks per second), so a
     * burst of changes leads to a single write 40 ticks after the last one.
     */
    public static synchronized void saveWeaponMappings() {
        weaponMappingsDirty = true;
        saveDelayTicks = 40;
    }

    /**
     * Called only from flushPendingSaves, which clears the dirty flag even if this write fails and
     * logs, so a failed write is not retried unless another save is requested.
     */
    private static synchronized void writeWeaponMappings() {
        try {
            Files.createDirectories(dir());
            Files.writeString(dir().resolve("weapon_mappings.json"), GSON.toJson(weaponMappings), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save weapon_mappings.json: {}", e.toString());
        }
    }

    /**
     * Tells callers whether loadWeaponMappings has run at least once; nothing here calls it
     * lazily.
     */
    public static boolean mappingsLoaded() { return mappingsLoaded; }
    public static Map<String, List<String>> weaponMappings() { return weaponMappings; }

    /**
     * A null or empty list removes the form's entry rather than storing an empty mapping. Since
     * loadWeaponMappings restores defaults first, removing a default key lasts only until the next
     * load.
     */
    public static void setWeaponMapping(String formKey, List<String> entries) {
        if (entries == null || entries.isEmpty()) {
            weaponMappings.remove(formKey);
        } else {
            weaponMappings.put(formKey, new ArrayList<>(entries));
        }
        saveWeaponMappings();
    }

    /**
     * A missing file clears the map, so switching worlds does not carry one world's players into
     * another. A read or parse failure leaves the map as it was.
     */
    public static synchronized void loadRememberedForms() {
        Path file = worldDataDir().resolve("remembered_forms.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, List<String>>>(){}.getType();
                Map<String, List<String>> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    // The map is cleared only after a successful parse, so bad JSON does not wipe
                    // data already in memory.
                    rememberedForms.clear();
                    // A null list in the file becomes an empty list, so callers never get a null
                    // list for a key that was present.
                    loaded.forEach((k, v) -> rememberedForms.put(k, v == null ? new ArrayList<>() : new ArrayList<>(v)));
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load remembered_forms.json: {}", e.toString());
            }
        } else {
            rememberedForms.clear();
        }
    }

    /**
     * Shares the single countdown with the other two tables: a request here also delays any
     * pending weapon-mapping or form-weapon write.
     */
    public static synchronized void saveRememberedForms() {
        rememberedFormsDirty = true;
        saveDelayTicks = 40;
    }

    /**
     * Writes the whole map as it is at flush time, including empty lists created by
     * rememberedForms(UUID).
     */
    private static synchronized void writeRememberedForms() {
        try {
            Files.createDirectories(worldDataDir());
            Files.writeString(worldDataDir().resolve("remembered_forms.json"), GSON.toJson(rememberedForms), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save remembered_forms.json: {}", e.toString());
        }
    }

    /**
     * Returns the stored list itself, creating and storing an empty one for a player not seen
     * before. A caller that edits this list directly changes the saved data, but no save is
     * scheduled unless it is requested.
     */
    public static List<String> rememberedForms(UUID player) { return rememberedForms.computeIfAbsent(player.toString(), k -> new ArrayList<>()); }

    /**
     * Duplicates are ignored, and a save is requested only when the list actually grows.
     */
    public static void rememberForm(UUID player, String formKey) {
        List<String> list = rememberedForms(player);
        if (!list.contains(formKey)) {
            list.add(formKey);
            saveRememberedForms();
        }
    }

    // Key must contain exactly two '|' separators, with non-empty first and second parts.
    private static boolean validFormWeaponKey(String key) {
        if (key == null) return false;
        int firstSep = key.indexOf('|');
        // "|b|c" fails here because the first separator is at index 0, so the first part would be
        // empty.
        if (firstSep <= 0) return false;
        int secondSep = key.indexOf('|', firstSep + 1);
        // "a||c" fails because the second '|' is found at firstSep + 1, leaving an empty middle
        // part; "a|b" fails because no second '|' is found and -1 is below the limit.
        if (secondSep <= firstSep + 1) return false;
        int thirdSep = key.indexOf('|', secondSep + 1);
        // "a|b|c" and "a|b|" pass, since the third part may be empty; "a|b|c|d" fails.
        return thirdSep < 0;
    }

    /**
     * Same load rules as loadRememberedForms, except that entries with an invalid key or a null
     * value are dropped one by one instead of failing the whole load.
     */
    public static synchronized void loadFormWeapons() {
        Path file = worldDataDir().resolve("form_weapons.json");
        if (Files.exists(file)) {
            try {
                String json = Files.readString(file, StandardCharsets.UTF_8);
                Type type = new TypeToken<Map<String, String>>(){}.getType();
                Map<String, String> loaded = GSON.fromJson(json, type);
                if (loaded != null) {
                    // Cleared only after the JSON has parsed, so a corrupt file keeps whatever is
                    // already in memory.
                    formWeaponB64.clear();
                    loaded.forEach((k, v) -> {
                        if (!validFormWeaponKey(k) || v == null) return;
                        formWeaponB64.put(k, v);
                    });
                }
            } catch (IOException | RuntimeException e) {
                GenericHenshinMod.LOGGER.warn("Failed to load form_weapons.json: {}", e.toString());
            }
        } else {
            formWeaponB64.clear();
        }
    }

    /**
     * Schedules the write via the shared 40-tick countdown, the same as the other save requests.
     */
    public static synchronized void saveFormWeapons() {
        formWeaponsDirty = true;
        saveDelayTicks = 40;
    }

    private static synchronized void writeFormWeapons() {
        try {
            Files.createDirectories(worldDataDir());
            Files.writeString(worldDataDir().resolve("form_weapons.json"), GSON.toJson(formWeaponB64), StandardCharsets.UTF_8);
        } catch (IOException e) {
            GenericHenshinMod.LOGGER.warn("Failed to save form_weapons.json: {}", e.toString());
        }
    }

    /**
     * Writes only the tables marked dirty and clears each flag right after its write attempt, so
     * calling this with nothing pending does no I/O.
     */
    public static synchronized void flushPendingSaves() {
        if (weaponMappingsDirty) { writeWeaponMappings(); weaponMappingsDirty = false; }
        if (rememberedFormsDirty) { writeRememberedForms(); rememberedFormsDirty = false; }
        if (formWeaponsDirty) { writeFormWeapons(); formWeaponsDirty = false; }
        // Reset so that a later save request starts a fresh 40-tick wait.
        saveDelayTicks = 0;
    }

    /**
     * Shared by all three tables, so whichever request came last decides when all pending writes
     * happen.
     */
    private static int saveDelayTicks = 0;
    private static boolean weaponMappingsDirty = false;
    private static boolean rememberedFormsDirty = false;
    private static boolean formWeaponsDirty = false;

    // Dirty data is written once the delay set by the last save request has run out.
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The countdown only runs while something is dirty, so a stray non-zero delay never
        // triggers a flush with nothing to write.
        if (saveDelayTicks > 0 && (weaponMappingsDirty || rememberedFormsDirty || formWeaponsDirty)) {
            // Trace: a request sets 40, and each post-tick takes one off; on the 40th tick after
            // the last request it reaches 0 and the flush runs.
            if (--saveDelayTicks <= 0) {
                flushPendingSaves();
            }
        }
    }

    /**
     * Flushing on shutdown writes any changes whose countdown has not yet run out.
     */
    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        flushPendingSaves();
    }

    public static String getFormWeaponB64(String formKey) { return formWeaponB64.get(formKey); }

    /**
     * The key is stored without the validFormWeaponKey check, so a key that fails it is written to
     * disk but dropped by the next loadFormWeapons.
     */
    public static void setFormWeaponB64(String formKey, String base64) {
        formWeaponB64.put(formKey, base64);
        saveFormWeapons();
    }

    /**
     * A save is scheduled only when an entry was actually removed.
     */
    public static void removeFormWeaponB64(String formKey) {
        if (formWeaponB64.remove(formKey) != null) saveFormWeapons();
    }

    /**
     * Per-player flags held only in memory; nothing here writes them to disk, so they reset when
     * the server restarts.
     */
    private static final Map<UUID, Boolean> kickMode = new ConcurrentHashMap<>();
    /**
     * Keyed by "uuid|series" from lastFormKey, which lets clearPlayer remove all of one player's
     * series with a prefix match.
     */
    private static final Map<String, String> lastForm = new ConcurrentHashMap<>();

    /**
     * A player with no entry counts as false, so no initial value is needed.
     */
    public static boolean kickMode(UUID p) { return Boolean.TRUE.equals(kickMode.get(p)); }
    public static void setKickMode(UUID p, boolean v) { kickMode.put(p, v); }
    /**
     * Returns null when nothing has been stored for this player and series.
     */
    public static String lastForm(UUID p, String series) { return lastForm.get(lastFormKey(p, series)); }
    public static void setLastForm(UUID p, String series, String form) { lastForm.put(lastFormKey(p, series), form); }

    /**
     * Built from the UUID's string form, so it matches the prefix that clearPlayer builds.
     */
    private static String lastFormKey(UUID p, String series) { return p + "|" + series; }

    /**
     * Drops all in-memory state for a player but leaves the saved remembered forms and form
     * weapons alone.
     */
    public static void clearPlayer(UUID p) {
        kickMode.remove(p);
        String prefix = p + "|";
        // The prefix includes the '|' so that one UUID's string cannot match the start of another
        // key.
        lastForm.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
