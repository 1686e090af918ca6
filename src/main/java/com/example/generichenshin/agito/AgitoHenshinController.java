/*
 * Runs a timed, server-side henshin for a player wearing an Agito belt in the feet slot.
 * tryHenshin reads the form from the form id and picks a duration, an armour tick and an
 * animation. It then starts the animation and sound and stores per-player state in a concurrent
 * map keyed by UUID. tick must be called every server tick for each player: it holds the player
 * still, summons or equips armour and gives the form weapon once at the armour tick, and drops the
 * state and stops the animation when the duration ends or the player dies. isActive and clear let
 * other code query or drop that state.
 */
package com.example.generichenshin.agito;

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

public final class AgitoHenshinController {

    /**
     * Key used to look up the configured Ground timing.
     */
    private static final String RIDER = "agito";
    private static final int TICKS_SHINING = 90;
    private static final int TICKS_BURNING = 115;
    private static final int TICKS_ANOTHER = 55;
    /**
     * Armour tick for non-Ground forms, truncated: Shining 90 gives 76, Burning 115 gives 97,
     * Another 55 gives 46, and the 20-tick default gives 17.
     */
    private static final double ARMOR_AT_END_FRACTION = 0.85;

    /**
     * Holds at most one entry per player; an entry exists only while that player's henshin is
     * playing.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

    private AgitoHenshinController() {
    }

    /**
     * Returns false when compat is not ready, no belt is worn, or the belt is not Agito. Returns
     * true when a henshin starts or one is already running, and a running one is not restarted.
     * initialKamen chooses between summoning new armour and equipping armour from the inventory.
     */
    public static boolean tryHenshin(ServerPlayer player, boolean initialKamen) {
        if (!KrcCompat.ensureInit()) {
            return false;
        }
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            return false;
        }
        AgitoForm form = detectForm(player, belt);
        if (form == AgitoForm.NONE) {
            return false;
        }
        if (ACTIVE.containsKey(player.getUUID())) {
            return true;
        }
        // The serial is ensured first because the saved last form is looked up per serial.
        String serial = KrcCompat.ensureBeltSerial(belt);
        String formId = currentFormId(player, belt, serial);

