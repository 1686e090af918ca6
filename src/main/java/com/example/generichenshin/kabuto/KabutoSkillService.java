/*
 * Adds to KRC kick abilities on the server. On each player tick it reads the active ability and
 * its tick through KrcKabutoCompat and returns early unless the ability has an entry in
 * KICK_WINDOW_START. For kabuto_kick it removes strong slowness, may fast-forward the tick, and
 * switches invulnerability on around a configured window. Inside the window it logs once per kick,
 * spawns sparks and, on even ticks, runs an area hit. Two maps keyed by player UUID keep state
 * between ticks and are cleared whenever the ability stops matching.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.compat.KrcCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 踢击类能力【增强】：在 KRC 踢击能力的窗口期内补充范围伤害与击退。
 *
 * <ol>
 *   <li><b>清除减速</b>：{@code kabuto_kick} 期间，若玩家身上有等级 ≥ 15 的
 *       {@code MOVEMENT_SLOWDOWN}，立即移除。</li>
 *   <li><b>快进</b>：启用时，{@code kabuto_kick} 的 abilityTick 低于配置上限前，
 *       每 tick 按配置步长推进，并使玩家无敌。</li>
 *   <li><b>窗口期</b>：{@code kabuto_kick} 只在配置的起止 tick 之间生效（期间玩家无敌）；
 *       其它踢击能力从 {@link #KICK_WINDOW_START} 中的起始 tick 开始生效。</li>
 *   <li><b>电磁粒子</b>：{@code kabuto_kick} 期间按配置间隔在玩家脚边生成 KRC 的
 *       {@code ELECTRIC_SPARK_PARTICLES}。</li>
 *   <li><b>范围伤害/击退</b>：每 2 tick 检测玩家前方的 AABB，对其中每个 LivingEntity
 *       调用 KRC 的 {@link KrcKabutoCompat#applyKabutoKickHit} 并击退；
 *       同一次踢击每个目标只命中一次。</li>
 * </ol>
 *
 * <p>全部逻辑走 {@link net.neoforged.neoforge.event.tick.PlayerTickEvent.Post}，
 * 每 tick 对玩家轮询一次。</p>
 */
public final class KabutoSkillService {
    private KabutoSkillService() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("GH-Kabuto");

    /** 每轮踢击内已命中过的目标，key=玩家 UUID → 已命中目标 UUID 集合。 */
    private static final Map<UUID, Set<UUID>> HIT_THIS_KICK = new ConcurrentHashMap<>();

    /** 上次日志打点对应的 abilityTick，用于抑制重复刷屏（每轮踢击只打一次）。 */
    private static final Map<UUID, Integer> LAST_LOGGED_TICK = new ConcurrentHashMap<>();

    /** KRC 各能力触发扩展逻辑的起始 tick。*/
    private static final Map<String, Integer> KICK_WINDOW_START = new HashMap<>();
    static {
        // For kabuto_kick this value only marks the ability as handled, because the kabuto branch
        // takes its window from KabutoTuningConfig and never reads the stored start.
        KICK_WINDOW_START.put("kabuto_kick", 60);
        KICK_WINDOW_START.put("rider_kick", 23);
        KICK_WINDOW_START.put("flipped_rider_kick", 23);
        KICK_WINDOW_START.put("kiva_kick", 86);
        KICK_WINDOW_START.put("wizard_kick_flame", 57);
        KICK_WINDOW_START.put("joker_memory_kick", 49);
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side ticks are skipped, so the ServerLevel casts below hold.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // ensureInit does the reflection lookup on its first call only, so a failed setup disables
        // this handler for the rest of the run.
        if (!KrcKabutoCompat.ensureInit()) return;
        if (!KrcKabutoCompat.isAvailable()) return;
        if (!KabutoTuningConfig.kabutoKickEnabled) return;

        String usedAbility = KrcKabutoCompat.getUsedAbility(player);
        // An unlisted ability, including the empty string that getUsedAbility returns on failure,
        // resets this player's state so the next kick starts with an empty hit set.
        Integer windowStart = KICK_WINDOW_START.get(usedAbility);
        if (windowStart == null) {
            // 不是目标能力，清理并退出
            HIT_THIS_KICK.remove(player.getUUID());
            LAST_LOGGED_TICK.remove(player.getUUID());
            return;
        }
        int abilityTick = KrcCompat.getAbilityTick(player);
        if (abilityTick <= 0) {
            HIT_THIS_KICK.remove(player.getUUID());
            LAST_LOGGED_TICK.remove(player.getUUID());
            return;
        }

        boolean isKabuto = "kabuto_kick".equals(usedAbility);
        if (isKabuto) {
            // 1) 清除减速：等级 ≥ 15 的减速效果一律移除。
            MobEffectInstance slow = player.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            if (slow != null && slow.getAmplifier() >= 15) {
                player.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
            }
            // 2) 快进：到达快进上限前，按步长推进 abilityTick，期间玩家无敌。
            if (KabutoTuningConfig.kabutoKickFastForward
                    && abilityTick < KabutoTuningConfig.kabutoKickFastForwardUntil) {
                player.setInvulnerable(true);
                // Example: tick 10, step 5 and limit 40 writes 15. The early return below then
                // repeats while the tick stays under the limit, so no sparks or hits happen during
                // the skip.
                int newTick = abilityTick + KabutoTuningConfig.kabutoKickFastForwardStep;
                KrcKabutoCompat.setAbilityTick(player, newTick);
                // 此阶段不做粒子/范围伤害。
                return;
            }
            // 窗口期过后解除无敌
            if (abilityTick > KabutoTuningConfig.kabutoKickWindowEnd) player.setInvulnerable(false);
            // Invulnerability set during fast-forward or the window is cleared here only once the
            // tick passes kabutoKickWindowEnd.
            if (abilityTick < KabutoTuningConfig.kabutoKickWindowStart
                    || abilityTick > KabutoTuningConfig.kabutoKickWindowEnd) return;
            // 窗口期内保持玩家无敌
            player.setInvulnerable(true);
        } else {
            // Other kicks have no end bound, so every tick from windowStart onward is active until
            // the ability or its tick resets.
            if (abilityTick < windowStart) return;
        }

        Integer lastTick = LAST_LOGGED_TICK.get(player.getUUID());
        // The stored tick is never raised, so this logs once per kick, and a tick lower than the
        // stored one counts as a new kick.
        if (lastTick == null || abilityTick < lastTick) {
            LAST_LOGGED_TICK.put(player.getUUID(), abilityTick);
            LOGGER.info("{} 踢击增强生效（tick={}，前方 3×3 范围）", usedAbility, abilityTick);
        }

        // 3) 电磁粒子（按配置间隔周期性）—— 只有 kabuto_kick 有
        if (isKabuto && abilityTick % KabutoTuningConfig.kabutoKickParticleInterval == 0) {
            spawnFootElectric(player);
        }

        // 4) 窗口期内每 2 tick 做一次范围伤害 + 击退
        if (abilityTick % 2 == 0) {
            // Each target is still damaged only once per kick, so the even-tick gate limits how
            // often the area is scanned for new targets and small sparks.
            performAreaHit(player, usedAbility);
        }

    }

