/*
 * Tracks mobs spawned through this mod by UUID and removes them in three cases: every 20 server
 * ticks it discards any tracked mob with no player within 64 blocks in its level, a tracked mob's
 * own death just drops it from tracking, and a player killed by a tracked mob causes every tracked
 * mob to be discarded. LINKED_MOBS and MOB_SPAWN_TIME are shared state; each removal path updates
 * both so they stay in step. At construction the mod also uses reflection to add extra classes to
 * a static map in KickService.
 */
package com.example.generichenshin.littlejoys;

import java.util.Map;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generic Henshin ↔ Little Joys 联动附属：注册战利品函数类型 spawn_rider_mob；
 * 联动怪离玩家超过 64 格自动清理。
 * 另在本 mod 内向骑士怪名单补入 AnotherAgitoEntity。
 */
@Mod("generic_henshin_littlejoys")
public final class LittleJoysAddonMod {

    public static final String MOD_ID = "generic_henshin_littlejoys";
    private static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /** 需要补入骑士怪名单的类名 */
    private static final String[] EXTRA_RIDER_MOB_CLASSES = {
            "com.kelco.kamenridercraft.entity.mobs.bosses.AnotherAgitoEntity",
    };

    /** 本 mod 刷出的联动骑士怪 UUID，用于范围清理与死亡处理 */
    static final java.util.Set<java.util.UUID> LINKED_MOBS = java.util.concurrent.ConcurrentHashMap.newKeySet();
    /** 联动骑士怪生成时间戳（毫秒） */
    private static final java.util.Map<java.util.UUID, Long> MOB_SPAWN_TIME = new java.util.concurrent.ConcurrentHashMap<>();
    /** 最多同时存在的联动骑士怪数量 */
    static final int MAX_LINKED_MOBS = 5;
    /** Mob Champions 联动开关 */
    private static final boolean ENABLE_MOB_CHAMPIONS_LINK = true;

    /** 登记一只联动怪并记录其生成时间 */
    public static void registerLinkedMob(net.minecraft.world.entity.Entity entity) {
        if (entity != null) {
            final java.util.UUID uuid = entity.getUUID();
            LINKED_MOBS.add(uuid);
            MOB_SPAWN_TIME.put(uuid, System.currentTimeMillis());
        }
    }

    /**
     * Loot functions register on the mod bus; the three listeners go on the game bus,
     * NeoForge.EVENT_BUS. The reflective injection runs once, here, during mod construction.
     */
    public LittleJoysAddonMod(IEventBus modEventBus) {
        LittleJoysLootFunctions.register(modEventBus);
        NeoForge.EVENT_BUS.addListener(LittleJoysAddonMod::onLivingDeath);
        NeoForge.EVENT_BUS.addListener(LittleJoysAddonMod::onLevelUnload);
        NeoForge.EVENT_BUS.addListener(LittleJoysAddonMod::onServerTick);
        registerExtraRiderMobClasses();
        MobChampionsLink.init(modEventBus);
        LOGGER.info("Generic Henshin Little Joys link 已加载：联动怪上限5、离玩家超过64格自动清理，Mob Champions 联动已启用。");
    }

    /** 每秒执行：所在维度 64 格内没有玩家的联动怪直接清理 */
    private static void onServerTick(net.neoforged.neoforge.event.tick.ServerTickEvent.Post event) {
        // Runs on ticks divisible by 20: tick 40 runs, 41 to 59 are skipped. An empty set skips
        // the scan of all levels.
        if (event.getServer().getTickCount() % 20 != 0 || LINKED_MOBS.isEmpty()) return;

        // Matches are only collected here; discarding and untracking happen in the second pass
        // below.
        java.util.List<java.util.UUID> toRemove = new java.util.ArrayList<>();

        for (java.util.UUID mobUuid : LINKED_MOBS) {
            // Every level is searched because only the UUID is stored. A mob not loaded in any
            // level is left tracked and untouched.
            for (net.minecraft.server.level.ServerLevel level : event.getServer().getAllLevels()) {
                final net.minecraft.world.entity.Entity entity = level.getEntity(mobUuid);
                if (entity != null) {
                    // 检查该怪 64 格内是否有任意玩家；无则清理
                    boolean nearAlive = false;
                    // Compared squared to avoid a square root: 64² is 4096, so a player exactly 64
                    // blocks away still counts as near, while one 64.1 away (4108.81) does not.
                    final double clearDistanceSq = 64.0 * 64.0;
                    // Only players in the mob's own level are checked; players in other dimensions
                    // never keep it alive.
                    for (net.minecraft.server.level.ServerPlayer player : level.players()) {
                        if (player.distanceToSqr(entity) <= clearDistanceSq) {
                            nearAlive = true;
                            break;
                        }
                    }
                    if (!nearAlive) {
                        toRemove.add(mobUuid);
                    }
                    // Stops at the first level that holds the entity.
                    break;
                }
            }
        }

        if (!toRemove.isEmpty()) {
            for (java.util.UUID mobUuid : toRemove) {
                for (net.minecraft.server.level.ServerLevel level : event.getServer().getAllLevels()) {
                    final net.minecraft.world.entity.Entity entity = level.getEntity(mobUuid);
                    if (entity != null) { entity.discard(); break; }
                }
                // The UUID is untracked even if the entity was not found in the second pass.
                LINKED_MOBS.remove(mobUuid);
                MOB_SPAWN_TIME.remove(mobUuid);
            }
            LOGGER.info("联动怪清理：已移除 {} 只（离玩家超过 64 格）", toRemove.size());
        }
    }