        // Ground form uses the configured timing; other forms use fixed durations
        HenshinTimingConfig.RiderTiming timing = HenshinTimingConfig.rider(RIDER);
        int duration;
        int armorTick;
        String animName;
        if (form == AgitoForm.GROUND) {
            duration = timing.lockTicks();
            armorTick = timing.armorAppearTick();
            animName = timing.animationId();
        } else {
            duration = henshinTicks(form);
            armorTick = (int) (duration * ARMOR_AT_END_FRACTION);
            animName = henshinAnimName(form);
        }
        playHenshinAnimation(player, animName);
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0F, 1.0F);
        // The start tick is the player's own tickCount, and tick measures elapsed time against it.
        ACTIVE.put(player.getUUID(), new HenshinState(form, initialKamen, duration, armorTick,
                belt, formId, serial, player.tickCount));
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("AgitoHenshin: {} started henshin, form={}, {}t, armor@{}t, initial={}",
                    player.getName().getString(), form, duration, armorTick, initialKamen);
        }
        return true;
    }

    /**
     * Example: Shining started at tickCount 1000 gets its armour at 1076 and its state removed at
     * 1090.
     */
    public static void tick(ServerPlayer player) {
        UUID id = player.getUUID();
        HenshinState state = ACTIVE.get(id);
        if (state == null) {
            return;
        }
        if (!player.isAlive()) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
            return;
        }
        int elapsed = player.tickCount - state.startTick;
        // Keep the player in place while the henshin plays
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        // The flag is set before finishHenshin, so the armour step runs once even if it returns
        // early.
        if (!state.armorSummoned && elapsed >= state.armorTick) {
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // This is checked after the armour step, so when both ticks fall on the same tick both
        // still happen.
        if (elapsed >= state.duration) {
            ACTIVE.remove(id);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) {
        return ACTIVE.containsKey(uuid);
    }

    /**
     * Removes the state without sending the stop-animation packet.
     */
    public static void clear(UUID uuid) {
        ACTIVE.remove(uuid);
    }

    /**
     * The belt is checked again because it may have been taken off since the start. If
     * ArmorService returns a denial message, it is shown and the method returns before marking the
     * belt or giving a weapon. The state then stays until tick reaches the duration.
     */
    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("AgitoHenshin: belt removed during henshin, abort");
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (player.level() instanceof ServerLevel serverLevel) {
            serverLevel.sendParticles(ParticleTypes.GLOW,
                    player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
        }

        // Initial henshin summons fresh armour and marks the belt used; later ones equip armour
        // already in the inventory.
        if (state.isInitial) {
            Component denied = ArmorService.summonArmor(player, belt.getItem());
            if (denied != null) {
                player.sendSystemMessage(denied);
                return;
            }
            KrcCompat.markBeltUsed(belt);
        } else {
            Component denied = ArmorService.equipFromInventory(player, belt.getItem());
            if (denied != null) {
                player.sendSystemMessage(denied);
                return;
            }
        }

        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("AgitoHenshin: {} finished, armor summoned, form={}",
                    player.getName().getString(), state.form);
        }
    }

    /**
     * The rider name must contain "agito" in any case. The checks run in a fixed order, so an id
     * containing both "burning" and "shining" gives BURNING. Any other id, including "", gives
     * GROUND.
     */
    private static AgitoForm detectForm(ServerPlayer player, ItemStack belt) {
        String rider = KrcCompat.getRiderName(belt.getItem());
        if (rider == null || !rider.toLowerCase().contains("agito")) {
            return AgitoForm.NONE;
        }
        String formId = currentFormId(player, belt, KrcCompat.ensureBeltSerial(belt)).toLowerCase();
        if (formId.contains("another")) {
            return AgitoForm.ANOTHER;
        }
        if (formId.contains("burning")) {
            return AgitoForm.BURNING;
        }
        if (formId.contains("shining")) {
            return AgitoForm.SHINING;
        }
        if (formId.contains("trinity")) {
            return AgitoForm.TRINITY;
        }
        if (formId.contains("storm")) {
            return AgitoForm.STORM;
        }
        if (formId.contains("flame")) {
            return AgitoForm.FLAME;
        }
        return AgitoForm.GROUND;
    }

    /**
     * The player's saved last form for this serial wins; otherwise the belt's first base form is
     * used, or "" when it has none. A null serial skips the saved lookup.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt, String serial) {
        String last = (serial == null) ? null : HenshinConfig.lastForm(player.getUUID(), serial);
        if (last != null && !last.isEmpty()) {
            return last;
        }
        List<String> bases = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return bases.isEmpty() ? "" : bases.get(0);
    }

    private static int henshinTicks(AgitoForm form) {
        return switch (form) {
            case SHINING -> TICKS_SHINING;
            case BURNING -> TICKS_BURNING;
            case ANOTHER -> TICKS_ANOTHER;
            // The 20-tick default covers Flame, Storm and Trinity; Ground takes its timing from
            // the config instead.
            default -> 20;
        };
    }

    private static String henshinAnimName(AgitoForm form) {
        return switch (form) {
            case SHINING -> "agito_shining_henshin";
            case BURNING -> "agito_burning_henshin";
            case ANOTHER -> "another_agito_henshin";
            default -> "agito_henshin1";
        };
    }

    /**
     * Sent to every player in the dimension, including the transforming player.
     */
    private static void playHenshinAnimation(ServerPlayer player, String name) {
        if (player.level() instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(
                    serverLevel,
                    new PlayerAnimationPacket(player.getId(), name)
            );
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof ServerLevel serverLevel) {
            PacketDistributor.sendToPlayersInDimension(
                    serverLevel,
                    new StopPlayerAnimationPacket(player.getId())
            );
        }
    }

    /**
     * Choices fixed when the henshin starts; only armorSummoned changes afterwards.
     */
    private static final class HenshinState {
        final AgitoForm form;
        final boolean isInitial;
        final int duration;
        final int armorTick;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        boolean armorSummoned;

        HenshinState(AgitoForm form, boolean isInitial, int duration, int armorTick, ItemStack belt,
                     String formId, String serial, int startTick) {
            this.form = form;
            this.isInitial = isInitial;
            this.duration = duration;
            this.armorTick = armorTick;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
            this.armorSummoned = false;
        }
    }
}
