/*
 * Runs a timed transformation sequence for players wearing a belt whose item id is in the
 * kamenridercraft namespace and starts with "v_buckle_". tryHenshin stores per-player state in a
 * shared map and broadcasts a start animation. tick, run repeatedly for a player, freezes their
 * movement. Once the armor tick elapses, it re-checks the belt, plays effects, summons or equips
 * armor and grants a form weapon. When the lock duration passes or the player dies, the entry is
 * dropped and a stop-animation packet goes out.
 */
package com.example.generichenshin.ryuki;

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
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

public final class RyukiHenshinController {
	/**
	 * Keyed by player UUID; an entry exists only while that player's sequence is running, and
	 * every other method reads or removes it.
	 */
	private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

	private RyukiHenshinController() {
	}

	/**
	 * Returns false only if compat init fails or the feet slot lacks a matching belt. An already
	 * active player gets true without a replayed animation or reset start tick. initial later
	 * chooses summoning over equipping from inventory.
	 */
	public static boolean tryHenshin(ServerPlayer player, boolean initial) {
		if (!KrcCompat.ensureInit()) {
			return false;
		}
		ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
		if (belt.isEmpty() || !isRyukiBelt(belt)) {
			return false;
		}

		if (ACTIVE.containsKey(player.getUUID())) {
			return true;
		}

		playHenshinAnimation(player, HenshinTimingConfig.rider("ryuki").animationId());
		player.level().playSound(
			null,
			player.getX(),
			player.getY(),
			player.getZ(),
			SoundEvents.BREEZE_IDLE_GROUND,
			SoundSource.PLAYERS,
			1.0f,
			1.0f
		);

		String serial = KrcCompat.ensureBeltSerial(belt);
		// The form is resolved once here, so the weapon given at finish reflects the form as of
		// the start.
		String formId = currentFormId(player, belt);
		// startTick comes from the player's own tickCount, so elapsed time is counted in that
		// player's ticks.
		ACTIVE.put(player.getUUID(), new HenshinState(initial, belt, formId, serial, player.tickCount));
		if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
			GenericHenshinMod.LOGGER.debug(
				"RyukiHenshin: {} started henshin, lock {}t, initial={}",
				player.getName().getString(),
				HenshinTimingConfig.rider("ryuki").lockTicks(),
				initial
			);
		}
		return true;
	}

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

		// Example: start at tick 100 with armorAppearTick 20 and lockTicks 40 gives armor at
		// tickCount 120 and removal at 140. If both thresholds are reached in one call, armor is
		// handled first.
		int elapsed = player.tickCount - state.startTick;
		player.setDeltaMovement(Vec3.ZERO);
		// Marking the player hurt makes the server push the zeroed velocity to the client, keeping
		// them frozen in place.
		player.hurtMarked = true;

		if (!state.armorSummoned && elapsed >= HenshinTimingConfig.rider("ryuki").armorAppearTick()) {
			// The flag is set before finishing, so the finish runs at most once even when it
			// aborts or fails.
			state.armorSummoned = true;
			finishHenshin(player, state);
		}

		if (elapsed >= HenshinTimingConfig.rider("ryuki").lockTicks()) {
			ACTIVE.remove(id);
			stopHenshinAnimation(player);
		}
	}

	public static boolean isActive(UUID playerId) {
		return ACTIVE.containsKey(playerId);
	}

	/**
	 * Drops the state without sending a stop-animation packet, unlike the death and timeout paths.
	 */
	public static void clear(UUID playerId) {
		ACTIVE.remove(playerId);
	}

	/**
	 * Aborts and ends the sequence if the belt is gone. On an armor failure it shows the returned
	 * message and skips the weapon, the line and belt marking, while the entry stays until
	 * lockTicks.
	 */
	private static void finishHenshin(ServerPlayer player, HenshinState state) {
		ItemStack current = player.getItemBySlot(EquipmentSlot.FEET);
		if (current.isEmpty() || !isRyukiBelt(current)) {
			GenericHenshinMod.LOGGER.debug("RyukiHenshin: belt removed during henshin, abort");
			ACTIVE.remove(player.getUUID());
			stopHenshinAnimation(player);
			return;
		}

		player.level().playSound(
			null,
			player.getX(),
			player.getY(),
			player.getZ(),
			SoundEvents.CONDUIT_ACTIVATE,
			SoundSource.PLAYERS,
			1.0f,
			1.0f
		);
		if (player.level() instanceof ServerLevel serverLevel) {
			serverLevel.sendParticles(
				ParticleTypes.GLOW,
				player.getX(),
				player.getY() + 1.0,
				player.getZ(),
				40,
				0.5,
				0.6,
				0.5,
				0.05
			);
		}

		if (state.isInitial) {
			Component msg = ArmorService.summonArmor(player, current.getItem());
			if (msg != null) {
				player.sendSystemMessage(msg);
				return;
			}
			// Only the initial summon marks the belt used; re-equips leave it unchanged.
			KrcCompat.markBeltUsed(current);
		} else {
			Component msg = ArmorService.equipFromInventory(player, current.getItem());
			if (msg != null) {
				player.sendSystemMessage(msg);
				return;
			}
		}

		WeaponService.giveFormWeapon(player, state.serial, state.formId);
		PenaltyService.maybePlayTransformLine(player);
		if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
			GenericHenshinMod.LOGGER.debug("RyukiHenshin: {} finished, armor summoned", player.getName().getString());
		}
	}

	/**
	 * Any exception during the registry lookup counts as not a matching belt.
	 */
	private static boolean isRyukiBelt(ItemStack stack) {
		if (stack == null || stack.isEmpty()) {
			return false;
		}
		try {
			ResourceLocation key = BuiltInRegistries.ITEM.getKey(stack.getItem());
			if (key == null) {
				return false;
			}
			if (!"kamenridercraft".equals(key.getNamespace())) {
				return false;
			}
			return key.getPath().startsWith("v_buckle_");
		} catch (Throwable ignored) {
			return false;
		}
	}

	/**
	 * Prefers the last form saved for this player and belt serial, else the belt's first base
	 * form, else an empty string.
	 */
	private static String currentFormId(ServerPlayer player, ItemStack belt) {
		String serial = KrcCompat.ensureBeltSerial(belt);
		String last = HenshinConfig.lastForm(player.getUUID(), serial);
		if (last != null && !last.isEmpty()) {
			return last;
		}
		List<String> ids = KrcCompat.getBeltBaseFormIds(belt.getItem());
		return ids.isEmpty() ? "" : ids.get(0);
	}

	private static void playHenshinAnimation(ServerPlayer player, String animationId) {
		if (player.level() instanceof ServerLevel serverLevel) {
			// Sent to every player in the dimension, including the transforming player.
			PacketDistributor.sendToPlayersInDimension(
				serverLevel,
				new PlayerAnimationPacket(player.getId(), animationId)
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

	private static final class HenshinState {
		final boolean isInitial;
		final ItemStack belt;
		final String formId;
		final String serial;
		final int startTick;
		/**
		 * The only mutable field, flipped once by tick.
		 */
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
