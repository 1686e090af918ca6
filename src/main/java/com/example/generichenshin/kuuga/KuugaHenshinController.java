/*
 * Runs a timed, server-side transformation sequence for a player wearing a Kuuga belt in the feet
 * slot. tryHenshin checks the belt, starts the animation and sound, and stores a per-player state
 * keyed by UUID. tick must then be called for that player every server tick. It holds the player
 * still, calls finishHenshin once when armorAppearTick is reached, and drops the state and stops
 * the animation once lockTicks have passed or the player dies. finishHenshin checks the belt
 * again, then summons or equips armor and gives the form weapon.
 */
package com.example.generichenshin.kuuga;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 空我变身控制器。
 * 动画方式：直接发送包含动画 ID 的 PlayerAnimationPacket。
 */
public final class KuugaHenshinController {
    /**
     * Holds one entry per player with a sequence in progress. Whether a key is present is what
     * isActive and the duplicate check in tryHenshin test.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private KuugaHenshinController() {
    }

    /**
     * Returns false if compat init fails, the feet slot holds no belt, or the rider name lacks
     * "kuuga" in any case (for example "Kuuga_Rising" passes). A second call during a running
     * sequence returns true without resetting startTick.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean initial) {
        if (!KrcCompat.ensureInit()) {
            return false;
        }

        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            return false;
        }
        String riderName = KrcCompat.getRiderName(belt.getItem());
        if (riderName == null || !riderName.toLowerCase().contains("kuuga")) {
            return false;
        }

        if (ACTIVE.containsKey(player.getUUID())) {
            return true;
        }

        // 播放变身动画
        playHenshinAnimation(player, HenshinTimingConfig.rider("kuuga").animationId());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0f, 1.0f);

        // The serial and form are captured at start, so the weapon given later matches the form
        // that was active when the sequence began.
        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt);
        ACTIVE.put(player.getUUID(), new HenshinState(initial, belt, formId, serial, player.tickCount));

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KuugaHenshin: {} started henshin, {}t, initial={}",
                player.getName().getString(), HenshinTimingConfig.rider("kuuga").lockTicks(), initial);
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        HenshinState state = ACTIVE.get(id);
        if (state == null) {
            return;
        }

        // A dead player's state is removed before armor appears, so finishHenshin is skipped.
        if (!player.isAlive()) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
            return;
        }

        // Elapsed time is measured from the stored tick count. For example, startTick 100 and
        // tickCount 130 give elapsed 30.
        int elapsed = player.tickCount - state.startTick;
        player.setDeltaMovement(Vec3.ZERO);
        // Velocity is zeroed every tick, and hurtMarked makes the server push that velocity to the
        // client, so the player stays in place.
        player.hurtMarked = true;

        // 到了装甲召唤时间点
        if (!state.armorSummoned && elapsed >= HenshinTimingConfig.rider("kuuga").armorAppearTick()) {
            // The flag is set before finishHenshin, so the call happens at most once while elapsed
            // keeps growing.
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // If lockTicks is below armorAppearTick, the state is removed before armor ever appears.
        // If both thresholds are reached on the same tick, armor is handled first.
        if (elapsed >= HenshinTimingConfig.rider("kuuga").lockTicks()) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID playerId) {
        return ACTIVE.containsKey(playerId);
    }

    /**
     * This removes the state without sending the stop-animation packet.
     */
    public static void clear(UUID playerId) {
        ACTIVE.remove(playerId);
    }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        // The belt may have been taken off during the sequence, so it is read again from the slot
        // instead of using the stored stack.
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("KuugaHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0f, 1.0f);

        if (player.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.GLOW,
                player.getX(), player.getY() + 1.0, player.getZ(),
                40, 0.5, 0.6, 0.5, 0.05);
        }

        // An initial henshin summons fresh armor and marks the belt used. Otherwise armor is
        // equipped from the inventory. On an error message the method returns before the weapon is
        // given, and the state stays in ACTIVE until lockTicks.
        if (state.isInitial) {
            Component kuugaError = ArmorService.summonArmor(player, belt.getItem());
            if (kuugaError != null) {
                player.sendSystemMessage(kuugaError);
                return;
            }
            KrcCompat.markBeltUsed(belt);
        } else {
            Component kuugaError = ArmorService.equipFromInventory(player, belt.getItem());
            if (kuugaError != null) {
                player.sendSystemMessage(kuugaError);
                return;
            }
        }

        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("KuugaHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    /**
     * Prefers the last form cached for this player and belt serial. It falls back to the belt's
     * first base form, or "" when the belt has none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String cached = HenshinConfig.lastForm(player.getUUID(), serial);
        if (cached != null && !cached.isEmpty()) {
            return cached;
        }
        List<String> bases = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return bases.isEmpty() ? "" : bases.get(0);
    }

    /**
     * The packet goes to every player in the same dimension, so other players see the animation
     * too.
     */
    private static void playHenshinAnimation(ServerPlayer player, String animId) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level,
                new PlayerAnimationPacket(player.getId(), animId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel level) {
            PacketDistributor.sendToPlayersInDimension(level,
                new StopPlayerAnimationPacket(player.getId()));
        }
    }

    /**
     * Per-sequence data. Only armorSummoned changes after construction.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
