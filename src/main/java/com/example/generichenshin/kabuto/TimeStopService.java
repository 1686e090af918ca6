/*
 * Each server tick, while a clocked-up player's ability counter is inside the configured window,
 * this nearly stops living entities and projectiles within a radius around that player. Three
 * static maps, shared by all players, carry state between ticks: per-target immunity expiry, each
 * player's last scanned ability tick, and which activations have been logged. A strong slowness at
 * amplifier 5 serves as the freeze marker. When the last tracked player drops clock-up, that
 * marker is stripped from tracked entities in that player's level, and stale immunity entries are
 * pruned.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.compat.KrcCompat;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClockUp frost scan with per-entity immunity cooldowns.
 */
public final class TimeStopService {
    /**
     * Target UUID to the server tick at which its freeze immunity ends; entries outlive the freeze
     * itself and are only dropped by pruning.
     */
    private static final Map<UUID, Integer> FROZEN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Player UUID to the ability tick of that player's last scan; having any entry also marks the
     * player as a live freezer, and an empty map gates the global unfreeze.
     */
    private static final Map<UUID, Integer> PLAYER_LAST_TICK = new ConcurrentHashMap<>();
    /**
     * Players whose current activation was already logged, so activation is logged once per
     * activation.
     */
    private static final Set<UUID> LOGGED_ACTIVE = ConcurrentHashMap.newKeySet();
    private static final Logger LOGGER = LoggerFactory.getLogger("GH-Kabuto");

    private TimeStopService() {
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Initialisation is attempted before availability is checked; if either fails, nothing is
        // tracked or cleaned up.
        if (!KrcKabutoCompat.ensureInit() || !KrcKabutoCompat.isAvailable()) {
            return;
        }
        if (!KabutoTuningConfig.clockUpEnabled) {
            return;
        }

        boolean active = KrcKabutoCompat.isClockUpActive(player);
        if (!active) {
            // Removing the entries here ends this player's activation, so the next activation logs
            // and scans again.
            boolean hadState = PLAYER_LAST_TICK.remove(player.getUUID()) != null;
            boolean wasLogged = LOGGED_ACTIVE.remove(player.getUUID());
            // Entities stay frozen while another player is still clocked up
            if (hadState && PLAYER_LAST_TICK.isEmpty()) {
                unfreezeAll(player.serverLevel());
            }
            // Pruning runs only once per activation end, because the logged flag is cleared in the
            // same step.
            if (wasLogged) {
                pruneImmunity(player.serverLevel());
            }
            return;
        }

        int abilityTicks = KrcCompat.getAbilityTick(player);
        // A non-positive counter leaves all state untouched, so nothing is frozen or released on
        // this tick.
        if (abilityTicks <= 0) {
            return;
        }
        if (LOGGED_ACTIVE.add(player.getUUID())) {
            LOGGER.info(
                "甲斗时停增强生效（tick={}，半径={} 格）",
                abilityTicks,
                isHyperClockUp(player) ? KabutoTuningConfig.clockUpHyperRadius : KabutoTuningConfig.clockUpRadius
            );
        }

        // Past the freeze window the player stays tracked but no longer scans, so release still
        // happens on deactivation.
        if (abilityTicks > KabutoTuningConfig.clockUpMaxFreezeTicks) {
            return;
        }

        // The cooldown is reapplied on every in-window tick, ahead of the interval throttle.
        if (KabutoTuningConfig.clockUpCooldownTicks > 0) {
            KrcCompat.setAbilityCooldown(player, KabutoTuningConfig.clockUpCooldownTicks);
        }

        Integer lastTick = PLAYER_LAST_TICK.get(player.getUUID());
        // Throttles scans by ability ticks: with an interval of 5 and a last scan at 10, tick 13
        // skips (3 < 5) and tick 15 scans and records 15.
        if (lastTick != null && abilityTicks - lastTick < KabutoTuningConfig.clockUpCheckIntervalTicks) {
            return;
        }
        PLAYER_LAST_TICK.put(player.getUUID(), abilityTicks);

        double radius = isHyperClockUp(player) ? KabutoTuningConfig.clockUpHyperRadius : KabutoTuningConfig.clockUpRadius;
        // Immunity is measured in server ticks, not the player's ability counter, so it keeps
        // running across activations.
        int gameTick = player.serverLevel().getServer().getTickCount();
        AABB box = player.getBoundingBox().inflate(radius);

        for (LivingEntity target : player.level().getEntitiesOfClass(
            LivingEntity.class,
            box,
            e -> e != player && e.isAlive() && !(e instanceof ArmorStand)
        )) {
            // Other players are skipped when player freezing is disabled, or when they are clocked
            // up themselves.
            if (target instanceof Player targetPlayer
                && (!KabutoTuningConfig.clockUpFreezePlayers
                || KrcKabutoCompat.isClockUpActive(targetPlayer))) {
                continue;
            }
            // Entities at or above the boss health threshold are never frozen.
            if (target.getMaxHealth() >= KabutoTuningConfig.clockUpBossHealthThreshold) {
                continue;
            }

            MobEffectInstance frozen = target.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
            // Targets still carrying the marker get it refreshed and stay stopped before the
            // immunity check, so immunity never releases a target that is still frozen.
            if (frozen != null
                && frozen.getAmplifier() == 5) {
                target.addEffect(new MobEffectInstance(
                    MobEffects.MOVEMENT_SLOWDOWN, 40, 5, false, false));
                target.setDeltaMovement(Vec3.ZERO);
                if (target instanceof Mob mob) {
                    mob.getNavigation().stop();
                }
                continue;
            }

            Integer immuneUntil = FROZEN_UNTIL.get(target.getUUID());
            // At server tick 1000 with 100 immunity ticks the entry is 1100; a target no longer
            // frozen is skipped until tick 1101.
            if (immuneUntil != null && immuneUntil > gameTick) {
                continue;
            }

            freeze(target);
            FROZEN_UNTIL.put(target.getUUID(), gameTick + KabutoTuningConfig.clockUpFreezeImmunityTicks);
        }

        if (KabutoTuningConfig.clockUpFreezeProjectiles) {
            // Projectiles are stopped on every scan, with no immunity or owner filter.
            for (Projectile projectile : player.level().getEntitiesOfClass(Projectile.class, box)) {
                projectile.setDeltaMovement(Vec3.ZERO);
            }
        }
    }

