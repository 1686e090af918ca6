/*
 * Starts and runs a timed finishing kick for a transformed player, choosing the animation, sound
 * and timing from the foot-slot belt's rider name and, for the decade belt, its current form.
 * tryKick checks the player, charges the ability meter, sets the cooldown, broadcasts the
 * animation and records a KickState in ACTIVE. tick must then be called for that player every
 * tick; it plays delayed sounds and lightning, then steps through prep, jump and kick phases.
 * During the kick, nearby living targets are hit once each. endKick refunds part of the cost and
 * drops the state.
 */
package com.example.generichenshin.decade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** 骑士踢：按腰带/形态选择动画与音效，按时序锁移动并对范围内目标造成爆炸伤害。 */
public final class DecadeKickController {
    private DecadeKickController() {}

    /**
     * Taken from the meter only outside creative mode; with the refund below, a kick that reaches
     * endKick costs 50 net, e.g. meter 200 → 50 at start → 150 at end.
     */
    public static final int ENERGY_COST = 150;
    private static final int ENERGY_REFUND = 100;
    /**
     * Passed to KrcCompat.setAbilityCooldown on every started kick, creative included; tryKick
     * refuses while the cooldown is above zero.
     */
    private static final int COOLDOWN_TICKS = 100;

    // 飞踢冲刺速度与 AOE 范围
    private static final double DASH_FORWARD = 1.6;
    /**
     * Vertical velocity forced every kick tick, so the player descends at a fixed rate while
     * dashing along the look direction.
     */
    private static final double DASH_DOWN = -0.5;
    /**
     * Added to each side of the player's bounding box, so the search box grows by 5 blocks along
     * every axis.
     */
    private static final double AOE_RADIUS = 2.5;

    /**
     * Constructor arguments come in a different order from the fields: anim, sound, lightningTick,
     * soundTick, prep, jump, kickStart, kickDuration, playSound. A tick value of -1 disables that
     * event. For DECADE, elapsed 0–42 is prep, 43–52 is jump, 53–57 matches no phase, and the kick
     * runs from 58.
     */
    private enum KickType {
        DECADE(
            "decadeziofinal",
            FINAL_ATTACKRIDE_DECADE,
            -1, 0, 43, 10, 58, 45, true
        ),
        AGITO(
            "agito_rider_kick",
            AGITO_ATTACKRIDE,
            -1, 0, 43, 10, 58, 45, true
        ),
        /**
         * Same motion as AGITO but with no sound, used when the belt itself is the agito belt.
         */
        AGITO_SILENT(
            "agito_rider_kick",
            null,
            -1, 0, 43, 10, 58, 45, false
        ),
        BLADE(
            "blade_kick",
            BLADE_ATTACKRIDE,
            20, 0, 30, 5, 40, 26, true
        ),
        /**
         * soundTick 5 is the only nonzero one, so this sound is played from tick rather than from
         * tryKick.
         */
        FAIZ(
            "faiz_crimson_smash",
            FAIZ_EXCEED_CHARGE,
            -1, 5, 20, 5, 40, 45, true
        );

        final String animName;
        final ResourceLocation sound;
        final boolean playSound;
        final int soundTick;
        final int lightningTick;
        final int prepTicks, jumpTicks, kickStartTicks, kickDurationTicks;

        /**
         * The sound arguments read the outer class's static fields when KickType is first used,
         * which happens inside the outer class's static methods after those fields are set.
         */
        KickType(String anim, ResourceLocation sound,
                 int lightningTick, int soundTick,
                 int prepTicks, int jumpTicks, int kickStartTicks, int kickDurationTicks, boolean playSound) {
            this.animName = anim;
            this.sound = sound;
            this.playSound = playSound;
            this.soundTick = soundTick;
            this.lightningTick = lightningTick;
            this.prepTicks = prepTicks;
            this.jumpTicks = jumpTicks;
            this.kickStartTicks = kickStartTicks;
            this.kickDurationTicks = kickDurationTicks;
        }
    }

