/*
 * Runs a timed, server-side transformation for a player whose feet-slot belt has a rider name
 * containing "decade". tryHenshin checks the belt, starts an animation and a sound, puts a prop
 * card in the main hand and stores a per-player state in a concurrent map. tick is called per
 * player and holds the player still. Once the armor-appear tick passes, it summons or equips the
 * armor, and it ends the sequence after the lock duration. The death, belt-removed and timeout
 * paths each restore the main hand, drop the state and send a stop-animation packet.
 */
package com.example.generichenshin.decade;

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

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class DecadeHenshinController {

    /**
     * Keyed by player UUID. An entry's presence is what isActive reports, and it stops tryHenshin
     * from starting a second sequence.
     */
    private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();
    private static volatile net.minecraft.world.item.ItemStack HENSHIN_PROP;
    /**
     * The flag is set before the lookup, so the registry is queried only once. An unresolved card
     * stays cached as EMPTY, which turns off the prop swap for good.
     */
    private static volatile boolean HENSHIN_PROP_RESOLVED;

    private DecadeHenshinController() {}

    @SuppressWarnings("deprecation")
    private static net.minecraft.world.item.ItemStack henshinProp() {
        if (!HENSHIN_PROP_RESOLVED) {
            HENSHIN_PROP_RESOLVED = true;
            // decade_card is held in the main hand as a prop during the henshin
            net.minecraft.world.item.Item it = net.minecraft.core.registries.BuiltInRegistries.ITEM.get(
                net.minecraft.resources.ResourceLocation.fromNamespaceAndPath("kamenridercraft", "decade_card"));
            // An unknown id yields AIR from the item registry, which is mapped to EMPTY so callers
            // only need isEmpty.
            HENSHIN_PROP = (it != null && it != net.minecraft.world.item.Items.AIR)
                ? new net.minecraft.world.item.ItemStack(it)
                : net.minecraft.world.item.ItemStack.EMPTY;
        }
        return HENSHIN_PROP;
    }

    /**
     * Snapshot of one running henshin. A propSlot of -1 means no prop was swapped in, so there is
     * nothing to give back.
     */
    private static final class HenshinState {
        final boolean isInitial;
        final ItemStack belt;
        final String formId;
        final String serial;
        final int startTick;
        net.minecraft.world.item.ItemStack prevMainHand = net.minecraft.world.item.ItemStack.EMPTY;
        int propSlot = -1;
        boolean mainHandRestored;

        HenshinState(boolean isInitial, ItemStack belt, String formId, String serial, int startTick) {
            this.isInitial = isInitial;
            this.belt = belt;
            this.formId = formId;
            this.serial = serial;
            this.startTick = startTick;
        }
        boolean armorSummoned;
    }

    public static void restoreMainHand(ServerPlayer player) {
        try {
            UUID uuid = player.getUUID();
            HenshinState state = ACTIVE.get(uuid);
            // The mainHandRestored flag makes restoring a one-shot. For a non-initial henshin,
            // finishHenshin calls this twice and tick calls it again at the end, but only the
            // first call acts.
            if (state == null || state.mainHandRestored) return;
            state.mainHandRestored = true;
            net.minecraft.world.item.ItemStack prop = henshinProp();
            ItemStack inSlot = state.propSlot < 0 ? ItemStack.EMPTY : player.getInventory().getItem(state.propSlot);
            // The saved item is written back only if the slot still holds the card or is empty.
            // This keeps whatever the player put there in the meantime from being overwritten.
            if (state.propSlot >= 0 && (inSlot.isEmpty() || inSlot.getItem() == prop.getItem())) {
                player.getInventory().setItem(state.propSlot, state.prevMainHand);
            }
        } catch (Throwable t) {
            // Throwable is caught so a failure here cannot escape into tick or finishHenshin.
            GenericHenshinMod.LOGGER.warn("DecadeHenshin: restoreMainHand failed: {}", t.toString());
        }
    }

    public static boolean tryHenshin(ServerPlayer player, boolean initial) {
        if (!KrcCompat.ensureInit()) return false;
        ItemStack beltStack = player.getItemBySlot(EquipmentSlot.FEET);
        if (beltStack.isEmpty() || !KrcCompat.isBelt(beltStack.getItem())) return false;

        String krcName = KrcCompat.getRiderName(beltStack.getItem());
        // Case-insensitive substring match, so any rider name containing "decade" qualifies.
        if (krcName == null || !krcName.toLowerCase().contains("decade")) return false;

        // A sequence already running counts as success and is not restarted.
        if (ACTIVE.containsKey(player.getUUID())) return true;

        playHenshinAnimation(player, HenshinTimingConfig.rider("decade").animationId());
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.BREEZE_IDLE_GROUND, SoundSource.PLAYERS, 1.0F, 1.0F);

        String serial = KrcCompat.ensureBeltSerial(beltStack);
        String formId = currentFormId(player, beltStack);
        HenshinState state = new HenshinState(initial, beltStack, formId, serial, player.tickCount);
        net.minecraft.world.item.ItemStack prop = henshinProp();
        // If the player already holds the card, nothing is swapped, so prevMainHand never ends up
        // holding the card itself.
        if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
            state.prevMainHand = player.getMainHandItem().copy();
            // The hotbar index is kept because restoreMainHand writes to this slot, not to
            // whatever the main hand is later.
            state.propSlot = player.getInventory().selected;
            player.setItemSlot(EquipmentSlot.MAINHAND, prop.copy());
        }
        ACTIVE.put(player.getUUID(), state);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: {} started henshin, lock {}t, initial={}", player.getName().getString(), HenshinTimingConfig.rider("decade").lockTicks(), initial);
        }
        return true;
    }

    public static void tick(ServerPlayer player) {
        UUID uuid = player.getUUID();
        HenshinState state = ACTIVE.get(uuid);
        if (state == null) return;
        // A dead player gets the same cleanup as a timeout, but without armor.
        if (!player.isAlive()) { restoreMainHand(player); ACTIVE.remove(uuid); stopHenshinAnimation(player); return; }

        // Elapsed time comes from tickCount. For example, a startTick of 100 seen at tick 130
        // gives 30, which is past an armorAppearTick of 20 but short of a lockTicks of 40.
        int elapsed = player.tickCount - state.startTick;
        // Velocity is zeroed every tick, and hurtMarked has the server push that velocity to the
        // client, so the player stays in place for the whole lock.
        player.setDeltaMovement(Vec3.ZERO);
        player.hurtMarked = true;

        // Once the armor-appear tick is reached, summon the armor (the lock continues afterwards)
        if (!state.armorSummoned && elapsed >= HenshinTimingConfig.rider("decade").armorAppearTick()) {
            // The flag is set before the call, so a failed summon is not retried on later ticks.
            state.armorSummoned = true;
            finishHenshin(player, state);
        }

        // After the lock duration: release player control
        if (elapsed >= HenshinTimingConfig.rider("decade").lockTicks()) {
            restoreMainHand(player);
            ACTIVE.remove(uuid);
            stopHenshinAnimation(player);
        }
    }

    public static boolean isActive(UUID uuid) { return ACTIVE.containsKey(uuid); }
    /**
     * Unlike the paths in tick, this removes the state without restoring the main hand or stopping
     * the animation.
     */
    public static void clear(UUID uuid) { ACTIVE.remove(uuid); }

    private static void finishHenshin(ServerPlayer player, HenshinState state) {
        // The belt is read again from the feet slot instead of state.belt, so a belt taken off
        // during the lock is caught here.
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: belt removed during henshin, abort");
            restoreMainHand(player);
            ACTIVE.remove(player.getUUID());
            stopHenshinAnimation(player);
            return;
        }

        Item beltItem = belt.getItem();
        player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
            SoundEvents.CONDUIT_ACTIVATE, SoundSource.PLAYERS, 1.0F, 1.0F);
        if (player.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
                player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
        }

        if (state.isInitial) {
            Component fail = ArmorService.summonArmor(player, beltItem);
            // On failure the message is sent and the weapon is skipped. The card stays in hand
            // until tick restores it when the lock ends.
            if (fail != null) { player.sendSystemMessage(fail); return; }
            KrcCompat.markBeltUsed(belt);
        } else {
            // For re-equipping, the main hand is given back before the armor is taken from the
            // inventory.
            restoreMainHand(player);
            Component fail = ArmorService.equipFromInventory(player, beltItem);
            if (fail != null) { player.sendSystemMessage(fail); return; }
        }

        WeaponService.giveFormWeapon(player, state.serial, state.formId);
        PenaltyService.maybePlayTransformLine(player);
        // Give back the item held before the henshin prop was put in the main hand
        restoreMainHand(player);

        if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
            GenericHenshinMod.LOGGER.debug("DecadeHenshin: {} finished, armor summoned", player.getName().getString());
        }
    }

    /**
     * A form saved for this player and belt serial wins. Otherwise the belt's first base form is
     * used, or "" when it lists none.
     */
    private static String currentFormId(ServerPlayer player, ItemStack belt) {
        String serial = KrcCompat.ensureBeltSerial(belt);
        String saved = HenshinConfig.lastForm(player.getUUID(), serial);
        if (saved != null && !saved.isEmpty()) return saved;
        List<String> base = KrcCompat.getBeltBaseFormIds(belt.getItem());
        return base.isEmpty() ? "" : base.get(0);
    }

    private static void playHenshinAnimation(ServerPlayer player, String animId) {
        if (player.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // The packet goes to every player in the dimension so others see the animation too. It
            // is not sent if the level is not a ServerLevel.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl, new PlayerAnimationPacket(player.getId(), animId));
        }
    }

    private static void stopHenshinAnimation(ServerPlayer player) {
        if (player.level() instanceof net.minecraft.server.level.ServerLevel sl) {
            // Mirrors playHenshinAnimation, with the same dimension-wide audience, so every viewer
            // stops the animation.
            net.neoforged.neoforge.network.PacketDistributor.sendToPlayersInDimension(sl, new StopPlayerAnimationPacket(player.getId()));
        }
    }
}