    /** Hyper form is identified by the belt's form item name containing "hyper". */
    private static boolean isHyperClockUp(ServerPlayer player) {
        // Reads the item at index 1 of the boots' form data and checks its string form.
        Item formItem = KrcCompat.getFormItem(player.getItemBySlot(EquipmentSlot.FEET), 1);
        return formItem != null && formItem.toString().contains("hyper");
    }

    private static void freeze(LivingEntity entity) {
        // 40 ticks of amplifier 5 slowness, ambient and without particles or icon; amplifier 5 is
        // what the refresh and unfreeze logic test for.
        entity.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 40, 5, true, false, false));
        entity.setDeltaMovement(Vec3.ZERO);
        if (entity instanceof Mob mob) {
            mob.getNavigation().stop();
        }
        if (entity.level() instanceof ServerLevel level) {
            // Six snowflakes spread across the entity's width, centred at 60 percent of its
            // height.
            level.sendParticles(
                ParticleTypes.SNOWFLAKE,
                entity.getX(),
                entity.getY() + entity.getBbHeight() * 0.6,
                entity.getZ(),
                6,
                entity.getBbWidth() * 0.5,
                entity.getBbHeight() * 0.4,
                entity.getBbWidth() * 0.5,
                0.02
            );
        }
    }

    private static void unfreezeAll(ServerLevel level) {
        // Only entities found in the given level are touched, and only a slowness at amplifier 5
        // is removed; immunity entries are kept.
        for (UUID id : FROZEN_UNTIL.keySet()) {
            if (level.getEntity(id) instanceof LivingEntity living) {
                MobEffectInstance effect = living.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
                if (effect != null && effect.getAmplifier() == 5) {
                    living.removeEffect(MobEffects.MOVEMENT_SLOWDOWN);
                }
            }
        }
    }

    /** Drops expired or unloaded immunity entries, at most 500 per call. */
    private static void pruneImmunity(ServerLevel level) {
        if (FROZEN_UNTIL.isEmpty()) {
            return;
        }
        int now = level.getServer().getTickCount();
        int removed = 0;
        Iterator<Map.Entry<UUID, Integer>> iterator = FROZEN_UNTIL.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Integer> entry = iterator.next();
            // An entry is stale when its expiry has passed or its entity is not found in this
            // level; the cap of 500 leaves the rest for a later call.
            boolean stale = entry.getValue() <= now || level.getEntity(entry.getKey()) == null;
            if (stale) {
                iterator.remove();
                if (++removed >= 500) {
                    break;
                }
            }
        }
    }
}
