/*
 * Keeps, per player, serial and form, a list of saved item snapshots, plus per-item wheel
 * cooldowns, in memory; only the item lists are written, as JSON under the world directory.
 * setWorldDir must run first, because load and flush both return early while the path is null.
 * Changes call markDirty, which starts a 40-tick countdown; the server tick handler flushes when
 * it reaches zero, and server stopping flushes any pending change. Items are stored as Base64 of
 * compressed NBT so full stack data survives the JSON round trip, while cooldowns are game-time
 * deadlines that are never written to disk.
 */
package com.example.generichenshin.addon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 道具滚轮数据存储。
 *
 * 数据结构：Map<"uuid|serial|formId", List<SavedItemEntry>>
 *
 * 存储到 world/generic_henshin_item_wheel/items.json
 */
public final class ItemWheelData {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * The type token makes Gson build a map of SavedItemEntry lists instead of raw maps.
     */
    private static final Type MAP_TYPE = new TypeToken<Map<String, List<SavedItemEntry>>>() {}.getType();

    /** key = uuid|serial|formId  value = 该槽位背包里的所有道具 */
    private static final Map<String, List<SavedItemEntry>> DATA = new ConcurrentHashMap<>();
    /** cooldown key = uuid|serial|formId|itemId  value = 冷却结束的游戏时间（tick） */
    private static final Map<String, Long> COOLDOWNS = new ConcurrentHashMap<>();

    /**
     * Null until setWorldDir is called; load and flush do nothing while it is null.
     */
    private static Path dataPath;
    private static boolean dirty;
    /**
     * Countdown in server ticks to the next save; each markDirty resets it to 40, so a burst of
     * changes produces one write 40 ticks after the last one.
     */
    private static int saveDelayTicks;

    private ItemWheelData() {}

    public static void setWorldDir(Path worldDir) {
        dataPath = worldDir.resolve("generic_henshin_item_wheel").resolve("items.json");
    }

    @SuppressWarnings("unchecked")
    public static void load() {
        // Cleared before reading, so a missing or unreadable file leaves an empty store rather
        // than entries from a previous world.
        DATA.clear();
        if (dataPath == null || !Files.exists(dataPath)) return;
        try {
            String json = Files.readString(dataPath, StandardCharsets.UTF_8);
            Map<String, List<SavedItemEntry>> loaded = GSON.fromJson(json, MAP_TYPE);
            if (loaded != null) DATA.putAll(loaded);
        } catch (Exception e) {
            LOGGER.warn("Failed to load item wheel data: {}", e.toString());
        }
    }

    /**
     * Synchronized so the tick handler and server stopping cannot write the file at the same time.
     * dirty is cleared only after a successful write; after an IOException it stays set, but the
     * countdown is already zero, so the next attempt comes with the next markDirty or at server
     * stop.
     */
    public static synchronized void flush() {
        if (!dirty || dataPath == null) return;
        try {
            Files.createDirectories(dataPath.getParent());
            Files.writeString(dataPath, GSON.toJson(DATA), StandardCharsets.UTF_8);
            dirty = false;
        } catch (IOException e) {
            LOGGER.warn("Failed to save item wheel data: {}", e.toString());
        }
    }

    public static void markDirty() {
        dirty = true;
        saveDelayTicks = 40;
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Decrements only while positive: at 1 the pre-decrement yields 0 and the flush runs; at 0
        // the countdown stays idle until markDirty restarts it.
        if (saveDelayTicks > 0 && --saveDelayTicks <= 0 && dirty) {
            flush();
        }
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        // Final save on shutdown, since a pending countdown cannot finish once ticks stop.
        flush();
    }

    // ── 数据键 ──

    private static String key(ServerPlayer player, String serial, String formId) {
        // The UUID comes first so clearPlayer can select a player's entries with startsWith.
        return player.getUUID() + "|" + serial + "|" + formId;
    }

    /** 获取某个槽位的道具列表（可直接修改，调用 markDirty） */
    public static List<SavedItemEntry> getList(ServerPlayer player, String serial, String formId) {
        // computeIfAbsent stores an empty list for an unseen key, so even a lookup adds an entry
        // that is written with the next flush. The methods here synchronize on the returned list
        // because an ArrayList is not thread-safe.
        return DATA.computeIfAbsent(key(player, serial, formId), k -> new ArrayList<>());
    }

    /**
     * 把手上道具加入槽位背包。同一种物品只保存一次（重复加入时刷新快照而非追加）。
     * @return true 表示成功保存（或刷新），false 表示失败/已满
     */
    public static boolean addItem(ServerPlayer player, String serial, String formId, ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (itemId == null || itemId.equals("minecraft:air")) return false;
        String b64 = toBase64(player, stack);
        // A serialization failure returns false and leaves the list untouched.
        if (b64 == null) return false;
        List<SavedItemEntry> list = getList(player, serial, formId);
        synchronized (list) {
            // 同种道具：刷新快照而非追加
            for (int i = 0; i < list.size(); i++) {
                if (itemId.equals(list.get(i).itemId)) {
                    list.set(i, new SavedItemEntry(itemId, b64));
                    markDirty();
                    return true;
                }
            }
            // 新增：检查容量上限
            if (list.size() >= ItemWheelConfig.getMaxSavedPerForm()) return false;
            list.add(new SavedItemEntry(itemId, b64));
            markDirty();
            return true;
        }
    }

