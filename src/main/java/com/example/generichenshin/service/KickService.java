/*
 * Lets players fire kick or punch abilities through the KrcCompat layer, and makes rider mobs cast
 * the same abilities at their targets on their own. Server players and mobs share per-UUID static
 * maps: a trigger writes ACTIVE_ABILITY and a zeroed ABILITY_TICKS entry, and the tick handlers
 * then advance that counter to drive KrcCompat steps, particles or mob animation packets. Tracking
 * ends when KrcCompat reports no running ability tick, when a player reaches MAX_ABILITY_TICKS, or
 * on death, level leave or logout. Agito form is read once per activation and cached so that all
 * the particles of one activation use the same form.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.FormAbilityHelper;
import com.example.generichenshin.compat.FormAbilitySpecial;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.KickModeSyncPacket;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 轻量跳跃踢服务。
 */
public final class KickService {

    /**
     * Ability name being tracked for each entity UUID. Players and mobs share this map, and an
     * entry here is what makes the tick handlers act on that entity.
     */
    private static final Map<UUID, String> ACTIVE_ABILITY = new ConcurrentHashMap<>();
    /**
     * Local tick counter for each tracked activation. It is stored as 0 on trigger and merged up
     * by 1 before use, so the first handled tick reads 1.
     */
    private static final Map<UUID, Integer> ABILITY_TICKS = new ConcurrentHashMap<>();
    /**
     * 缓存每次能力开始时的 Agito 形态，使整个动画中的特效保持一致。
     */
    private static final Map<UUID, AgitoForm> CACHED_FORM = new ConcurrentHashMap<>();
    /**
     * Target UUID recorded when a mob triggers an ability; lockMobTarget reads it to keep the mob
     * facing that target.
     */
    private static final Map<UUID, UUID> MOB_KICK_TARGETS = new ConcurrentHashMap<>();
    /**
     * Mob tickCount up to which protectMobFall resets fall distance.
     */
    private static final Map<UUID, Integer> MOB_FALL_PROTECT_UNTIL = new ConcurrentHashMap<>();
    /**
     * Mob tickCount of the last successful trigger, used for the internal cooldown between mob
     * skills.
     */
    private static final Map<UUID, Integer> MOB_SKILL_LAST_USE = new ConcurrentHashMap<>();
    /**
     * Mobs for which KrcCompat.ensureAbilityMeter has succeeded, so the call is made only once per
     * mob until it dies or leaves.
     */
    private static final Set<UUID> MOB_METER_ENSURED = ConcurrentHashMap.newKeySet();
    /**
     * Only onPlayerTick enforces this cap. A player whose counter reaches 200 is untracked even if
     * KrcCompat still reports a running tick.
     */
    private static final int MAX_ABILITY_TICKS = 200;
    /**
     * Rider check result for each entity class. Nothing in this class removes entries from it.
     */
    private static final Map<Class<?>, Boolean> RIDER_MOB_CLASS_CACHE = new ConcurrentHashMap<>();
    /**
     * Rider check result for each entity UUID, including false. A flag added later has no effect
     * until death or leaving the level clears the entry.
     */
    private static final Map<UUID, Boolean> RIDER_MOB_RESULT_CACHE = new ConcurrentHashMap<>();

    /**
     * Static-only holder; no instances.
     */
    private KickService() {
    }

    /**
     * The new value is written to config before the packet is built, so the client receives the
     * same state the server now holds.
     */
    public static Component toggleKickMode(ServerPlayer player) {
        boolean enabled = !HenshinConfig.kickMode(player.getUUID());
        HenshinConfig.setKickMode(player.getUUID(), enabled);
        PacketDistributor.sendToPlayer(player, new KickModeSyncPacket(enabled));
        return Component.translatable(enabled
                ? "message.generic_henshin.kick_on"
                : "message.generic_henshin.kick_off");
    }

    public static Component doKick(ServerPlayer player) {
        return doAbility(player, "rider_kick");
    }

    public static Component doPunch(ServerPlayer player) {
        return doAbility(player, "rider_punch");
    }