    /** 在玩家脚边生成电磁火花粒子。 */
    private static void spawnFootElectric(ServerPlayer player) {
        ServerLevel sl = (ServerLevel) player.level();
        // The count is twice the configured value with a floor of 4, so 1 gives 4 and 5 gives 10.
        int n = Math.max(4, KabutoTuningConfig.kabutoKickParticleCount * 2);
        sl.sendParticles(
                KrcKabutoCompat.getElectricSparkParticle(),
                player.getX(), player.getY() + 0.15, player.getZ(),
                n, 0.6, 0.08, 0.6, 0.05
        );
    }

    /** 玩家包围盒沿视线延伸 reach 格、再向四周扩展 side 格的 AABB 内的实体，施加 KRC 自己的 kickHit 补伤害逻辑，每轮踢击每目标只命中一次。 */
    private static void performAreaHit(ServerPlayer player, String usedAbility) {
        Vec3 forward = player.getLookAngle();
        double reach = Math.max(0.5, KabutoTuningConfig.kabutoKickReach);     // 默认 3 格
        double side = Math.max(0.2, KabutoTuningConfig.kabutoKickSide);       // 默认 1.5 格
        // expandTowards stretches the box along the look vector, then inflate grows it by side on
        // every axis. With reach 3 and side 1.5, a level look adds 3 blocks ahead plus 1.5 in all
        // directions. The floors keep a minimum size for zero or negative settings.
        AABB range = player.getBoundingBox()
                .expandTowards(forward.scale(reach))
                .inflate(side);

        ServerLevel level = (ServerLevel) player.level();
        boolean isKabuto = "kabuto_kick".equals(usedAbility);
        String hitType = isKabuto ? "kabuto" : "normal";
        Set<UUID> already = HIT_THIS_KICK.computeIfAbsent(player.getUUID(), id -> ConcurrentHashMap.newKeySet());

        for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, range,
                e -> e != player && e.isAlive() && !e.isSpectator())) {
            if (isKabuto) {
                // 范围内的目标身上持续生成电粒子
                level.sendParticles(
                        KrcKabutoCompat.getElectricSparkParticle(),
                        target.getX(), target.getY() + 0.5, target.getZ(),
                        4, 0.4, 0.4, 0.4, 0.04
                );
            }
            // add returns false for a UUID already in the set. Damage, knockback, the large burst
            // and the log therefore happen once per target per kick, while the small sparks above
            // repeat on every scan.
            if (already.add(target.getUUID())) {
                KrcKabutoCompat.applyKabutoKickHit(player, target, hitType);
                // 击退（沿玩家水平朝向）
                Vec3 pushDir = Vec3.directionFromRotation(0.0F, player.getYRot());
                target.push(pushDir.x * 1.4, 0.3, pushDir.z * 1.4);
                target.hurtMarked = true; // 下一 tick 把 velocity 同步到客户端
                if (isKabuto) {
                    // 命中瞬间再放一轮电粒子
                    level.sendParticles(
                            KrcKabutoCompat.getElectricSparkParticle(),
                            target.getX(), target.getY() + 0.5, target.getZ(),
                            36, 0.7, 0.7, 0.7, 0.1
                    );
                }
                LOGGER.info("{} 踢击补伤害命中 {}（3×3 范围）", usedAbility, target.getName().getString());
            }
        }
    }

}