    /** 服务端世界卸载时清空本 mod 的联动怪追踪 */
    private static void onLevelUnload(LevelEvent.Unload event) {
        // Unloading any server level clears all tracking, including mobs in other levels.
        if (event.getLevel() instanceof net.minecraft.server.level.ServerLevel && !LINKED_MOBS.isEmpty()) {
            LINKED_MOBS.clear();
            MOB_SPAWN_TIME.clear();
        }
    }

    /** 联动怪死亡时移出追踪；玩家被联动怪击杀时清空全部联动怪 */
    private static void onLivingDeath(net.neoforged.neoforge.event.entity.living.LivingDeathEvent event) {
        net.minecraft.world.entity.LivingEntity entity = event.getEntity();
        // Client-side deaths are ignored, so tracking changes only on the server.
        if (entity == null || entity.level().isClientSide()) return;

        java.util.UUID deadUuid = entity.getUUID();
        // 联动怪死亡：从列表移除即可
        if (LINKED_MOBS.remove(deadUuid)) {
            MOB_SPAWN_TIME.remove(deadUuid);
            // 玩家被联动怪击杀：清除所有联动怪
        } else if (entity instanceof net.minecraft.server.level.ServerPlayer && entity.level() instanceof net.minecraft.server.level.ServerLevel level) {
            // The causing entity (such as a shooter) and the direct entity (such as its arrow) are
            // both checked below.
            net.minecraft.world.entity.Entity killer = event.getSource().getEntity();
            // 若击杀来源或直接来源是联动怪（近战/箭皆覆盖），清空全部联动怪
            boolean killedByLinked = (killer != null && LINKED_MOBS.contains(killer.getUUID()))
                    || (event.getSource().getDirectEntity() != null && LINKED_MOBS.contains(event.getSource().getDirectEntity().getUUID()));
            if (killedByLinked) {
                // Count is taken before clearing so the log reports how many were tracked.
                int count = LINKED_MOBS.size();
                // discard removes each mob without a death, so no drops occur and onLivingDeath
                // does not fire again for them.
                for (java.util.UUID linkedUuid : LINKED_MOBS) {
                    for (net.minecraft.server.level.ServerLevel l : level.getServer().getAllLevels()) {
                        net.minecraft.world.entity.Entity e = l.getEntity(linkedUuid);
                        if (e != null) { e.discard(); break; }
                    }
                }
                LINKED_MOBS.clear();
                MOB_SPAWN_TIME.clear();
                LOGGER.info("玩家被联动怪击杀：已清空 {} 只联动刷出的怪（无掉落）。", count);
            }
        }
    }

    /* ======================== 骑士技能名单补入 ======================== */

    /**
     * 通过反射向 KickService 的骑士怪缓存 RIDER_MOB_CLASS_CACHE 补入额外的骑士怪类。
     * 找不到对应类时跳过，不影响加载。
     */
    @SuppressWarnings("unchecked")
    private static void registerExtraRiderMobClasses() {
        try {
            // Looked up by name, so there is no compile-time dependency. Any failure here is
            // caught at the outer handler and only logged, so mod loading continues.
            Class<?> kickServiceClass = Class.forName("com.example.generichenshin.service.KickService");
            java.lang.reflect.Field cacheField = kickServiceClass.getDeclaredField("RIDER_MOB_CLASS_CACHE");
            cacheField.setAccessible(true);
            // null receiver because the field is static.
            Object cache = cacheField.get(null);
            // A null value also fails this check. The generic key and value types cannot be
            // verified at runtime, hence the unchecked cast below.
            if (!(cache instanceof Map)) {
                LOGGER.warn("骑士技能名单注入失败：RIDER_MOB_CLASS_CACHE 类型异常");
                return;
            }
            Map<Class<?>, Boolean> map = (Map<Class<?>, Boolean>) cache;
            for (String className : EXTRA_RIDER_MOB_CLASSES) {
                // Per-class catch, so one missing class does not stop the remaining entries.
                try {
                    Class<?> riderMobClass = Class.forName(className);
                    // put overwrites an existing entry, so adding a class already present changes
                    // nothing.
                    map.put(riderMobClass, Boolean.TRUE);
                    LOGGER.info("骑士技能名单：已补入 {}", className);
                } catch (ClassNotFoundException e) {
                    LOGGER.warn("骑士技能名单注入：找不到类 {}（KRC 版本可能不含该怪）", className);
                }
            }
        } catch (Exception e) {
            LOGGER.warn("骑士技能名单注入失败（不影响刷怪与物品掉落）：{}", e.toString());
        }
    }
}