    /**
     * Checks run in order: name resolution, KrcCompat init, kick mode, transformed, cooldown,
     * already-running tick. Each failure returns a message, except an unresolved name or a running
     * ability, which return null. Success also returns null, so null means there is nothing to
     * show the player.
     */
    private static Component doAbility(ServerPlayer player, String abilityName) {
        abilityName = FormAbilityHelper.resolveServerAbility(player, abilityName);
        if (abilityName == null) {
            return null;
        }
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("doAbility {} called by {} (kickMode={}, transformed={}, cooldown={}, tick={})",
                    abilityName, player.getName().getString(),
                    HenshinConfig.kickMode(player.getUUID()),
                    KrcCompat.isTransformed(player),
                    KrcCompat.getAbilityCooldown(player),
                    KrcCompat.getAbilityTick(player));
        }
        if (!KrcCompat.ensureInit()) {
            return Component.translatable("message.generic_henshin.no_krc");
        }
        if (!HenshinConfig.kickMode(player.getUUID())) {
            return Component.translatable("message.generic_henshin.kick_need_mode");
        }
        if (!KrcCompat.isTransformed(player)) {
            return Component.translatable("message.generic_henshin.kick_not_transformed");
        }
        if (KrcCompat.getAbilityCooldown(player) > 0) {
            return Component.translatable("message.generic_henshin.kick_cooldown");
        }
        // An ability that KrcCompat is already running is not triggered again, so its animation
        // and the tracking started for it are not reset partway through.
        if (KrcCompat.getAbilityTick(player) > 0) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("{} ability already active by KRC (tick={}), skip re-trigger",
                        player.getName().getString(), KrcCompat.getAbilityTick(player));
            }
            return null;
        }
        // Only joker_memory_kick goes through FormAbilitySpecial; every other resolved name goes
        // through KrcCompat.triggerAbility.
        boolean triggered = abilityName.equals("joker_memory_kick")
                ? FormAbilitySpecial.trigger(player, abilityName)
                : KrcCompat.triggerAbility(player, abilityName);
        if (triggered) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("{} triggered {} (tick={})",
                        player.getName().getString(), abilityName, KrcCompat.getAbilityTick(player));
            }
            // Tracking starts only after a successful trigger. The counter is reset to 0 so that
            // the first onPlayerTick merge gives 1, which spawnAbilityParticles treats as the
            // take-off tick.
            ACTIVE_ABILITY.put(player.getUUID(), abilityName);
            ABILITY_TICKS.put(player.getUUID(), 0);
        } else {
            return Component.translatable("message.generic_henshin.krc_broken", abilityName);
        }
        return null;
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Client-side player instances are ignored; all state here is server-side.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;

        UUID uid = player.getUUID();
        String ability = ACTIVE_ABILITY.get(uid);
        if (ability == null) return;
        
        // If no counter entry exists, merge stores and returns 1.
        int tick = ABILITY_TICKS.merge(uid, 1, Integer::sum);
        // Any resolved name other than exactly rider_kick takes the punch path for KrcCompat
        // stepping and trail particles.
        boolean isKick = "rider_kick".equals(ability);
        
        // For the first 10 counted ticks, a zero KrcCompat tick only skips this tick. For example,
        // tracking survives at counter 5 but is removed when the counter reaches 11 while
        // KrcCompat still reports 0.
        if (KrcCompat.getAbilityTick(player) <= 0) {
            // KRC 动画已结束，但我们的追踪还在（超过 10 个 tick 后清理）
            if (tick > 10) {
                ACTIVE_ABILITY.remove(uid);
                ABILITY_TICKS.remove(uid);
                CACHED_FORM.remove(uid);
            }
            return;
        }

        // 通用踢/拳：每 tick 驱动 KRC 的动作与命中判定
        if (FormAbilityHelper.isGenericKickOrPunch(ability)) {
            // KrcCompat stepping runs only for names FormAbilityHelper marks as generic. Other
            // abilities still get the cached form and particles below.
            if (isKick) {
                KrcCompat.tickKick(player);
            } else {
                KrcCompat.tickPunch(player);
            }
            // Hit detection is stepped after the movement step on every active tick.
            KrcCompat.tickHitDetection(player);
        }

        // 在动画开始时缓存形态，整个动画过程中不再更改
        CACHED_FORM.computeIfAbsent(uid, u -> agitoForm(player));
        // 能力视觉辅助粒子；踢飞判定已交给 KRC。
        spawnAbilityParticles(player, isKick, tick);

        // 超过最大追踪时长后清理
        if (tick >= MAX_ABILITY_TICKS) {
            // Example: with the counter at 200, this activation's entries are removed. The
            // particles for tick 200 have already been sent, because cleanup comes after them.
            ACTIVE_ABILITY.remove(uid);
            ABILITY_TICKS.remove(uid);
            CACHED_FORM.remove(uid);
        }
    }

    @SubscribeEvent
    public static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity mob)) return;
        // Players are handled by onPlayerTick; this handler covers only non-player living
        // entities.
        if (mob instanceof Player) return;
        // Client copies of mobs are skipped, so maps are only changed on the server.
        if (mob.level().isClientSide()) return;
        
        // isRiderMob answers from its caches after the first lookup for a UUID.
        if (isRiderMob(mob)) {
            tickRiderMob(mob);
        }
    }

    /**
     * Runs one of two branches: while an ability is tracked it follows KrcCompat's live tick, and
     * otherwise it checks on an interval whether to trigger a kick or a punch at the mob's current
     * target.
     */
    private static void tickRiderMob(LivingEntity mob) {
        if (!KrcCompat.ensureInit()) return;
        
        UUID uid = mob.getUUID();
        // While mob skills are off in config, all per-mob skill state is removed on every tick,
        // but the rider cache entry is kept.
        if (!HenshinConfig.isMobSkillsEnabled()) {
            clearMobAbility(uid);
            MOB_SKILL_LAST_USE.remove(uid);
            MOB_METER_ENSURED.remove(uid);
            return;
        }
        String ability = ACTIVE_ABILITY.get(uid);
        
        if (ability != null) {
            // The local counter only times the animation packets. Whether the ability is still
            // running is decided by KrcCompat's tick below.
            int tick = ABILITY_TICKS.merge(uid, 1, Integer::sum);
            boolean isKick = "rider_kick".equals(ability);
            
            // 从 KRC 实时数据读取 tick，而不是用本地计数
            int krcTick = KrcCompat.getAbilityTick(mob);
            if (krcTick > 0) {
                // 踢招在 KRC tick=3 时覆盖纵向速度（跳跃高度）
                if (krcTick == 3 && isKick) {
                    net.minecraft.world.phys.Vec3 motion = mob.getDeltaMovement();
                    // Horizontal motion is kept and only the vertical speed is replaced, once,
                    // when KrcCompat's tick equals 3.
                    mob.setDeltaMovement(motion.x, HenshinConfig.getMobSkillKickJumpOverride(), motion.z);
                }
                // 动画期间：停止寻路 + 锁定朝向目标
                stopMobNavigation(mob);
                // While the ability runs, path-finding is stopped, facing is locked and fall
                // distance is reset each tick, and the animation schedule is advanced.
                lockMobTarget(mob);
                protectMobFall(mob);
                broadcastMobAnim(mob, tick, isKick);
            } else {
                // KRC 动画结束，播放 land 动画并清理
                if (mob.level() instanceof net.minecraft.server.level.ServerLevel sl) {
                    // The land animation is sent to every player in the dimension once the ability
                    // ends. After the state is cleared, the next tick takes the trigger branch.
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl,
                            new com.example.generichenshin.network.MobSkillAnimationPacket(
                                    mob.getId(), "default.land"));
                }
                clearMobAbility(uid);
            }
        } else {
            // 按配置的间隔检查是否释放技能
            if (mob.tickCount % HenshinConfig.getMobSkillCheckInterval() != 0) {
                // With an interval of 20, only ticks where tickCount is 0, 20, 40 and so on go
                // further.
                return;
            }

            // Outside an ability, fall protection is only checked on these interval ticks, so an
            // expired entry may stay in the map until the next one.
            protectMobFall(mob);

            if (!(mob instanceof Mob m) || m.getTarget() == null) return;
            if (mob.tickCount % HenshinConfig.getMobSkillCheckInterval() != 0) return;

            // 每个 Mob 只需确保一次能力供能表
            if (!MOB_METER_ENSURED.contains(uid)) {
                // If the meter cannot be ensured, nothing is cached and the next interval tick
                // tries again.
                if (!KrcCompat.ensureAbilityMeter(mob)) return;
                MOB_METER_ENSURED.add(uid);
            }

            if (!(mob instanceof Mob m2) || m2.getTarget() == null) return;

            LivingEntity target = m2.getTarget();
            Integer lastUse = MOB_SKILL_LAST_USE.get(uid);
            // Example: last use at 100 and an internal cooldown of 60 make tickCount 150 return
            // (50 < 60), while 160 may trigger.
            if (lastUse != null && mob.tickCount - lastUse < HenshinConfig.getMobSkillInternalCooldownTicks()) return;

            // 冷却中不触发技能
            if (KrcCompat.getAbilityCooldown(mob) > 0) return;

            // 目标低血量时优先跳跃踢，否则近距离飞拳
            boolean lowHealth = target.getHealth() <= target.getMaxHealth() * HenshinConfig.getMobSkillKickThreshold();
            // Example: with max health 20 and a threshold of 0.3, health at or below 6 counts as
            // low.
            double distSq = mob.distanceToSqr(target);
            // Squared ranges are compared with the squared distance; for example, a kick range of
            // 8 becomes 64.
            double kickRangeSq = (double) HenshinConfig.getMobSkillKickRange() * HenshinConfig.getMobSkillKickRange();
            double punchRangeSq = (double) HenshinConfig.getMobSkillPunchRange() * HenshinConfig.getMobSkillPunchRange();

            // A low-health target that is out of kick range or not in sight gets no ability,
            // because punch requires health that is not low.
            String nextAbility = null;
            // 跳跃踢：低血量 + 范围内 + 有视线
            if (lowHealth && distSq <= kickRangeSq && mob.hasLineOfSight(target)) {
                nextAbility = "rider_kick";
            }
            // 飞拳：非低血量 + 近距离
            else if (!lowHealth && distSq <= punchRangeSq) {
                nextAbility = "rider_punch";
            }

            // After a successful trigger, the state is recorded, the KrcCompat cooldown is
            // overwritten with the configured mob value, fall protection is set and the mob is
            // turned to face the target at once.
            if (nextAbility != null && KrcCompat.triggerAbility(mob, nextAbility)) {
                ACTIVE_ABILITY.put(uid, nextAbility);
                ABILITY_TICKS.put(uid, 0);
                MOB_SKILL_LAST_USE.put(uid, mob.tickCount);
                KrcCompat.setAbilityCooldown(mob, HenshinConfig.getMobSkillCooldownTicks());
                MOB_KICK_TARGETS.put(uid, target.getUUID());
                MOB_FALL_PROTECT_UNTIL.put(uid, mob.tickCount + HenshinConfig.getMobSkillFallProtectionTicks());
                lockMobTarget(mob);
            }
        }
    }

    /**
     * Clears only the state of one activation. Last use time, the meter flag and the rider cache
     * are removed by callers that need them gone.
     */
    private static void clearMobAbility(UUID uid) {
        ACTIVE_ABILITY.remove(uid);
        ABILITY_TICKS.remove(uid);
        CACHED_FORM.remove(uid);
        MOB_KICK_TARGETS.remove(uid);
        MOB_FALL_PROTECT_UNTIL.remove(uid);
    }

    /**
     * Non-Mob living entities have no navigation and are left as they are.
     */
    private static void stopMobNavigation(LivingEntity mob) {
        if (mob instanceof Mob m) {
            m.getNavigation().stop();
        }
    }

    /**
     * The schedule follows the local counter: counter 1 sends a jump (the floor variant when on
     * the ground), kick sends 16 flip, 24 kick and 40 kick_loop, punch sends 7 flip and 17 punch.
     * The counter restarts at 0 on each trigger, so each name is sent at most once per activation.
     */
    private static void broadcastMobAnim(LivingEntity mob, int tick, boolean isKick) {
        String animName = null;
        if (tick == 1) {
            animName = mob.onGround() ? "default.rider_floor_jump" : "default.rider_jump";
        } else if (isKick) {
            if (tick == 16) animName = "default.flip";
            else if (tick == 24) animName = "default.kick";
            else if (tick == 40) animName = "default.kick_loop";
        } else {
            if (tick == 7) animName = "default.flip";
            else if (tick == 17) animName = "default.punch";
        }
        if (animName != null && mob.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl,
                    new com.example.generichenshin.network.MobSkillAnimationPacket(mob.getId(), animName));
        }
    }

    /**
     * 动画期间让 Mob 的朝向与 Look 控制器持续对准锁定的目标。
     */
    private static void lockMobTarget(LivingEntity mob) {
        UUID targetId = MOB_KICK_TARGETS.get(mob.getUUID());
        if (targetId == null) return;
        if (mob.level() == null) return;
        if (!(mob.level() instanceof net.minecraft.server.level.ServerLevel sl)) return;
        // The target must be loaded in the same server level and alive; otherwise the mob keeps
        // its current facing.
        if (!(sl.getEntity(targetId) instanceof LivingEntity target) || !target.isAlive()) return;
        
        if (mob instanceof Mob m) {
            m.lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
            // The body is turned straight at the target's eyes, and the look controller is limited
            // to 30 degrees of yaw and pitch change per call.
            m.getLookControl().setLookAt(target, 30.0f, 30.0f);
        }
    }

    private static void protectMobFall(LivingEntity mob) {
        Integer protectUntil = MOB_FALL_PROTECT_UNTIL.get(mob.getUUID());
        if (protectUntil == null) return;
        // Example: a trigger at tickCount 500 with 40 protection ticks resets fall distance
        // through 539, and the entry is removed on the first check at 540 or later.
        if (mob.tickCount < protectUntil) {
            mob.fallDistance = 0.0F;
        } else {
            MOB_FALL_PROTECT_UNTIL.remove(mob.getUUID());
        }
    }

    /**
     * Lookup order: UUID cache, persistent-data flag, class cache, then the simple class name
     * check in MobSkillService. Every result goes into the UUID cache.
     */
    private static boolean isRiderMob(LivingEntity mob) {
        if (mob == null) return false;
        UUID uid = mob.getUUID();
        Boolean cached = RIDER_MOB_RESULT_CACHE.get(uid);
        if (cached != null) return cached;

        boolean result;
        // The flag marks a mob as a rider whatever its class, and its class cache is not touched.
        if (mob.getPersistentData().getBoolean("gh_lj_krc_full_set")) {
            result = true;
        } else {
            Class<?> clazz = mob.getClass();
            Boolean classCached = RIDER_MOB_CLASS_CACHE.get(clazz);
            if (classCached != null) {
                result = classCached.booleanValue();
            } else {
                result = MobSkillService.isRiderMobClassName(clazz.getSimpleName());
                // Cached by the exact runtime class, so a subclass is checked by its own simple
                // name.
                RIDER_MOB_CLASS_CACHE.put(clazz, result);
            }
        }
        RIDER_MOB_RESULT_CACHE.put(uid, result);
        return result;
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        if (!(entity instanceof LivingEntity)) return;
        UUID uid = entity.getUUID();
        // Players also reach this handler, so a player's tracked ability is cleared here too.
        clearMobAbility(uid);
        MOB_SKILL_LAST_USE.remove(uid);
        MOB_METER_ENSURED.remove(uid);
        RIDER_MOB_RESULT_CACHE.remove(uid);
    }

    @SubscribeEvent
    public static void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        Entity entity = event.getEntity();
        if (entity == null) return;
        UUID uid = entity.getUUID();
        // Every map is cleared whenever any entity leaves its level, whether player or mob.
        RIDER_MOB_RESULT_CACHE.remove(uid);
        ACTIVE_ABILITY.remove(uid);
        ABILITY_TICKS.remove(uid);
        CACHED_FORM.remove(uid);
        MOB_KICK_TARGETS.remove(uid);
        MOB_FALL_PROTECT_UNTIL.remove(uid);
        MOB_SKILL_LAST_USE.remove(uid);
        MOB_METER_ENSURED.remove(uid);
    }

    /**
     * 检测玩家是否装备 Agito 腰带，并返回当前形态枚举。
     * Agito 形态词：ground / flame / storm / trinity / shining
     */
    private static AgitoForm agitoForm(ServerPlayer player) {
        // Only the boots slot is checked for a belt.
        var feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return AgitoForm.NONE;
        }
        String riderName = KrcCompat.getRiderName(feet.getItem());
        // The rider name is matched case-insensitively as a substring.
        if (riderName == null || !riderName.toLowerCase().contains("agito")) {
            if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
                GenericHenshinMod.LOGGER.debug("agitoForm: riderName='{}' -> not agito", riderName);
            }
            return AgitoForm.NONE;
        }
        // 优先使用 LastForm 记录的当前形态，没有时取腰带 baseFormIds 的第一个
        String formId = currentFormId(player, feet).toLowerCase();
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("agitoForm: rider='{}' formId='{}'", riderName, formId);
        }
        // Checks are ordered, so an id that contains both shining and trinity resolves to SHINING.
        if (formId.contains("flame"))    return AgitoForm.FLAME;
        if (formId.contains("storm"))    return AgitoForm.STORM;
        if (formId.contains("shining"))  return AgitoForm.SHINING;
        if (formId.contains("trinity"))  return AgitoForm.TRINITY;
        return AgitoForm.GROUND;
    }

    /**
     * The particle switches have no case for NONE, GROUND or TRINITY, so these three share the
     * default effects.
     */
    private enum AgitoForm { NONE, GROUND, FLAME, STORM, TRINITY, SHINING }

    private static String currentFormId(ServerPlayer player, ItemStack stack) {
        // When no serial is available, the lookup in config is skipped and the belt's base ids are
        // used.
        String serial = KrcCompat.ensureBeltSerial(stack);
        String formId = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (formId != null) {
            return formId;
        }
        List<String> baseIds = KrcCompat.getBeltBaseFormIds(stack.getItem());
        // An empty base id list yields an empty string rather than null.
        return baseIds.isEmpty() ? "" : baseIds.get(0);
    }

    /**
     * 能力特效，按 Agito 形态区分展示。
     *   - 起跳（tick==1）：云雾脚印 + 形态专属爆发 + 爆炸
     *   - 途中（每 6 tick）：在玩家位置生成尾迹粒子
     *   - 命中检测（每 8 tick 检测一次）：在前方命中的实体处爆出形态专属特效
     */
    private static void spawnAbilityParticles(ServerPlayer player, boolean isKick, int tick) {
        // The cast relies on callers passing only server-side players, whose level is a
        // ServerLevel.
        net.minecraft.server.level.ServerLevel world = (net.minecraft.server.level.ServerLevel) player.level();
        double px = player.getX();
        double py = player.getY();
        double pz = player.getZ();
        // An activation with no cached form uses the NONE effects.
        AgitoForm form = CACHED_FORM.getOrDefault(player.getUUID(), AgitoForm.NONE);

        // ===== 起跳粒子（仅一次）=====
        if (tick == 1) {
            // The arguments after the position are count, x/y/z spread and speed.
            world.sendParticles(ParticleTypes.CLOUD, px, py + 0.1, pz, 14, 0.4, 0.1, 0.4, 0.05);
            switch (form) {
                case FLAME -> {
                    world.sendParticles(ParticleTypes.FLAME, px, py + 0.5, pz, 18, 0.4, 0.4, 0.4, 0.05);
                    world.sendParticles(ParticleTypes.LAVA, px, py + 0.4, pz, 6, 0.3, 0.3, 0.3, 0.0);
                }
                case STORM -> {
                    world.sendParticles(ParticleTypes.SWEEP_ATTACK, px, py + 0.5, pz, 4, 0.3, 0.3, 0.3, 0.0);
                    world.sendParticles(ParticleTypes.CLOUD, px, py + 0.5, pz, 10, 0.3, 0.2, 0.3, 0.02);
                }
                case SHINING -> {
                    world.sendParticles(ParticleTypes.EXPLOSION_EMITTER, px, py + 0.5, pz, 1, 0.0, 0.0, 0.0, 0.0);
                    world.sendParticles(ParticleTypes.GLOW, px, py + 0.5, pz, 12, 0.5, 0.5, 0.5, 0.02);
                }
                default -> {
                    world.sendParticles(ParticleTypes.CRIT, px, py + 0.5, pz, 12, 0.4, 0.4, 0.4, 0.05);
                }
            }
            // The generic explosion follows the form burst on every take-off.
            world.sendParticles(ParticleTypes.EXPLOSION, px, py + 0.5, pz, 1, 0.0, 0.0, 0.0, 0.0);

        } else if (tick % 6 == 0) {
            // ===== 途中尾迹 =====
            if (isKick) {
                switch (form) {
                    case FLAME -> world.sendParticles(ParticleTypes.FLAME, px, py + 0.5, pz, 3, 0.2, 0.2, 0.2, 0.01);
                    case STORM -> world.sendParticles(ParticleTypes.SWEEP_ATTACK, px, py + 0.5, pz, 1, 0.0, 0.0, 0.0, 0.0);
                    case SHINING -> world.sendParticles(ParticleTypes.GLOW, px, py + 0.5, pz, 3, 0.2, 0.2, 0.2, 0.01);
                    default -> world.sendParticles(ParticleTypes.SWEEP_ATTACK, px, py + 0.5, pz, 1, 0.0, 0.0, 0.0, 0.0);
                }
            } else {
                world.sendParticles(ParticleTypes.CRIT, px, py + 0.6, pz, 4, 0.2, 0.2, 0.2, 0.01);
            }
        }

        // ===== 命中检测：每 8 tick 检查前方 3 格的 Living 实体 =====
        if (tick % 8 == 0) {
            // The search box is the player's box stretched 3 blocks along the look direction and
            // then grown by 1.5 on every side. It runs independently of the trail, so a tick such
            // as 24 sends both.
            net.minecraft.world.phys.Vec3 lookDir = player.getLookAngle();
            net.minecraft.world.phys.AABB searchBox = player.getBoundingBox()
                    .expandTowards(lookDir.scale(3.0))
                    .inflate(1.5);
            // Players are excluded, so only non-player living entities get impact effects. This
            // adds particles only and does no damage.
            java.util.List<LivingEntity> hits = world.getEntitiesOfClass(
                    LivingEntity.class, searchBox,
                    e -> e != player && e.isAlive() && !(e instanceof Player)
            );
            if (!hits.isEmpty()) {
                // The first entity returned is used, which is not necessarily the nearest one.
                LivingEntity target = hits.get(0);
                double tx = target.getX();
                // Effects are centred at half the target's bounding box height.
                double ty = target.getY() + target.getBbHeight() / 2.0;
                double tz = target.getZ();

                // 命中共用特效：爆炸
                world.sendParticles(ParticleTypes.EXPLOSION, tx, ty, tz, 2, 0.3, 0.3, 0.3, 0.0);

                // 形态专属命中爆发
                switch (form) {
                    case FLAME -> world.sendParticles(ParticleTypes.FLAME, tx, ty, tz, 14, 0.5, 0.5, 0.5, 0.05);
                    case STORM -> world.sendParticles(ParticleTypes.SWEEP_ATTACK, tx, ty, tz, 6, 0.4, 0.4, 0.4, 0.0);
                    case SHINING -> {
                        world.sendParticles(ParticleTypes.EXPLOSION_EMITTER, tx, ty, tz, 1, 0.0, 0.0, 0.0, 0.0);
                        world.sendParticles(ParticleTypes.GLOW, tx, ty, tz, 10, 0.5, 0.5, 0.5, 0.05);
                    }
                    default -> world.sendParticles(ParticleTypes.CRIT, tx, ty, tz, 10, 0.5, 0.5, 0.5, 0.05);
                }
                world.sendParticles(ParticleTypes.FIREWORK, tx, ty, tz, 4, 0.5, 0.5, 0.5, 0.1);
            }
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Only player ability tracking is cleared on logout.
            ACTIVE_ABILITY.remove(player.getUUID());
            ABILITY_TICKS.remove(player.getUUID());
            CACHED_FORM.remove(player.getUUID());
        }
    }

}
