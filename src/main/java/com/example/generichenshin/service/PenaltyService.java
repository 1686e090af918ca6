/*
 * Applies a penalty to transformed server players: when a non-player living attacker leaves a
 * transformed player at or below the configured health threshold, the player is forced out of the
 * transformation and has their health set to a configured value, followed by an explosion,
 * knockback, sound, particles and status effects, with a chance of an action-bar line. Two
 * UUID-keyed maps hold millisecond wall-clock deadlines: one blocks further penalties, the other
 * drives a per-tick check that strips the belt's armor pieces if they are worn again. Rider keys
 * derived from the belt's rider name select line tables for penalty and transformation lines. A
 * transformation line is shown at once, and a server-tick handler re-sends it at a fixed interval
 * until its display time runs out. Death clears both deadline maps, and logout drops any pending
 * line.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * All state lives in static concurrent maps keyed by player UUID or rider key and is shared across
 * all players, so the handlers need no instance.
 */
public final class PenaltyService {

    // ===== 状态追踪 =====
    private static final Map<UUID, Long> PENALTY_COOLDOWN_UNTIL = new ConcurrentHashMap<>();
    /**
     * Both maps hold an absolute System.currentTimeMillis() deadline per player; an entry is
     * active only while its deadline lies in the future, and expired entries stay until the next
     * penalty overwrites them or death removes them.
     */
    private static final Map<UUID, Long> PENALTY_EQUIP_LOCK_UNTIL = new ConcurrentHashMap<>();

    // ===== 骑士语录 =====
    private static final Map<String, List<String>> RIDER_LINES = buildRiderLines();

    /**
     * Only static members are used, so construction is blocked.
     */
    private PenaltyService() {}

    // =====================================================================
    //  事件
    // =====================================================================

    /**
     * 玩家受伤时检查代价触发
     */
    @SubscribeEvent
    public static void onPlayerHurt(LivingDamageEvent.Post event) {
        // This is the post-damage event, so the damage is already applied and getHealth below is
        // the health left after this hit.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;
        if (!HenshinConfig.isPenaltyEnabled()) return;
        // Creative players are exempt only when the config enables that exemption.
        if (HenshinConfig.isCreativeImmune() && player.isCreative()) return;

        if (!KrcCompat.isTransformed(player)) return;

        // 检查是否已在代价冷却期
        if (isInCooldown(player)) return;

        DamageSource source = event.getSource();
        // 只有非玩家生物的攻击才会触发代价
        Entity attacker = source.getEntity();
        // getEntity is the entity responsible for the damage, so an arrow counts through the mob
        // that shot it; damage with no entity, non-living entities and any player attacker are
        // ignored.
        if (!(attacker instanceof LivingEntity) || attacker instanceof Player) return;

        // 检查血量是否低于阈值
        if (player.getHealth() <= HenshinConfig.getPenaltyThreshold()) {
            // Inclusive comparison: with a threshold of 6, a hit leaving 5.5 or exactly 6 health
            // triggers the penalty, while one leaving 6.5 does not.
            triggerPenalty(player);
        }
    }

