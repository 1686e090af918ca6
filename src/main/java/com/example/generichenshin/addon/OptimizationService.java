/*
 * Removes one entity's entries from static UUID-keyed maps and sets held in KickService and
 * PenaltyService, reaching those private fields by reflection. When a non-player living entity
 * leaves a level, only the KickService collections are cleared. When a player logs out, both the
 * KickService and PenaltyService collections are cleared. Fields are looked up by name on every
 * call. A missing class returns silently, while a missing field or a failed read logs a warning
 * and moves on to the next name.
 */
package com.example.generichenshin.addon;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 負荷軽減用のイベントハンドラ
 *
 * <ul>
 *   <li><b>エンティティ消滅時のクリーンアップ</b> — GenericHenshin内部のUUID→Mapから、
 *       消滅したMOBのエントリを削除</li>
 *   <li><b>プレイヤーログアウト時のクリーンアップ</b> — 同様にプレイヤーUUIDのエントリを削除</li>
 * </ul>
 *
 * <p>リフレクションで内部Map/Setのremoveを呼び出す。</p>
 */
public final class OptimizationService {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");

    /** KickService内のUUIDキーstatic Mapフィールド名 */
    private static final String[] KICK_UUID_MAPS = {
            "ACTIVE_ABILITY",
            "ABILITY_TICKS",
            "CACHED_FORM",
            "MOB_KICK_TARGETS",
            "MOB_FALL_PROTECT_UNTIL",
            "MOB_SKILL_LAST_USE",
    };

    /** KickService内のUUIDキーstatic Setフィールド名 */
    private static final String[] KICK_UUID_SETS = {
            "MOB_METER_ENSURED",
    };

    /** PenaltyService内のプレイヤーUUIDキーstatic Mapフィールド名 */
    private static final String[] PENALTY_UUID_MAPS = {
            "PENALTY_COOLDOWN_UNTIL",
            "PENALTY_EQUIP_LOCK_UNTIL",
    };

    private OptimizationService() {}

    // =====================================================================
    // エンティティ蓄積クリーンアップ（MOB消滅時）
    // =====================================================================

    /**
     * MOB（非プレイヤー）がレベルから消滅した際、KickServiceのUUIDキーMap/Setから該当エントリを削除。
     */
    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        // Entities that are not living are ignored, since the field lists only target living
        // entities.
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        // プレイヤーのログアウトはPlayerLoggedOutEventで処理するのでここではスキップ
        if (living instanceof Player) return;
        clearKickMaps(living.getUUID());
    }

    // =====================================================================
    // プレイヤーログアウト時クリーンアップ
    // =====================================================================

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only server-side players are cleared, as the reflected maps live on the server.
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        UUID id = sp.getUUID();
        // Kick maps are cleared before penalty maps. The two are independent, so a failure in one
        // does not skip the other.
        clearKickMaps(id);
        clearPenaltyMaps(id);
    }

    // =====================================================================
    // リフレクションヘルパー
    // =====================================================================

    /**
     * KickService内部のMap/SetからUUIDキーのエントリを削除。
     */
    private static void clearKickMaps(UUID id) {
        Class<?> kickCls = null;
        try {
            // The class is found by name on each event. If it is absent, cleanup is skipped with
            // no log entry.
            kickCls = Class.forName("com.example.generichenshin.service.KickService");
        } catch (ClassNotFoundException ignore) {
            return;
        }
        // Each field name is handled on its own. An error on one name is logged inside the helper,
        // and the loop goes on to the next.
        for (String name : KICK_UUID_MAPS) {
            removeFromMap(kickCls, name, id);
        }
        for (String name : KICK_UUID_SETS) {
            removeFromSet(kickCls, name, id);
        }
    }

    /** PenaltyService内部Mapからプレイヤーエントリを削除（クールダウン、装着ロック） */
    private static void clearPenaltyMaps(UUID id) {
        Class<?> penaltyCls = null;
        try {
            penaltyCls = Class.forName("com.example.generichenshin.service.PenaltyService");
        } catch (ClassNotFoundException ignore) {
            return;
        }
        for (String name : PENALTY_UUID_MAPS) {
            removeFromMap(penaltyCls, name, id);
        }
    }

    /**
     * Reads the field with a null receiver, so only a static field yields a value. If the value is
     * not a Map, for example when it is null, nothing is removed. A missing or non-static field
     * ends in a logged warning instead of an exception.
     */
    private static void removeFromMap(Class<?> cls, String fieldName, UUID id) {
        try {
            Field f = cls.getDeclaredField(fieldName);
            // Needed because the target fields are not meant to be reached from outside their
            // class.
            f.setAccessible(true);
            Object obj = f.get(null);
            if (obj instanceof Map<?, ?> m) {
                m.remove(id);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to clear {}#{}: {}", cls.getSimpleName(), fieldName, e.toString());
        }
    }

    /**
     * Works like removeFromMap, but removes the UUID itself from a Set value and skips values of
     * any other type.
     */
    private static void removeFromSet(Class<?> cls, String fieldName, UUID id) {
        try {
            Field f = cls.getDeclaredField(fieldName);
            f.setAccessible(true);
            Object obj = f.get(null);
            if (obj instanceof Set<?> s) {
                s.remove(id);
            }
        } catch (Exception e) {
            LOGGER.warn("Failed to clear {}#{}: {}", cls.getSimpleName(), fieldName, e.toString());
        }
    }
}
