/*
 * Turns attacks by a player wearing all four armor pieces with an empty main hand into a
 * server-side combo system. Requests reach doCombo from the vanilla attack event, always as a
 * normal punch, or from a client packet carrying an action code. doCombo checks equipment,
 * cooldown and stage, picks an animation, damage and knockback, broadcasts the animation, and
 * schedules a delayed area hit. Stage, cooldown and last-action time are kept per player UUID in
 * COMBOS until clear removes them. init must be called with the mod bus so the event handlers and
 * the payload get registered.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.client.ClientMightyCombat;
import com.example.generichenshin.client.PlayerAnimationClient;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.network.MightyCombatPacket;
import com.example.generichenshin.network.PlayerAnimationPacket;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 空手战斗：全套盔甲 + 主手为空时启用。
 *
 *   - 普攻（action 0）：地面四段连：attack1 → attack2 → attack3 → attack7（重击倍率 + 击退，然后归零）。
 *   - 重击（action 非 0）：独立动画的四段连：attack4 → attack8 → attack6（击退）→ attack9，期间附带减速。
 *   - 空中普攻：attack5，空中倍率 + 击退，不走连段。
 *   - 命中判定：以玩家前方 0.5 格为中心、1.75 格范围内的实体。
 *   - 攻击力恰为 1 时，基础伤害改用配置范围随机。
 *
 * 客户端入口：MightyCombatPacket
 */
public final class MightyCombatService {

    // === 伤害系统 ===
    // 真实伤害 = 基础伤害 × 招式倍率 × DAMAGE_MULTIPLIER。
    private static final float DAMAGE_MULTIPLIER = 1.0f;

    /**
     * One shared generator feeds every randRange draw, for both the base damage and the move
     * multipliers.
     */
    private static final Random RANDOM = new Random();

    /**
     * Returns a uniform value in [lo, hi), swapping the bounds first if they arrive reversed; for
     * example lo 4 and hi 2 become 2..4, and a draw of 0.5 gives 3. Equal bounds always return lo.
     */
    private static float randRange(double lo, double hi) {
        if (lo > hi) { double t = lo; lo = hi; hi = t; }
        return (float) (lo + RANDOM.nextDouble() * (hi - lo));
    }

    // === 命中判定 ===
    private static final double HIT_RANGE = 1.75;
    private static final double HIT_FORWARD = 0.5; // 命中中心沿视线水平前移 0.5 格

    // === 连击 ===
    private static final long COMBO_TIMEOUT_TICKS = 60L;

    // 冷却时间（tick）
    private static final int PUNCH_COOLDOWN = 8;
    /**
     * Applies only to the heavy opener attack4; later heavy steps use PUNCH_COOLDOWN.
     */
    private static final int HEAVY_COOLDOWN = 15;
    private static final int HEAVY_COOLDOWN_CHAIN = 8;
    private static final int JUMP_COOLDOWN = 7;

    // === 连击状态 ===
    private static final Map<UUID, ComboState> COMBOS = new ConcurrentHashMap<>();

    /**
     * Per-player combo progress, written only by doCombo. Because cooldownUntil starts at
     * MIN_VALUE, a new player's first action is never blocked by cooldown.
     */
    private static final class ComboState {
        int stage = 0;          // 0 = 空闲, 1/2/3 = 连段进度
        long cooldownUntil = Long.MIN_VALUE;
        long lastAction = Long.MIN_VALUE;
    }

    private static boolean initialized = false;

    private MightyCombatService() {}