    private static final ResourceLocation FINAL_ATTACKRIDE_DECADE = ResourceLocation.fromNamespaceAndPath("generic_henshin", "final_attackride_decade");
    private static final ResourceLocation AGITO_ATTACKRIDE = ResourceLocation.fromNamespaceAndPath("generic_henshin", "agito_zuizhong");
    private static final ResourceLocation BLADE_ATTACKRIDE = ResourceLocation.fromNamespaceAndPath("generic_henshin", "blade_kick");
    private static final ResourceLocation FAIZ_EXCEED_CHARGE = ResourceLocation.fromNamespaceAndPath("generic_henshin", "exceed_charge");

    private static final ResourceLocation KABUTO_KICK_SOUND = ResourceLocation.fromNamespaceAndPath("generic_henshin", "kabuto_rider_kick");

    /**
     * Per-player progress of one kick; startTick is the player's own tickCount, so elapsed time
     * follows that counter.
     */
    private static final class KickState {
        final int startTick;
        final KickType type;
        boolean finished;
        /**
         * Ticks since kickStartTicks, recomputed each tick; compared with kickDurationTicks to end
         * the kick.
         */
        int kickTick;
        boolean lightningSpawned;
        boolean soundPlayed;
        /**
         * Gives each target at most one hit per kick, even though the area is scanned every kick
         * tick.
         */
        final java.util.Set<UUID> hitTargets = new java.util.HashSet<>();

        KickState(int startTick, KickType type) {
            this.startTick = startTick;
            this.type = type;
        }
    }

    /**
     * One entry per player UUID; its presence means a kick is in progress and blocks starting
     * another.
     */
    private static final Map<UUID, KickState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Returns true when a kick started or is already running; false sends control back to the
     * caller, including the kabuto cases, which play their sound but charge nothing.
     */
    public static boolean tryKick(ServerPlayer player) {
        try {
            if (!KrcCompat.ensureInit()) return false;

            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
            String rider = KrcCompat.getRiderName(belt.getItem());
            if (rider == null) return false;

            // Lowercased so the substring checks below ignore case; the checks run in order, so a
            // name containing "agito" wins over later matches.
            String riderL = rider.toLowerCase();

            if (!KrcCompat.isTransformed(player)) return false;
            if (KrcCompat.getAbilityCooldown(player) > 0) return false;
            // Checked before the water and energy checks, so a repeated press on an active kick
            // reports success without restarting or charging again.
            if (ACTIVE.containsKey(player.getUUID())) return true;
            if (player.isInWater()) return false;

            // Lowercased form id; an empty result sends the decade belt to its base kick.
            String fid = currentFormId(player, belt).toLowerCase();
            KickType type;
            if (riderL.contains("agito")) {
                // 亚极陀腰带：只做踢的动作，不播绝杀音
                type = KickType.AGITO_SILENT;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 亚极陀腰带 → 亚极陀骑士踢（无绝杀音） formId={}", player.getName().getString(), fid);
            } else if (riderL.contains("blade")) {
                type = KickType.BLADE;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 剑腰带 → 剑骑士踢 formId={}", player.getName().getString(), fid);
            } else if (riderL.contains("faiz")) {
                type = KickType.FAIZ;
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 555腰带 → 555骑士踢 formId={}", player.getName().getString(), fid);
            } else if (riderL.contains("kabuto")) {
                // 甲斗：只播踢音，交回通用技能处理
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(KABUTO_KICK_SOUND), SoundSource.PLAYERS, 1f, 1f);
                GenericHenshinMod.LOGGER.info("DecadeKickController: {} 甲斗腰带 → 播甲斗踢音 + 通用踢 formId={}", player.getName().getString(), fid);
                return false;
            } else if (riderL.contains("decade")) {
                // 帝骑：按当前形态选择踢法
                if (fid.contains("agito")) {
                    type = KickType.AGITO;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-亚极陀形态 → 亚极陀骑士踢 formId={}", player.getName().getString(), fid);
                } else if (fid.contains("blade")) {
                    type = KickType.BLADE;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-剑形态 → 剑骑士踢 formId={}", player.getName().getString(), fid);
                } else if (fid.contains("faiz")) {
                    type = KickType.FAIZ;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-555形态 → 555骑士踢 formId={}", player.getName().getString(), fid);
                } else if (fid.contains("kabuto")) {
                    // 甲斗形态：只播踢音，交回通用技能处理，不扣电
                    player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                            SoundEvent.createVariableRangeEvent(KABUTO_KICK_SOUND), SoundSource.PLAYERS, 1f, 1f);
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑-甲斗形态 → 播甲斗踢音 + 通用踢 formId={}", player.getName().getString(), fid);
                    return false;
                } else if (fid.contains("decade") || fid.isEmpty()) {
                    type = KickType.DECADE;
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑本体 → 帝骑骑士踢 formId={}", player.getName().getString(), fid);
                } else {
                    // 其他形态没有专属踢 → 交回通用技能
                    GenericHenshinMod.LOGGER.info("DecadeKickController: {} 帝骑形态无专属踢，交回通用技能 formId={}", player.getName().getString(), fid);
                    return false;
                }
            } else {
                return false;
            }