    /** 移除槽位背包里的指定下标道具 */
    public static boolean removeItem(ServerPlayer player, String serial, String formId, int index) {
        List<SavedItemEntry> list = getList(player, serial, formId);
        synchronized (list) {
            // An out-of-range index returns false without marking dirty; removal shifts later
            // entries down by one.
            if (index < 0 || index >= list.size()) return false;
            list.remove(index);
            markDirty();
            return true;
        }
    }

    /** 从 SavedItemEntry 还原 ItemStack */
    public static ItemStack loadStack(ServerPlayer player, SavedItemEntry entry) {
        if (entry == null || entry.b64 == null) return ItemStack.EMPTY;
        try {
            byte[] bytes = Base64.getDecoder().decode(entry.b64);
            // Reverses toBase64: Base64 decode, then a compressed NBT read capped at 2097152 bytes
            // (2 MiB) of accounted size, then a parse against the player's registries; any failure
            // yields EMPTY instead of throwing.
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.create(2097152L));
            return ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
        } catch (Exception e) {
            LOGGER.warn("Failed to load saved item {}: {}", entry.itemId, e.toString());
            return ItemStack.EMPTY;
        }
    }

    private static String toBase64(ServerPlayer player, ItemStack stack) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The stack is saved with the player's registry access, and the compressed bytes are
            // Base64-encoded so they fit in a JSON string field.
            NbtIo.writeCompressed((CompoundTag) stack.save(player.registryAccess()), baos);
            return Base64.getEncoder().encodeToString(baos.toByteArray());
        } catch (Exception e) {
            LOGGER.warn("Failed to serialize item {}: {}", stack, e.toString());
            return null;
        }
    }

    // ── 冷却 ──

    /** 该道具是否还在冷却中 */
    public static boolean isOnCooldown(ServerPlayer player, String serial, String formId, String itemId) {
        // A missing key gives deadline 0, which game time is never below, so an unseen item is off
        // cooldown. Example: set at game time 1000 with a 100-tick config gives 1100, so this is
        // true at 1099 and false from 1100.
        long cooldownEnd = COOLDOWNS.getOrDefault(coolKey(player, serial, formId, itemId), 0L);
        return player.serverLevel().getGameTime() < cooldownEnd;
    }

    /** 标记该道具进入冷却 */
    public static void setCooldown(ServerPlayer player, String serial, String formId, String itemId) {
        // The deadline is an absolute game time; calling again replaces the previous deadline.
        COOLDOWNS.put(coolKey(player, serial, formId, itemId),
                player.serverLevel().getGameTime() + ItemWheelConfig.getCooldownTicks());
    }

    /**
     * 给玩家施加变身惩罚冷却效果，时长 = max(配置冷却时间, 物品原始冷却残余)。
     */
    public static void applyCooldownEffect(ServerPlayer player, Item item) {
        int configCooldown = ItemWheelConfig.getCooldownTicks();
        int originalRemaining = 0;
        // Reads ItemCooldowns' private tickCount and the item's cooldown endTime by reflection to
        // get the ticks left on the item's own cooldown; any failure, including a field name that
        // is not found, leaves it at 0.
        try {
            java.lang.reflect.Field ftc = ItemCooldowns.class.getDeclaredField("tickCount");
            ftc.setAccessible(true);
            int tc = ((Number) ftc.get(player.getCooldowns())).intValue();
            java.lang.reflect.Field fc = ItemCooldowns.class.getDeclaredField("cooldowns");
            fc.setAccessible(true);
            Object instance = ((java.util.Map<?, ?>) fc.get(player.getCooldowns())).get(item);
            if (instance != null) {
                java.lang.reflect.Field fe = instance.getClass().getDeclaredField("endTime");
                fe.setAccessible(true);
                originalRemaining = Math.max(0, ((Number) fe.get(instance)).intValue() - tc);
            }
        } catch (Throwable ignored) {}
        // Example: with config 100, tickCount 1200 and endTime 1400, the remaining time is 200 and
        // the duration is 200; with endTime 1250 the remaining time is 50 and the config's 100
        // wins.
        int effectDuration = Math.max(configCooldown, originalRemaining);
        java.util.Optional<net.minecraft.core.Holder<net.minecraft.world.effect.MobEffect>> effect =
                BuiltInRegistries.MOB_EFFECT.getHolder(
                        ResourceKey.create(Registries.MOB_EFFECT,
                                ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")));
        // The id matches the effect GenericHenshinMod registers; if it is absent, no effect is
        // applied.
        if (effect.isPresent()) {
            // Amplifier 0, not ambient, with particles and icon shown.
            player.addEffect(new MobEffectInstance(effect.get(), effectDuration, 0, false, true, true));
        }
    }

    private static String coolKey(ServerPlayer player, String serial, String formId, String itemId) {
        return player.getUUID() + "|" + serial + "|" + formId + "|" + itemId;
    }

    /** 清理指定玩家的全部道具冷却（道具轮列表保留） */
    public static void clearPlayer(ServerPlayer player) {
        // Removes only cooldown entries; the saved item lists are kept. The trailing separator
        // ties the prefix to the full UUID.
        String prefix = player.getUUID() + "|";
        COOLDOWNS.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