    // ===== 装备锁检查（每 tick，代价期间禁止穿回变身装甲）=====

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        // Runs every tick for every server player but does nothing unless the equip lock deadline
        // is still ahead.
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!isEquipLocked(player)) return;

        // 检查脚上是否有腰带骑士
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        // The armor pieces are looked up from the boots item, so without a belt on the feet there
        // is nothing to compare against.
        if (boots.isEmpty() || !KrcCompat.isBelt(boots.getItem())) return;

        // 验证是否还处于变身状态
        boolean transformed = false;
        Item helmet = KrcCompat.getBeltHelmet(boots.getItem());
        Item chest = KrcCompat.getBeltChestplate(boots.getItem());
        Item legs = KrcCompat.getBeltLeggings(boots.getItem());

        // Null pieces are skipped, and a single matching piece in any of the three slots is enough
        // to strip the armor.
        if (helmet != null && player.getItemBySlot(EquipmentSlot.HEAD).getItem() == helmet) transformed = true;
        if (chest != null && player.getItemBySlot(EquipmentSlot.CHEST).getItem() == chest) transformed = true;
        if (legs != null && player.getItemBySlot(EquipmentSlot.LEGS).getItem() == legs) transformed = true;

        // 如果真的变身着装，强行脱回
        if (transformed) {
            // Re-checked on every tick of the lock, so armor put back on is removed again until
            // the lock deadline passes.
            ArmorService.unequipArmorToInventory(player, boots.getItem());
        }
    }

    /**
     * 玩家死亡时清理
     */
    @SubscribeEvent
    public static void onPlayerDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (player.level().isClientSide()) return;

        // 死亡也清除变身
        if (KrcCompat.isTransformed(player)) {
            // Uses the same path as a penalty, so a transformed player who dies also goes through
            // weapon capture.
            forceUnhenshin(player);
        }
        // Clearing both deadlines means a respawned player is neither blocked from the armor nor
        // shielded by a leftover penalty cooldown.
        PENALTY_COOLDOWN_UNTIL.remove(player.getUUID());
        PENALTY_EQUIP_LOCK_UNTIL.remove(player.getUUID());
    }

    // =====================================================================
    //  代价触发
    // =====================================================================

    private static void triggerPenalty(ServerPlayer player) {
        // Seconds are multiplied by 1000L, so the product is a long. Example: 15 seconds gives
        // 15000 ms, and the same setting later gives 300 ticks of slowness.
        long cooldownMs = (long) (HenshinConfig.getPenaltyCooldownSeconds()) * 1000L;
        UUID uuid = player.getUUID();

        // 记录冷却
        PENALTY_COOLDOWN_UNTIL.put(uuid, System.currentTimeMillis() + cooldownMs);
        // Both deadlines are written before the transformation is removed and the explosion fires,
        // so any damage event raised during the rest of this method is already stopped by
        // isInCooldown.
        PENALTY_EQUIP_LOCK_UNTIL.put(uuid, System.currentTimeMillis() + HenshinConfig.getPenaltyEquipLockSeconds() * 1000L);

        // 应用自定义 MobEffect
        Optional<Holder.Reference<net.minecraft.world.effect.MobEffect>> penaltyEffect = BuiltInRegistries.MOB_EFFECT.getHolder(
                ResourceKey.create(Registries.MOB_EFFECT,
                        ResourceLocation.fromNamespaceAndPath("generic_henshin", "penalty_cooldown")));
        // The custom effect is resolved by registry key on each penalty; if it is not registered,
        // the lock deadline still applies but no effect icon is shown.
        if (penaltyEffect.isPresent()) {
            // Duration is the lock length in ticks at 20 per second, e.g. 10 seconds gives 200
            // ticks, with visible particles and an icon.
            player.addEffect(new MobEffectInstance(penaltyEffect.get(), HenshinConfig.getPenaltyEquipLockSeconds() * 20, 0, false, true, true));
        }

        // 解除变身
        forceUnhenshin(player);

        // 扣血 — 设置剩余血量
        player.setHealth(HenshinConfig.getPenaltyResetHealth());

        // 原版爆炸
        int explosionPower = HenshinConfig.getExplosionPower();
        // A power of 0 or less skips the explosion; ExplosionInteraction.NONE with fire off leaves
        // blocks unbroken and unlit.
        if (explosionPower > 0) {
            // The centre is raised half a block above the player's feet.
            player.level().explode(player, player.getX(), player.getY() + 0.5,
                    player.getZ(), explosionPower,
                    false, Level.ExplosionInteraction.NONE);
        }

        // 音效
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.GENERIC_EXPLODE, SoundSource.PLAYERS, 1.0f, 1.0f + player.getRandom().nextFloat() * 0.2f);

        // 击飞：直接设置速度推动
        int kb = HenshinConfig.getKnockbackStrength();
        // Velocity is replaced, not added to: the reversed look vector scaled by the strength plus
        // 1.0 upward. Example: looking level to the north with strength 2 gives 2 to the south and
        // 1 up.
        if (kb > 0) {
            player.setDeltaMovement(player.getLookAngle().reverse().scale(kb).add(0, 1.0, 0));
            // Marking the player as hurt makes the server send the new velocity to the client; a
            // server-side setDeltaMovement on a player is not otherwise applied on the client.
            player.hurtMarked = true;
        }

        // 短时间抗性 + 烟雾
        player.addEffect(new MobEffectInstance(MobEffects.DAMAGE_RESISTANCE, 100, 4));
        // Resistance at amplifier 4, Absorption at amplifier 1 and Fire Resistance each last 100
        // ticks, about 5 seconds.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, 100, 1));
        player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 100, 0));

        // sendParticles exists only on ServerLevel, and the pattern match both checks the type and
        // binds it.
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.LARGE_SMOKE,
                    player.getX(), player.getY() + 1, player.getZ(), 10, 0.5, 0.5, 0.5, 0.1);
        }

        // 代价期间减速（无粒子）
        int cooldownTicks = HenshinConfig.getPenaltyCooldownSeconds() * 20;
        // A 0-second cooldown gives no slowness; otherwise the effect hides its particles but
        // keeps its icon.
        if (cooldownTicks > 0) {
            player.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN,
                    cooldownTicks, 0, false, false, true));
        }

        // 发送提示
        if (HenshinConfig.isPenaltyLinesEnabled() && player.getRandom().nextInt(100) < HenshinConfig.getPenaltyLineChance()) {
            // The chance is a percentage: nextInt(100) yields 0 to 99, so a chance of 25 passes on
            // 25 values, 0 never shows a line, and 100 or more always does.
            String line = randomLine(player);
            // The true flag puts the message on the action bar instead of in chat.
            if (line != null) player.displayClientMessage(Component.literal(line), true);
        }
    }

    /**
     * 强制解除变身（脱下装备并捕获武器）
     */
    private static void forceUnhenshin(ServerPlayer player) {
        // Without a belt on the feet, nothing is unequipped and no weapon is captured.
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (boots.isEmpty() || !KrcCompat.isBelt(boots.getItem())) return;

        // Serial and form are read before the armor is moved to the inventory, and
        // ensureBeltSerial is given the worn stack itself.
        String serial = KrcCompat.ensureBeltSerial(boots);
        String curForm = currentFormId(player, boots);

        // 装备回背包
        ArmorService.unequipArmorToInventory(player, boots.getItem());

        // 捕获武器
        if (serial != null && curForm != null) {
            // Capture needs both a serial and a form id; if either is null, the armor is still
            // removed but no weapon is captured.
            WeaponService.captureWeapon(player, serial, curForm);
        }
    }

    // =====================================================================
    //  形态 / 冷却 / 锁
    // =====================================================================

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        // Prefers the form last recorded for this player and belt serial, then falls back to the
        // belt item's first base form. Example: no recorded form with base forms [a, b] gives a,
        // and an empty base list gives null.
        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (formId != null) return formId;
        List<String> baseFormIds = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return baseFormIds.isEmpty() ? null : baseFormIds.get(0);
    }

    private static boolean isInCooldown(ServerPlayer player) {
        Long until = PENALTY_COOLDOWN_UNTIL.get(player.getUUID());
        // A missing entry or a deadline at or before now means no cooldown.
        return until != null && until > System.currentTimeMillis();
    }

    /**
     * Public, unlike isInCooldown; within this class it gates onPlayerTick. It uses the same
     * deadline rule against the lock map.
     */
    public static boolean isEquipLocked(ServerPlayer player) {
        Long until = PENALTY_EQUIP_LOCK_UNTIL.get(player.getUUID());
        return until != null && until > System.currentTimeMillis();
    }

    // =====================================================================
    //  骑士语录（扩展版）
    // =====================================================================

    private static final Map<String, List<String>> RIDER_EXTRA_LINES = buildRiderExtraLines();

    /**
     * Merges the rider's base and extra penalty lines into a fresh list and picks one uniformly.
     */
    private static String randomLine(ServerPlayer player) {
        String key = riderKey(player);
        // Copied into an ArrayList because the List.of values are immutable and addAll on them
        // would throw. Every key riderKey returns has an entry in both maps, so the generic
        // fallback is not reached with the current keys.
        List<String> lines = new ArrayList<>(RIDER_LINES.getOrDefault(key, RIDER_LINES.get("generic")));
        lines.addAll(RIDER_EXTRA_LINES.getOrDefault(key, RIDER_EXTRA_LINES.get("generic")));
        if (lines.isEmpty()) return null;
        return lines.get(player.getRandom().nextInt(lines.size()));
    }

    // =====================================================================
    //  变身台词
    // =====================================================================
    private static final Map<String, List<String>> RIDER_TRANSFORM_LINES = buildRiderTransformLines();

    /**
     * 变身成功后随机播放变身台词（用 ActionBar 显示）
     */
    public static void maybePlayTransformLine(ServerPlayer player) {
        // The config switch and the percentage roll come before any lookup; because the roll uses
        // >=, a chance of 30 shows a line only on rolls 0 to 29.
        if (!HenshinConfig.isTransformLinesEnabled()) return;
        if (player.getRandom().nextInt(100) >= HenshinConfig.getTransformLineChance()) return;

        String key = riderKey(player);
        // Transformation lines come from a single table with no extra list merged in.
        List<String> lines = RIDER_TRANSFORM_LINES.getOrDefault(key, RIDER_TRANSFORM_LINES.get("generic"));
        // Guards against a missing generic entry as well as an empty list.
        if (lines == null || lines.isEmpty()) return;

        String line = lines.get(player.getRandom().nextInt(lines.size()));
        // Passed to showLine so the line is repeated on the action bar instead of being sent once.
        showLine(player, line);
    }

    // =====================================================================
    //  台词循环展示 + 退出清理
    // =====================================================================
    private static final Map<UUID, PendingLine> PENDING_LINES = new ConcurrentHashMap<>();

    private static void showLine(ServerPlayer player, String line) {
        // Uses the configured re-send interval as both the countdown and the step.
        showLine(player, line, HenshinConfig.getLineDisplayRedelayTicks());
    }

    /**
     * Total display time is the interval plus 60 ticks (3 s). Example: interval 40 gives 100
     * ticks; the line is shown at once and re-sent at 40, 80 and 120 ticks, and the budget goes
     * 60, 20, then -20, which drops it.
     */
    private static void showLine(ServerPlayer player, String line, int intervalTicks) {
        // 总展示时长 = intervalTicks + 3s，按重播间隔重复显示
        showLine(player, line, intervalTicks, intervalTicks + 60);
    }

    /**
     * Shows the line immediately and replaces any pending line for this player, so a newer line
     * cuts off an older one.
     */
    private static void showLine(ServerPlayer player, String line, int redelayTicks, int durationTicks) {
        player.displayClientMessage(Component.literal(line), true);
        // The constructor order is (line, ticks, interval, remainingTicks); the countdown and the
        // interval both start at redelayTicks.
        PENDING_LINES.put(player.getUUID(), new PendingLine(line, redelayTicks, redelayTicks, durationTicks));
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // An early exit keeps the per-tick cost low when nothing is pending.
        if (PENDING_LINES.isEmpty()) return;
        // removeIf updates each PendingLine and drops finished ones in a single pass over the map.
        PENDING_LINES.entrySet().removeIf(entry -> {
            PendingLine line = entry.getValue();
            line.ticks--;
            if (line.ticks <= 0) {
                // The player is looked up by UUID each time; an offline player gets no message,
                // but the countdown still runs, so the entry still expires.
                ServerPlayer player = event.getServer().getPlayerList().getPlayer(entry.getKey());
                if (player != null) {
                    // 重播台词
                    player.displayClientMessage(Component.literal(line.line), true);
                }
                // Each re-send spends one interval of the budget; once the budget reaches zero or
                // below, the entry is removed after that final re-send.
                line.remainingTicks -= line.interval;
                if (line.remainingTicks <= 0) return true;
                // Restarts the countdown to the next re-send.
                line.ticks = line.interval;
            }
            return false;
        });
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops the player's pending line so the server tick stops tracking someone who has
            // left.
            PENDING_LINES.remove(player.getUUID());
        }
    }

    /**
     * Mutable per-player state for a repeating line: ticks counts down to the next re-send,
     * interval is the value it resets to, and remainingTicks is the display budget left.
     */
    private static final class PendingLine {
        final String line;
        final int interval;
        int ticks;
        int remainingTicks;
        PendingLine(String line, int ticks, int interval, int remainingTicks) {
            this.line = line; this.ticks = ticks; this.interval = interval; this.remainingTicks = remainingTicks;
        }
    }

    /**
     * Maps the belt's rider name to a table key by substring, tested in order so the first match
     * wins; e.g. a name containing both "kiva" and "den" yields "deno" because "den" is checked
     * earlier. No belt or no name gives "generic".
     */
    private static String riderKey(ServerPlayer player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (boots.isEmpty() || !KrcCompat.isBelt(boots.getItem())) return "generic";
        String name = KrcCompat.getRiderName(boots.getItem());
        if (name == null) return "generic";
        String lower = name.toLowerCase();
        if (lower.contains("kabuto")) return "kabuto";
        if (lower.contains("kuuga")) return "kuuga";
        if (lower.contains("agito")) return "agito";
        if (lower.contains("faiz")) return "faiz";
        if (lower.contains("decade")) return "decade";
        if (lower.contains("den")) return "deno";
        if (lower.contains("ryuki")) return "ryuki";
        if (lower.contains("blade")) return "blade";
        if (lower.contains("hibiki")) return "hibiki";
        if (lower.contains("kiva")) return "kiva";
        // Only "double", "_w_" or a leading "w_" select w; a lone w elsewhere in the name does
        // not.
        if (lower.contains("double") || lower.contains("_w_") || lower.startsWith("w_")) return "w";
        if (lower.contains("ooo") || lower.contains("o_oo")) return "ooo";
        if (lower.contains("fourze")) return "fourze";
        if (lower.contains("wizard")) return "wizard";
        if (lower.contains("gaim")) return "gaim";
        if (lower.contains("drive")) return "drive";
        if (lower.contains("ex_aid") || lower.contains("exaid")) return "exaid";
        if (lower.contains("build")) return "build";
        if (lower.contains("zi_o") || lower.contains("zio")) return "zio";
        if (lower.contains("zero_one") || lower.contains("zeroone")) return "zero_one";
        if (lower.contains("saber")) return "saber";
        if (lower.contains("revice")) return "revice";
        if (lower.contains("geats")) return "geats";
        if (lower.contains("gotchard")) return "gotchard";
        if (lower.contains("gavv")) return "gavv";
        // Any unmatched name falls back to the generic tables.
        return "generic";
    }

    /**
     * Base penalty lines: a generic list of six plus four per rider key; the lists are immutable,
     * which is why randomLine copies before merging.
     */
    private static Map<String, List<String>> buildRiderLines() {
        Map<String, List<String>> map = new ConcurrentHashMap<>();
        map.put("generic", List.of(
                "可恶……变身撑不住了……！",
                "不行……这身力量到极限了吗……！",
                "怎么会……被打破了吗……！",
                "还不能……在这里倒下……！",
                "呜……铠甲在崩溃……！",
                "这就是……吃瘪的感觉吗……！"
        ));
        map.put("kabuto", List.of(
                "Clock Up 也……来不及了吗……！",
                "甲斗的变身……被打破了吗……！",
                "天道的速度……竟然也会输……！",
                "奶奶说过……真正的强者不会在这里倒下！"
        ));
        map.put("kuuga", List.of(
                "为了笑容……我还不能输……！",
                "空我的力量……到极限了吗……！",
                "这条腰带……在悲鸣……！",
                "我一定会……守护住大家的笑容！"
        ));
        map.put("agito", List.of(
                "觉醒的力量……还不够吗……！",
                "亚极陀的光……要熄灭了吗……！",
                "我不能在这里停下……！",
                "这份力量……是守护人类的希望！"
        ));
        map.put("faiz", List.of(
                "555……连变身都撑不住了吗……！",
                "巧爷的腰带……在报警……！",
                "还没有结束……我还能战斗……！",
                "为了保护梦想……不能倒下！"
        ));
        map.put("decade", List.of(
                "连接世界的骑士……也会吃瘪吗……！",
                "Decade……卡片在燃烧……！",
                "这个次元……还轮不到我认输！",
                "路过的假面骑士……可不会就这样退场！"
        ));
        map.put("deno", List.of(
                "老子……要在这条线上……！",
                "电车的线路……断了吗……！",
                "还没到终点站……我不能下车……！",
                "桃塔罗斯那家伙……会笑话我的吧……！"
        ));
        map.put("ryuki", List.of(
                "镜世界……要关闭了吗……！",
                "龙骑的卡片……在碎裂……！",
                "战斗……还没分出胜负……！",
                "就算是吃瘪……我也不会逃避！"
        ));
        map.put("blade", List.of(
                "封印卡片……失控了吗……！",
                "剑崎……还不能在这里输……！",
                "Undead 还在……我不能倒下！",
                "这把剑……还能继续战斗！"
        ));
        map.put("hibiki", List.of(
                "音击……被打断了吗……！",
                "响鬼的鼓声……不能停……！",
                "鬼的力量……到极限了吗……！",
                "我还要……继续敲响守护之音！"
        ));
        map.put("kiva", List.of(
                "Kiva 的月夜……要被打破了吗……！",
                "德兰城堡……在震动……！",
                "吸血鬼之王……也有败北的时候吗……！",
                "为了同伴……我不能倒下！"
        ));
        map.put("w", List.of(
                "W 的连组……解除了吗……！",
                "菲利普……看来这次要重新读取了……！",
                "两个人的侦探……不会在这里结束！",
                "风都……还在等着我们回去！"
        ));
        map.put("ooo", List.of(
                "核心硬币……散落了吗……！",
                "OOO 的欲望……还不够吗……！",
                "Ankh 那家伙……又要生气了……！",
                "我想要的……不是这种结局！"
        ));
        map.put("fourze", List.of(
                "宇宙开关……失灵了吗……！",
                "Fourze 的友情之力……不会输！",
                "青春……才不会在这里毕业！",
                "还要和朋友一起……飞向宇宙！"
        ));
        map.put("wizard", List.of(
                "魔法……被解除了吗……！",
                "Wizard 的戒指……在暗淡……！",
                "希望……还没有消失……！",
                "最后的魔法……不该是这种结局！"
        ));
        map.put("gaim", List.of(
                "海姆冥界的果实……在吞噬我……！",
                "铠武的锁种……在碎裂……！",
                "为了大家的未来……我不能输！",
                "这场游戏……我还没有放弃！"
        ));
        map.put("drive", List.of(
                "Drive 的引擎……熄火了吗……！",
                "腰带先生……抱歉让你担心了……！",
                "正义的加速……还不能停下！",
                "案件……还没有解决！"
        ));
        map.put("exaid", List.of(
                "Continue……已经不行了吗……！",
                "Ex-Aid 的游戏……要 Game Over 了吗……！",
                "医生是不会放弃患者的！",
                "这种结局……我才不接受！"
        ));
        map.put("build", List.of(
                "Best Match……被解除了吗……！",
                "Build 的瓶子……在漏气……！",
                "科学的力量……还没有到极限！",
                "这场实验……我还没有做完！"
        ));
        map.put("zio", List.of(
                "庆贺吧……不对，现在不是庆贺的时候……！",
                "Zi-O 的表盘……在破碎……！",
                "王的道路……不会在这里结束！",
                "未来……由我来改变！"
        ));
        map.put("zero_one", List.of(
                "Zero-One 的程式……被病毒入侵了吗……！",
                "飞电的社长……可不会轻易倒下！",
                "人类的梦想……由我来守护！",
                "跳跃……还不够高吗……！"
        ));
        map.put("saber", List.of(
                "圣剑……在悲鸣……！",
                "Saber 的故事……不会在这里断章！",
                "书页……还没有翻完！",
                "为了守护世界……我不能输！"
        ));
        map.put("revice", List.of(
                "Revice 的羁绊……在动摇吗……！",
                "Vice 那家伙……这次可别笑我……！",
                "两个人的力量……不该止步于此！",
                "恶魔……也要学会守护！"
        ));
        map.put("geats", List.of(
                "DGP 的观众……看到我吃瘪了吗……！",
                "Geats 的推进器……过热了吗……！",
                "游戏还没有结束……！",
                "我可是……要赢到最后的人！"
        ));
        map.put("gotchard", List.of(
                "Chemy 卡片……飞散了吗……！",
                "Gotchard 的卡片……还能再合体！",
                "约定……还没有完成！",
                "抓住未来……不能在这里松手！"
        ));
        map.put("gavv", List.of(
                "Gavv 的饱藏……碎了吗……！",
                "这份力量……是为了守护重要的人！",
                "就算吃瘪……我也不会放弃！",
                "味道……还不够甜吗……！"
        ));
        return map;
    }

    /**
     * Extra penalty lines under the same keys, four each; merged with the base lists, each rider
     * key draws from eight lines and generic from ten.
     */
    private static Map<String, List<String>> buildRiderExtraLines() {
        Map<String, List<String>> map = new ConcurrentHashMap<>();
        map.put("generic", List.of("力量……正在流失……！", "这条腰带……在拒绝我……！", "身体……不听使唤了……！", "可我还不能……就这样结束……！"));
        map.put("kabuto", List.of("Clock Up 的加速……也会被打破吗……！", "天道总司……绝不会认输！", "变身……竟然会被强制解除……！", "奶奶说过……真正的胜者，是坚持到最后的人！"));
        map.put("kuuga", List.of("空我的力量……是为了守护笑容！", "这条腰带……还不想停下……！", "就算吃瘪……我也要站起来！", "大家的笑容……由我来守护！"));
        map.put("agito", List.of("亚极陀……不会就这样熄灭！", "觉醒的光……还没有消失！", "人类……由我来守护！", "就算倒下……也要再站起来！"));
        map.put("faiz", List.of("555……能量不足了吗……！", "巧爷……才不会在这里倒下！", "为了保护梦想……我不能输！", "这个腰带……还在燃烧！"));
        map.put("decade", List.of("Decade……卡片还能再战斗！", "这个次元……还没结束！", "路过的骑士……可不会轻易退场！", "连接世界的力量……不会断！"));
        map.put("deno", List.of("老子……还没到站呢！", "电车……还能继续跑！", "桃塔罗斯……别笑我啊！", "这条线……由我来守护！"));
        map.put("ryuki", List.of("镜世界……还没关闭！", "龙骑……还能再战！", "我不会逃避战斗！", "卡片……还在发烫！"));
        map.put("blade", List.of("封印……还没有完成！", "剑崎……不能在这里倒下！", "Undead 还在……我不能输！", "这把剑……还能继续挥动！"));
        map.put("hibiki", List.of("音击……不能停！", "响鬼……还能再敲！", "鬼的力量……不会消失！", "守护之音……不会断绝！"));
        map.put("kiva", List.of("Kiva……月夜还未结束！", "德兰城堡……还在等我！", "王的力量……不会就此熄灭！", "为了同伴……我还能战斗！"));
        map.put("w", List.of("W……两个人的羁绊不会断！", "菲利普……我们还能重新读取！", "风都……还等着我们回去！", "二合一……不是这么容易倒下的！"));
        map.put("ooo", List.of("OOO……欲望还没有耗尽！", "核心硬币……还能再聚合！", "Ankh……那家伙肯定在嘲笑我！", "我想要的……不是这种结局！"));
        map.put("fourze", List.of("Fourze……友情不会熄灭！", "宇宙……还在等我！", "青春……还没有结束！", "和朋友一起……就能再站起来！"));
        map.put("wizard", List.of("Wizard……希望还没消失！", "魔法……还能再发动！", "最后的希望……由我来守护！", "戒指……还在发光！"));
        map.put("gaim", List.of("铠武……锁种还能再开！", "海姆冥界……还没吞噬我！", "为了大家的未来……我不能输！", "这场游戏……我还没有放弃！"));
        map.put("drive", List.of("Drive……引擎还能再启动！", "腰带先生……抱歉让你担心了！", "正义的加速……不会停下！", "案件……还没有解决！"));
        map.put("exaid", List.of("Ex-Aid……还能继续游戏！", "医生……不会放弃患者！", "Game Over……还不属于我！", "这条命……还要用来拯救！"));
        map.put("build", List.of("Build……瓶子还能再融合！", "Best Match……不会失败！", "科学的力量……还没到极限！", "这场实验……我还没做完！"));
        map.put("zio", List.of("Zi-O……王的道路不会结束！", "庆贺吧……现在还不是时候！", "未来……由我来改变！", "表盘……还在转动！"));
        map.put("zero_one", List.of("Zero-One……程序还能重启！", "飞电的社长……不会轻易倒下！", "人类的梦想……由我来守护！", "跳跃……还没有到极限！"));
        map.put("saber", List.of("Saber……圣剑还在！", "故事……还没有写完！", "书页……还能继续翻！", "为了守护世界……我不能输！"));
        map.put("revice", List.of("Revice……羁绊不会断！", "Vice……那家伙肯定在笑我！", "两个人的力量……还能再起！", "恶魔……也要学会守护！"));
        map.put("geats", List.of("Geats……游戏还没结束！", "DGP……观众还没看到我赢！", "推进器……还能再启动！", "我……会赢到最后！"));
        map.put("gotchard", List.of("Gotchard……卡片还能再合体！", "Chemy……还在等我！", "约定……还没有完成！", "抓住未来……不能松手！"));
        map.put("gavv", List.of("Gavv……饱藏还没碎完！", "这份力量……是为了守护！", "就算吃瘪……我也不会放弃！", "味道……还不够甜……！"));
        return map;
    }

    /**
     * Transformation lines under the same keys, four per key, read only by maybePlayTransformLine
     * without any merging.
     */
    private static Map<String, List<String>> buildRiderTransformLines() {
        Map<String, List<String>> map = new ConcurrentHashMap<>();
        map.put("generic", List.of(
                "变身！",
                "Henshin！",
                "假面骑士……参上！",
                "要上了！"
        ));
        map.put("kabuto", List.of(
                "变身！",
                "Henshin！",
                "天道的选择，不会错！",
                "Clock Up……开始！"
        ));
        map.put("kuuga", List.of(
                "变身！",
                "为了守护大家的笑容！",
                "空我……觉醒！",
                "这条腰带，与我的信念同在！"
        ));
        map.put("agito", List.of(
                "变身！",
                "觉醒吧，亚极陀！",
                "这份力量，用来守护人类！",
                "光……在我体内燃烧！"
        ));
        map.put("faiz", List.of(
                "变身！",
                "555……Standing By！",
                "Complete……变身！",
                "为了梦想，我不会输！"
        ));
        map.put("decade", List.of(
                "变身！",
                "Kamen Ride……Decade！",
                "路过的假面骑士，给我记住了！",
                "连接所有世界的骑士，参上！"
        ));
        map.put("deno", List.of(
                "变身！",
                "老子，参上！",
                "这条线，由我守护！",
                "电车出发——！"
        ));
        map.put("ryuki", List.of(
                "变身！",
                "龙骑……降临！",
                "镜世界的大门，打开了！",
                "战斗，开始！"
        ));
        map.put("blade", List.of(
                "变身！",
                "Change……Blade！",
                "封印骑士，剑崎参上！",
                "Turn Up！"
        ));
        map.put("hibiki", List.of(
                "变身！",
                "响鬼……参上！",
                "音击道，开始！",
                "敲响守护之音！"
        ));
        map.put("kiva", List.of(
                "变身！",
                "Kiva……觉醒！",
                "月夜的王者，参上！",
                "德兰城堡，听我号令！"
        ));
        map.put("w", List.of(
                "变身！",
                "W……二人一体！",
                "风都的守护者，来了！",
                "好了，来享受今天的风吧！"
        ));
        map.put("ooo", List.of(
                "变身！",
                "OOO……变身！",
                "核心硬币，与我共鸣！",
                "欲望，由我来掌控！"
        ));
        map.put("fourze", List.of(
                "变身！",
                "Fourze……青春变身！",
                "宇宙来了！",
                "朋友的力量，是无敌的！"
        ));
        map.put("wizard", List.of(
                "变身！",
                "Wizard……变身！",
                "最后的希望，由我守护！",
                "魔法，开始了！"
        ));
        map.put("gaim", List.of(
                "变身！",
                "铠武……变身！",
                "锁种，开放！",
                "这场游戏，我来改写！"
        ));
        map.put("drive", List.of(
                "变身！",
                "Drive……变身！",
                "引擎启动！",
                "正义的加速，开始！"
        ));
        map.put("exaid", List.of(
                "变身！",
                "Ex-Aid……变身！",
                "Game Start！",
                "医生，开始治疗！"
        ));
        map.put("build", List.of(
                "变身！",
                "Build……变身！",
                "Best Match！",
                "实验开始！"
        ));
        map.put("zio", List.of(
                "变身！",
                "Zi-O……变身！",
                "庆贺吧！",
                "王者之路，由此开始！"
        ));
        map.put("zero_one", List.of(
                "变身！",
                "Zero-One……变身！",
                "跳跃！",
                "人类的梦想，由我守护！"
        ));
        map.put("saber", List.of(
                "变身！",
                "Saber……变身！",
                "圣剑，拔刀！",
                "故事，由此翻开！"
        ));
        map.put("revice", List.of(
                "变身！",
                "Revice……变身！",
                "我和Vice，一起上！",
                "羁绊的力量，变身！"
        ));
        map.put("geats", List.of(
                "变身！",
                "Geats……变身！",
                "Ready……Fight！",
                "我会赢到最后！"
        ));
        map.put("gotchard", List.of(
                "变身！",
                "Gotchard……变身！",
                "Chemy，与我同在！",
                "抓住未来！"
        ));
        map.put("gavv", List.of(
                "变身！",
                "Gavv……变身！",
                "饱藏，开吃！",
                "这份力量，守护重要的人！"
        ));
        return map;
    }
}