    /**
     * The initialized flag turns repeated calls into no-ops, so handlers are not registered twice;
     * the client classes are registered only on the client distribution.
     */
    public static void init(IEventBus modBus) {
        if (initialized) return;
        initialized = true;
        NeoForge.EVENT_BUS.register(MightyCombatService.class);
        modBus.addListener(MightyCombatService::registerPayloads);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.register(ClientMightyCombat.class);
            NeoForge.EVENT_BUS.register(PlayerAnimationClient.class);
            GenericHenshinMod.LOGGER.info("MightyCombat: client handlers registered");
        }
        GenericHenshinMod.LOGGER.info("MightyCombat: empty-hand combo system loaded (full armor + empty hand)");
    }

    /**
     * Registers the combat packet as client-to-server only, under protocol version "1".
     */
    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        event.registrar("generic_henshin").versioned("1")
                .playToServer(
                        MightyCombatPacket.TYPE,
                        MightyCombatPacket.STREAM_CODEC,
                        MightyCombatService::handleRequest);
        GenericHenshinMod.LOGGER.info("MightyCombat: payload registered");
    }

    /** 满足空手条件时取消原版攻击，改走普攻连段（action 0）。 */
    @SubscribeEvent
    public static void onAttackEntity(AttackEntityEvent event) {
        // Only server-side players are handled. The struck entity is not used directly, because
        // damage is later applied to everything inside the hit box.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!canCombat(player)) return;
        // Cancelling stops the vanilla hit, so the target is not damaged twice.
        event.setCanceled(true);
        doCombo(player, 0);
    }

    private static void handleRequest(MightyCombatPacket pkt, IPayloadContext ctx) {
        // enqueueWork runs the combo on the main server thread, where world access and COMBOS
        // updates happen. doCombo treats any non-zero action code as a heavy attack.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            doCombo(player, pkt.action());
        });
    }

    /** 装备校验：空手（主手无物）+ 全套盔甲。 */
    private static boolean canCombat(Player player) {
        // Any item in a slot counts; the pieces do not have to match.
        if (player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()) return false;
        if (player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()) return false;
        if (player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()) return false;
        if (player.getItemBySlot(EquipmentSlot.FEET).isEmpty()) return false;
        return player.getMainHandItem().isEmpty();
    }

    /** 连击核心：地面 0-1-2-3-0 循环的状态机，空中一段。 */
    private static void doCombo(ServerPlayer player, int action) {
        // Checked again here because packet requests never pass through onAttackEntity's check.
        if (!canCombat(player)) return;

        long now = player.serverLevel().getGameTime();
        // 攻击力恰为 1 时视为默认值，改用配置范围随机
        float baseDamage = (float) player.getAttributeValue(Attributes.ATTACK_DAMAGE);
        // The small tolerance absorbs float error. Any other attack value, such as 1.5, is used
        // unchanged.
        if (Math.abs(baseDamage - 1.0f) <= 1e-4f) {
            // 默认情况：用配置基准范围随机，每拳基础伤害浮动一点。
            baseDamage = randRange(HenshinConfig.getMightyCombatBaseDamageMin(), HenshinConfig.getMightyCombatBaseDamageMax());
        }
        ComboState state = COMBOS.computeIfAbsent(player.getUUID(), k -> new ComboState());
        // The timeout reset runs before the cooldown check, so a player idle for more than 60
        // ticks restarts at the opener. A request rejected by cooldown changes nothing, not even
        // lastAction.
        if (now - state.lastAction > COMBO_TIMEOUT_TICKS) state.stage = 0;
        if (now < state.cooldownUntil) return;

        // A player in water counts as grounded, so swimming players use the ground combo.
        boolean inAir = !player.onGround() && !player.isInWater();
        int newStage = 0;
        int cd = 0;
        String anim;
        float damage;
        boolean knockback = false;

        // Example: three normal punches leave stage at 3, so a fourth within 60 ticks plays
        // attack7 and resets to 0. A heavy request made at stage 2 instead plays attack6 with
        // knockback and moves to stage 3.
        if (action == 0) {
            // === 普攻：按当前连段派发一个招式 ===
            if (inAir) {
                // 空中：单一招式，带击退，不走连段。
                anim = "kuuga_attack5";
                // 空中倍率，独立随机。
                damage = baseDamage * randRange(HenshinConfig.getMightyCombatAirMultMin(),
                        HenshinConfig.getMightyCombatAirMultMax());
                knockback = true;
                cd = JUMP_COOLDOWN;
                newStage = 0;
            } else {
                // 第一式 kuuga_attack1 为普通拳，最后一式带重击倍率。
                switch (state.stage) {
                    case 1 -> { // 第2拳 attack2（普通拳）
                        anim = "kuuga_attack2"; damage = baseDamage; cd = PUNCH_COOLDOWN; newStage = 2;
                    }
                    case 2 -> { // 第3拳 attack3（普通拳）
                        anim = "kuuga_attack3"; damage = baseDamage; cd = PUNCH_COOLDOWN; newStage = 3;
                    }
                    case 3 -> { // 收尾 attack7（击退 + 重击倍率，然后归零）
                        anim = "kuuga_attack7";
                        damage = baseDamage * randRange(HenshinConfig.getMightyCombatHeavyMultMin(),
                                HenshinConfig.getMightyCombatHeavyMultMax());
                        knockback = true; cd = PUNCH_COOLDOWN; newStage = 0;
                    }
                    default -> { // stage 0：起手
                        anim = "kuuga_attack1"; damage = baseDamage; cd = PUNCH_COOLDOWN; newStage = 1;
                    }
                }
            }
        } else {
            // === 重击：独立的一套连段动画，共用连段进度，期间附带减速。
            switch (state.stage) {
                case 1 -> { // attack8：重击倍率
                    anim = "kuuga_attack8"; damage = baseDamage * randRange(HenshinConfig.getMightyCombatHeavyMultMin(), HenshinConfig.getMightyCombatHeavyMultMax()); cd = PUNCH_COOLDOWN; newStage = 2;
                }
                case 2 -> { // attack6：带击退
                    anim = "kuuga_attack6"; damage = baseDamage; knockback = true; cd = PUNCH_COOLDOWN; newStage = 3;
                }
                case 3 -> { // attack9：下砸，重击倍率，然后归零
                    anim = "kuuga_attack9"; damage = baseDamage * randRange(HenshinConfig.getMightyCombatHeavyMultMin(), HenshinConfig.getMightyCombatHeavyMultMax()); cd = PUNCH_COOLDOWN; newStage = 0;
                }
                default -> { // attack4：起手，冷却较长
                    anim = "kuuga_attack4"; damage = baseDamage; cd = HEAVY_COOLDOWN; newStage = 1;
                }
            }
            // Amplifier 2 is Slowness level III, and ambient true with visible false hides the
            // particles. It is applied on every heavy step, the finisher included.
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, 15, 2, true, false)); // 重击期间减速 15 tick
        }

        // State is committed before the hit lands, so the cooldown runs from the request tick; for
        // example, now 100 with cd 8 blocks requests until tick 108.
        state.stage = newStage;
        state.lastAction = now;
        state.cooldownUntil = now + cd;

        sendAnimation(player, anim);
        // 普攻 3 tick 后判定命中，重击 5 tick
        int hitDelay = (action == 0) ? (inAir ? 3 : 3) : 5;
        scheduleHit(player, hitDelay, damage, knockback);
    }

    private static void scheduleHit(ServerPlayer attacker, int delayTicks, float damage, boolean knockback) {
        // 执行时不再检查空手条件，只确认玩家仍然存活。
        MinecraftServer server = attacker.server;
        // TickTask runs once the server tick count reaches the target. Damage and knockback are
        // fixed now, but the hit resolves delayTicks later, using the attacker's position and
        // facing at that moment.
        server.tell(new TickTask(server.getTickCount() + delayTicks, () -> {
            // Skips the hit if the attacker was removed or died during the delay.
            if (attacker.isRemoved() || !attacker.isAlive()) return;
            ServerLevel level = attacker.serverLevel();
            // 命中中心：玩家位置沿视线水平前移 HIT_FORWARD 格
            Vec3 center = attacker.position().add(
                    attacker.getLookAngle().x * HIT_FORWARD,
                    0,
                    attacker.getLookAngle().z * HIT_FORWARD);
            // 以命中中心向四周扩展 HIT_RANGE 格
            AABB hitBox = new AABB(center, center).inflate(HIT_RANGE);
            // The box is a 3.5-block cube (1.75 each way) around a center 0.5 blocks ahead at foot
            // height. Since getLookAngle is a unit vector, looking steeply up or down shrinks that
            // offset toward zero. The attacker, its vehicle, item entities, thrown experience
            // bottles and dead entities are excluded.
            List<Entity> targets = level.getEntitiesOfClass(Entity.class, hitBox,
                    e -> e != attacker
                            && e != attacker.getVehicle()
                            && !(e instanceof ItemEntity)
                            && !(e instanceof ThrownExperienceBottle)
                            && e.isAlive());

            for (Entity e : targets) {
                // Every target takes the same player-attack damage. With DAMAGE_MULTIPLIER at 1.0
                // this equals the chosen damage; for example, base 3 times a heavy multiplier of 2
                // gives 6.
                e.hurt(attacker.damageSources().playerAttack(attacker), damage * DAMAGE_MULTIPLIER);
                // The push uses the full look vector scaled by 1.5, so a downward gaze also pushes
                // targets downward.
                if (knockback) {
                    // 沿视线方向推开
                    e.push(attacker.getLookAngle().scale(1.5));
                }
            }

            // The sound and a single explosion particle play one block above the center only when
            // something was hit.
            if (!targets.isEmpty()) {
                level.playSound(null, center.x, center.y + 1.0, center.z,
                        SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 0.3F, 1.1F);
                level.sendParticles(ParticleTypes.EXPLOSION,
                        center.x, center.y + 1.0, center.z, 1, 0, 0, 0, 0);
            }
        }));
    }

    /**
     * Broadcasts to every player in the attacker's dimension, the attacker included, and
     * identifies the animated player by entity id.
     */
    private static void sendAnimation(ServerPlayer player, String animName) {
        if (!(player.level() instanceof ServerLevel level)) return;
        PacketDistributor.sendToPlayersInDimension(level,
                new PlayerAnimationPacket(player.getId(), animName));
    }

    /**
     * Dropping the entry resets stage and cooldown, and the next action creates a fresh state.
     */
    public static void clear(UUID playerUuid) {
        COMBOS.remove(playerUuid);
    }
}
