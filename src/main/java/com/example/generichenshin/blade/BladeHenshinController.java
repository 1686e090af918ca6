/*
 * Drives a timed transformation sequence for a player whose foot-slot belt reports a rider name
 * containing "blade". tryHenshin checks the belt, broadcasts an animation and sound, resolves the
 * target form, may swap a prop into the main hand, and stores per-player state in ACTIVE. tick
 * must then run every server tick: it freezes movement, calls finishHenshin once the configured
 * armor tick is reached, and drops the state when the lock ticks pass. restoreMainHand, guarded by
 * a per-state flag, puts the saved hand item back on death, abort, form change or lock end.
 */
package com.example.generichenshin.blade;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 剑骑变身控制器
 * 仅负责时序：锁定 → 召唤盔甲 → 给武器 → 解锁
 */
public final class BladeHenshinController {

    /** 正在变身中的玩家 UUID → 变身状态 */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    /**
     * Lazily resolved prop stack; it is EMPTY when the registry has no such item, and then
     * tryHenshin skips the main-hand swap entirely.
     */
    private static volatile ItemStack HENSHIN_PROP = null;
    private static volatile boolean HENSHIN_PROP_RESOLVED = false;

    private BladeHenshinController() {}

    /**
     * Resolves at most once; every later call returns the cached stack, whether it resolved to the
     * item or to EMPTY.
     */
    private static ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "change_beetle"));
            // The item registry returns AIR for an unknown id, so both null and AIR become EMPTY.
            HENSHIN_PROP = (item != null && item != Items.AIR) ? new ItemStack(item) : ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /**
     * Runs once per henshin state: mainHandRestored makes later calls from death, abort, form
     * change or lock end return early, so the slot is written back at most once.
     */
    public static void restoreMainHand(ServerPlayer player) {
        try {
            UUID uuid = player.getUUID();
            HenshinState state = ACTIVE.get(uuid);
            if (state == null || state.mainHandRestored) return;
            state.mainHandRestored = true;
            ItemStack prop = henshinProp();
            ItemStack inSlot = state.propSlot < 0 ? ItemStack.EMPTY : player.getInventory().getItem(state.propSlot);
            // A propSlot of -1 means no swap happened; otherwise it writes back only if the slot
            // is empty or still holds the prop, so an item the player moved in meanwhile survives.
            if (state.propSlot >= 0 && (inSlot.isEmpty() || inSlot.getItem() == prop.getItem())) {
                player.getInventory().setItem(state.propSlot, state.prevMainHand);
            }
        } catch (Throwable t) {
            // Failures are logged and swallowed so callers still go on to remove the state and
            // stop the animation.
            GenericHenshinMod.LOGGER.warn("BladeHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    // -----------------------------------------------------------------------
    // 变身入口
    // -----------------------------------------------------------------------

    /**
     * 尝试开始剑骑变身。
     * @param player   触发变身的玩家
     * @param initial  是否为初变（true=初变，false=换形态）
     * @return true=变身已启动，false=条件不满足
     */
    public static boolean tryHenshin(ServerPlayer player, boolean initial) {
        if (!KrcCompat.ensureInit()) return false;

        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;

        String rider = KrcCompat.getRiderName(belt.getItem());
        // Case-insensitive substring test, so any rider name containing "Blade" in any casing
        // qualifies.
        if (rider == null || !rider.toLowerCase().contains("blade")) return false;

        // 已在变身中 → 不重复
        if (ACTIVE.containsKey(player.getUUID())) return true;

        // 播放变身动画
        String anim = com.example.generichenshin.config.HenshinTimingConfig.rider("blade").animationId();
        // Animation and sound fire before the state is registered, and the duplicate check above
        // returns true without replaying them.
        playHenshinAnimation(player, anim);

        // 变身音效
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0F, 1.0F);

        // 确定目标形态
        String serial = KrcCompat.ensureBeltSerial(belt);
        // Form resolution: last saved form for this player and belt serial, else the belt's first
        // base form, else an empty string.
        String targetFormId = currentFormId(player, belt);

        // startTick anchors the timeline in tick; e.g. start at tickCount 1000 with
        // armorAppearTick 20 and lockTicks 40 summons at 1020 and unlocks at 1040.
        HenshinState state = new HenshinState(initial, belt, targetFormId, serial, player.tickCount);

        // 主手取出变身道具
        ItemStack prop = henshinProp();
        // Swaps only when the prop exists and is not already held; otherwise propSlot stays -1 and
        // restoreMainHand leaves the inventory untouched.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            state.prevMainHand = player.getMainHandItem().copy();
            // Restoring writes through this inventory index rather than the current hand, so the
            // original slot is refilled even if the player changes hotbar selection.
            state.propSlot = player.getInventory().selected;
            player.setItemSlot(EquipmentSlot.MAINHAND, prop.copy());
        }

        // Registered only after the state is fully filled in, since tick and restoreMainHand read
        // it through this map.
        ACTIVE.put(player.getUUID(), state);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BladeHenshin: {} started henshin, lock {}t, initial={}",
                    player.getName().getString(),
                    com.example.generichenshin.config.HenshinTimingConfig.rider("blade").lockTicks(),
                    initial);
        }
        // True means a sequence is running, either started now or already in progress.
        return true;
    }

    // -----------------------------------------------------------------------
    // 每 tick 调用
    // -----------------------------------------------------------------------

    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;

        // Death tears down the sequence without summoning armor.
        if (!player.isAlive()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
            return;
        }

        int elapsed = player.tickCount - state.startTick;

        // 锁定移动
        player.setDeltaMovement(Vec3.ZERO);
        // hurtMarked makes the server push the zeroed velocity to the client, so the freeze
        // applies every tick.
        player.hurtMarked = true;

        // 时序1（配置可调）：召唤盔甲 + 给武器
        if (!state.armorSummoned
                && elapsed >= com.example.generichenshin.config.HenshinTimingConfig.rider("blade").armorAppearTick()) {
            // The flag is set before finishHenshin so summoning is attempted once, even when it
            // aborts or returns early on an error.
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // 时序2（配置可调）：锁定结束，解锁
        if (elapsed >= com.example.generichenshin.config.HenshinTimingConfig.rider("blade").lockTicks()) {
            // Both checks can hit in the same tick when lockTicks is at or below armorAppearTick;
            // if finishHenshin already aborted, restoreMainHand finds no state and returns.
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    // -----------------------------------------------------------------------
    // 完成变身
    // -----------------------------------------------------------------------

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // 腰带可能被卸掉了？安全检查
        ItemStack currentBelt = player.getItemBySlot(EquipmentSlot.FEET);
        // Belt gone or no longer recognised: same teardown as death, with no armor or weapon.
        if (currentBelt.isEmpty() || !KrcCompat.isBelt(currentBelt.getItem())) {
            // 腰带被脱了 → 中断
            GenericHenshinMod.LOGGER.debug("BladeHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        // 变身完成音效
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
        // 40 glow particles centred one block above the feet.
        if (player.level() instanceof ServerLevel sl) {
            sl.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(),
                    40, 0.5, 0.6, 0.5, 0.05);
        }

        // 召唤盔甲（初变生成 / 换形态装备）
        if (state.isInitial) {
            // A non-null result is an error message; it is sent to the player and the weapon grant
            // is skipped, while the state stays until the lock ends.
            Component err = ArmorService.summonArmor(player, currentBelt.getItem());
            if (err != null) {
                player.sendSystemMessage(err);
                return;
            }
            // The belt is marked used only after a successful summon.
            KrcCompat.markBeltUsed(currentBelt);
        } else {
            // On a form change the original hand item is put back here, before armor is equipped
            // from the inventory, instead of waiting for the lock to end.
            restoreMainHand(player);
            Component err = ArmorService.equipFromInventory(player, currentBelt.getItem());
            if (err != null) {
                player.sendSystemMessage(err);
                return;
            }
        }

        // Uses the serial and form captured in tryHenshin, not values re-read from the current
        // belt.
        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("BladeHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    // -----------------------------------------------------------------------
    // 辅助
    // -----------------------------------------------------------------------

    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String last = com.example.generichenshin.config.HenshinConfig.lastForm(player.getUUID(), serial);
        if (last != null && !last.isEmpty()) return last;
        List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
        // An empty string when the belt lists no base forms.
        return base.isEmpty() ? "" : base.get(0);
    }

    // ===== 查询 API =====
    public static boolean isActive(UUID uuid) { return ACTIVE.containsKey(uuid); }
    /**
     * Removes state only; it neither restores the main hand nor stops the animation.
     */
    public static void clear(UUID uuid) { ACTIVE.remove(uuid); }

    // -----------------------------------------------------------------------
    // Henshin animation broadcast
    // -----------------------------------------------------------------------

    private static void playHenshinAnimation(ServerPlayer player, String animId) {
        // Sent to every player in the dimension, keyed by entity id, so others see the animation
        // too.
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new com.example.generichenshin.network.PlayerAnimationPacket(
                            player.getId(), animId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel sl) {
            PacketDistributor.sendToPlayersInDimension(sl,
                    new com.example.generichenshin.network.StopPlayerAnimationPacket(player.getId()));
        }
    }

    // -----------------------------------------------------------------------
    // 内部状态
    // -----------------------------------------------------------------------

    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;
        ItemStack prevMainHand = ItemStack.EMPTY;
        int propSlot = -1;
        boolean mainHandRestored;

        HenshinState(boolean initial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = initial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