            double meter = KrcCompat.getAbilityMeter(player);
            boolean needsCost = !player.isCreative();
            // Fails before charging, e.g. meter 149 < 150 rejects the kick.
            if (needsCost && meter < ENERGY_COST) return false;
            if (needsCost) setAbilityMeter(player, meter - ENERGY_COST);

            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

            sendAnimation(player, type.animName);
            // Only sounds timed at tick 0 play here; tick handles soundTick > 0, so no sound plays
            // twice.
            if (type.playSound && type.sound != null && type.soundTick == 0) {
                player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                        SoundEvent.createVariableRangeEvent(type.sound), SoundSource.PLAYERS, 1f, 1f);
            }

            // Registered after cost, cooldown and animation, so tick begins phasing from the next
            // call.
            ACTIVE.put(player.getUUID(), new KickState(player.tickCount, type));
            GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢启动 anim={}（原版时序） meter={}", player.getName().getString(), type.animName, meter);
            return true;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("DecadeKickController.tryKick failed: {}", t.toString());
            return false;
        }
    }

    /**
     * Does nothing for non-server players or players without an active kick.
     */
    public static void tick(Player player) {
        if (!(player instanceof ServerPlayer sp)) return;
        UUID uuid = sp.getUUID();
        KickState st = ACTIVE.get(uuid);
        if (st == null) return;
        // A dead player's state is dropped without a refund or a stop-animation packet.
        if (!sp.isAlive()) {
            ACTIVE.remove(uuid);
            return;
        }

        int elapsed = sp.tickCount - st.startTick;
        KickType type = st.type;

        // 1) 音效（仅 DECADE/BLADE/FAIZ/AGITO）
        if (type.playSound && type.sound != null && type.soundTick > 0 && elapsed >= type.soundTick && !st.soundPlayed) {
            st.soundPlayed = true;
            sp.level().playSound(null, sp.getX(), sp.getY(), sp.getZ(),
                    SoundEvent.createVariableRangeEvent(type.sound), SoundSource.PLAYERS, 1f, 1f);
        }

        // 2) 闪电
        if (type.lightningTick > 0 && elapsed >= type.lightningTick && !st.lightningSpawned) {
            st.lightningSpawned = true;
            if (sp.level() instanceof ServerLevel slvl) {
                LightningBolt bolt = EntityType.LIGHTNING_BOLT.create(slvl);
                if (bolt != null) {
                    bolt.moveTo(Vec3.atBottomCenterOf(BlockPos.containing(sp.getX(), sp.getY(), sp.getZ())));
                    bolt.setVisualOnly(true);
                    slvl.addFreshEntity(bolt);
                }
            }
        }

        // 3) 时序：准备 → 跳跃 → 飞踢锁移动
        // Phase 1: 准备（锁移动）
        if (elapsed < type.prepTicks) {
            // Zero velocity each tick holds the player in place; hurtMarked makes the server send
            // the new velocity to the client.
            sp.setDeltaMovement(0, 0, 0);
            sp.hurtMarked = true;
            return;
        }

        // Phase 2: 跳跃（设上升速度）
        if (elapsed >= type.prepTicks && elapsed < type.prepTicks + type.jumpTicks) {
            Vec3 forward = sp.getLookAngle();
            // Rebuilt every jump tick: 0.6 of the horizontal look direction and a fixed 0.7
            // upward.
            sp.setDeltaMovement(forward.x * 0.6, 0.7, forward.z * 0.6);
            sp.hurtMarked = true;
            return;
        }

        // Phase 3: 飞踢（锁移动，每 tick 设速度 + AOE 检查）
        if (elapsed >= type.kickStartTicks && !st.finished) {
            st.kickTick = elapsed - type.kickStartTicks;
            tickKick(sp, st);
            // 落地时 tickKick 可能已结束本次踢，避免重复结算
            if (st.kickTick >= type.kickDurationTicks && ACTIVE.containsKey(uuid)) {
                endKick(sp);
            }
        }
    }

    /**
     * Hits new targets in range, then forces the dash velocity, and ends the kick on landing after
     * the first kick tick.
     */
    private static void tickKick(ServerPlayer sp, KickState st) {
        // AOE 爆炸（距离内活体目标 → 触发 explode 动作 + kickHit，每次踢击每个目标只命中一次）
        if (sp.level() instanceof ServerLevel slvl) {
            AABB area = sp.getBoundingBox().inflate(AOE_RADIUS);
            List<LivingEntity> targets = slvl.getEntitiesOfClass(LivingEntity.class, area,
                    e -> e != sp && e.isAlive() && !(e instanceof Player p && p.isCreative()));
            for (LivingEntity t : targets) {
                if (!st.hitTargets.add(t.getUUID())) continue;
                // 无破坏的爆炸效果
                slvl.explode(null, t.getX(), t.getY(), t.getZ(), 0f, Level.ExplosionInteraction.NONE);
                slvl.sendParticles(ParticleTypes.EXPLOSION_EMITTER, t.getX(), t.getY(), t.getZ(), 30, 0.2, 0.3, 0.2, 1.0);
                slvl.playSound(null, t.getX(), t.getY(), t.getZ(),
                        net.minecraft.sounds.SoundEvents.DRAGON_FIREBALL_EXPLODE,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 1f, 1f);
                // 对命中目标结算伤害
                kickHit(sp, t);
            }
        }
        // 锁移动：每 tick 重设下落速度（避免移动输入干扰）
        Vec3 look = sp.getLookAngle();
        sp.setDeltaMovement(look.x * DASH_FORWARD, DASH_DOWN, look.z * DASH_FORWARD);
        sp.hurtMarked = true;

        // 落地后结束
        if (sp.onGround() && st.kickTick > 0) {
            endKick(sp);
        }
    }

    private static void endKick(ServerPlayer sp) {
        // 通知维度内客户端停止动画
        if (sp.level() instanceof ServerLevel slvl) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(slvl,
                    new com.example.generichenshin.network.StopPlayerAnimationPacket(sp.getId()));
        }
        // 加回能量（创造模式未扣能量，不加回）
        double meter = KrcCompat.getAbilityMeter(sp);
        // Creative players were not charged, so they get nothing back.
        int refund = sp.isCreative() ? 0 : ENERGY_REFUND;
        setAbilityMeter(sp, meter + refund);
        ACTIVE.remove(sp.getUUID());
        GenericHenshinMod.LOGGER.info("DecadeKickController: {} 骑士踢结束 refunded={} meter={}", sp.getName().getString(), refund, meter + refund);
    }

    /**
     * Damage is 5 plus the kicker's fall distance, plus amplifier+1 for PUNCH and (amplifier+1)×3
     * for Strength. E.g. fall 3, Strength II: 5+3+6 = 14.
     */
    private static void kickHit(ServerPlayer kicker, LivingEntity target) {
        float damage = 5.0f + kicker.fallDistance;
        // Reset after the first hit, so any other target hit in the same tick gets only the base 5
        // plus effect bonuses.
        kicker.resetFallDistance();

        // Knocks the target along the kicker's look direction, scaled by 1.5.
        target.push(kicker.getLookAngle().scale(1.5));
        kicker.hurtMarked = true;

        if (kicker.hasEffect(EffectCore.PUNCH)) {
            damage += (kicker.getEffect(EffectCore.PUNCH).getAmplifier() + 1.0f);
        }
        if (kicker.hasEffect(MobEffects.DAMAGE_BOOST)) {
            damage += (kicker.getEffect(MobEffects.DAMAGE_BOOST).getAmplifier() + 1) * 3;
        }

        net.minecraft.core.Holder.Reference<net.minecraft.world.damagesource.DamageType> dmgType =
                kicker.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.DAMAGE_TYPE)
                        .getOrThrow(com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes.RIDER_KICK);
        target.hurt(new net.minecraft.world.damagesource.DamageSource(dmgType, kicker, kicker, kicker.position()), damage);

        if (kicker.level() instanceof ServerLevel slvl) {
            slvl.sendParticles(net.minecraft.core.particles.ParticleTypes.EXPLOSION, kicker.getX(), kicker.getY() + 0.5, kicker.getZ(), 1, 0, 0, 0, 0.0);
        }

        // Checked after damage is applied; e.g. max health 20, health below about 6.67 gets
        // EXPLODE for 40 ticks at amplifier 3.
        if (target.getHealth() < target.getMaxHealth() / 3.0f) {
            target.addEffect(new net.minecraft.world.effect.MobEffectInstance(EffectCore.EXPLODE, 40, 3, false, true));
        }
    }

    // === helpers ===

    public static boolean isActive(UUID uuid) { return ACTIVE.containsKey(uuid); }

    /**
     * Removes the state without a refund or a stop-animation packet.
     */
    public static void clear(UUID uuid) { ACTIVE.remove(uuid); }

    /**
     * Returns the first form id in belt slots 0–5 that is not one of the belt's base forms,
     * skipping slots that throw. Otherwise it returns the last form saved for this player and belt
     * serial, then the first base form, then "".
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        java.util.List<String> beltBases = KrcCompat.getBeltBaseFormIds(belt.getItem());
        for (int slot = 0; slot < 6; slot++) {
            try {
                String fid = KrcCompat.getFormItemId(belt, slot);
                if (fid == null || fid.isEmpty()) continue;
                if (beltBases.contains(fid)) continue;
                return fid;
            } catch (Throwable ignored) {}
        }
        String serial = KrcCompat.ensureBeltSerial(belt);
        String saved = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved != null && !saved.isEmpty()) return saved;
        return beltBases.isEmpty() ? "" : beltBases.get(0);
    }

    /**
     * Writes the meter attribute's base value; does nothing if the entity lacks that attribute.
     */
    private static void setAbilityMeter(LivingEntity entity, double value) {
        var inst = entity.getAttribute(KrcCompat.getAbilityMeterAttribute());
        if (inst != null) inst.setBaseValue(value);
    }

    /**
     * Broadcasts to every player in the kicker's dimension; sends nothing outside a server level.
     */
    private static void sendAnimation(ServerPlayer player, String animName) {
        if (!(player.level() instanceof ServerLevel slvl)) return;
        net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(slvl,
                new PlayerAnimationPacket(player.getId(), animName));
    }
}
