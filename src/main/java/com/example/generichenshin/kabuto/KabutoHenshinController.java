/*
 * Drives a timed Kabuto transformation on the server, keeping one state per player UUID in a
 * concurrent map. A successful tryHenshin sends the animation, captures form and serial, puts the
 * prop into the selected hotbar slot and registers the state; tick, called every server tick, then
 * holds the player still. At armorAppearTick, finishHenshin summons or equips the armor and hands
 * out the form weapon; at lockTicks the hand is restored, the state dropped and the animation
 * stopped. Each state restores the hand at most once, whichever path gets there first.
 */
package com.example.generichenshin.kabuto;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.config.HenshinTimingConfig;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.service.ArmorService;
import com.example.generichenshin.service.PenaltyService;
import com.example.generichenshin.service.WeaponService;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Kabuto 变身定帧控制器。
 *
 * <p>行为与 {@link com.example.generichenshin.faiz.FaizHenshinController} 对称：
 * 调用 {@link #tryHenshin} 后，本控制器以 tick 计数接管变身流程，按
 * {@code HenshinTimingConfig.rider("kabuto")} 的定帧在 armorAppearTick 唤出
 * Kabuto 盔甲，并在 lockTicks 后释放锁定。
 */
public final class KabutoHenshinController {

	/** 已激活的定帧状态（按玩家 UUID）。 */
	private static final Map<UUID, HenshinState> ACTIVE = new ConcurrentHashMap<>();

	/** 变身过程中临时放入主手的道具（解析一次后复用）。 */
	private static volatile ItemStack HENSHIN_PROP;
	/**
	 * Flipped to true before HENSHIN_PROP is assigned; after that the lookup never runs again,
	 * even when the item was absent.
	 */
	private static volatile boolean HENSHIN_PROP_RESOLVED;

	private KabutoHenshinController() {
	}

	/**
	 * Looks up the prop once; a null or air result is stored as ItemStack.EMPTY, and tryHenshin
	 * then makes no hand swap.
	 */
	private static ItemStack henshinProp() {
		if (!HENSHIN_PROP_RESOLVED) {
			HENSHIN_PROP_RESOLVED = true;
			var item = BuiltInRegistries.ITEM.get(
					ResourceLocation.fromNamespaceAndPath("kamenridercraft", "kabuto_zecter"));
			HENSHIN_PROP = (item == null || item == Items.AIR) ? ItemStack.EMPTY : new ItemStack(item);
		}
		return HENSHIN_PROP;
	}

	/**
	 * 恢复变身前的主手物品（每次变身只执行一次）。
	 *
	 * @param player 服务端玩家实例。
	 */
	public static void restoreMainHand(ServerPlayer player) {
		// Failures are logged as warnings rather than thrown, so the callers go on to remove the
		// state and stop the animation.
		try {
			UUID id = player.getUUID();
			HenshinState s = ACTIVE.get(id);
			// Without state there is nothing to put back; the flag makes the lockTicks call a
			// no-op after the non-initial path in finishHenshin has already restored.
			if (s == null || s.mainHandRestored) {
				return;
			}
			s.mainHandRestored = true;
			ItemStack prop = henshinProp();
			// With propSlot -1 no swap happened, so the inventory is left untouched.
			ItemStack inSlot = s.propSlot < 0 ? ItemStack.EMPTY : player.getInventory().getItem(s.propSlot);
			// Writes prevMainHand back only over the prop or an empty slot; any other item the
			// player placed there is kept instead.
			if (s.propSlot >= 0 && (inSlot.isEmpty() || inSlot.getItem() == prop.getItem())) {
				player.getInventory().setItem(s.propSlot, s.prevMainHand);
			}
		} catch (Throwable e) {
			GenericHenshinMod.LOGGER.warn("KabutoHenshin: restoreMainHand failed: {}", e.toString());
		}
	}

	/**
	 * 尝试触发 Kabuto 变身。
	 *
	 * @param player 服务端玩家实例。
	 * @param isInitial 是否首次变身（决定唤出新盔甲还是从背包装备盔甲）。
	 * @return 已进入或正处于变身流程时返回 true。
	 */
	public static boolean tryHenshin(ServerPlayer player, boolean isInitial) {
		// Returns false with nothing changed if KrcCompat is not ready, the feet item is not a
		// belt, or the lower-cased rider name does not contain "kabuto".
		if (!KrcCompat.ensureInit()) return false;
		ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
		if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) return false;
		String rider = KrcCompat.getRiderName(belt.getItem());
		if (rider == null || !rider.toLowerCase().contains("kabuto")) return false;
		// 已在变身中：跳过
		if (ACTIVE.containsKey(player.getUUID())) return true;

		// Animation and sound go out before the state is built; elapsed ticks count from the
		// tickCount captured below.
		playHenshinAnimation(player, HenshinTimingConfig.rider("kabuto").animationId());
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				net.minecraft.sounds.SoundEvents.BREEZE_IDLE_GROUND,
				net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);

		// Serial is made sure of first, since currentFormId keys the saved form on it.
		String serial = KrcCompat.ensureBeltSerial(belt);
		String formId = currentFormId(player, belt);
		HenshinState state = new HenshinState(isInitial, belt, formId, serial, player.tickCount);

		ItemStack prop = henshinProp();
		// No swap when the prop is empty or already in hand; propSlot then stays -1 and the
		// restore has no effect.
		if (!prop.isEmpty() && player.getMainHandItem().getItem() != prop.getItem()) {
			state.prevMainHand = player.getMainHandItem().copy();
			// The selected index is stored because setItemSlot(MAINHAND) fills that slot; the
			// restore later writes to this index regardless of the current selection.
			state.propSlot = player.getInventory().selected;
			player.setItemSlot(EquipmentSlot.MAINHAND, prop.copy());
		}
		// After this, isActive returns true and tick advances this player.
		ACTIVE.put(player.getUUID(), state);

		if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
			GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} started henshin, lock {}t, initial={}",
					player.getName().getString(), HenshinTimingConfig.rider("kabuto").lockTicks(), isInitial);
		}
		return true;
	}

	/**
	 * 每 tick 推进定帧状态机。
	 *
	 * @param player 服务端玩家实例。
	 */
	public static void tick(ServerPlayer player) {
		UUID id = player.getUUID();
		HenshinState state = ACTIVE.get(id);
		if (state == null) return;
		// Death ends the transformation immediately, with no armor or weapon given.
		if (!player.isAlive()) {
			restoreMainHand(player);
			ACTIVE.remove(id);
			stopHenshinAnimation(player);
			return;
		}
		// For example, a start at tickCount 500 gives elapsed 40 at tickCount 540.
		int elapsed = player.tickCount - state.startTick;
		// Velocity is cleared every tick and hurtMarked set so the zeroed motion is sent to the
		// client, keeping the player locked.
		player.setDeltaMovement(net.minecraft.world.phys.Vec3.ZERO);
		player.hurtMarked = true;
		// 达到唤甲帧：调用 ArmorService 唤出盔甲 / 从背包装备盔甲（按是否初次）
		if (!state.armorSummoned && elapsed >= HenshinTimingConfig.rider("kabuto").armorAppearTick()) {
			// Set before finishHenshin, so a failed or aborted summon does not repeat on later
			// ticks.
			state.armorSummoned = true;
			finishHenshin(player, state);
		}
		// Runs after the armor step, so lockTicks equal to armorAppearTick still summons first;
		// with lockTicks 20 and armorAppearTick 30, the state is gone at elapsed 20 and armor
		// never appears.
		if (elapsed >= HenshinTimingConfig.rider("kabuto").lockTicks()) {
			restoreMainHand(player);
			ACTIVE.remove(id);
			stopHenshinAnimation(player);
		}
	}

	/**
	 * 查询玩家是否处于本控制器维护的 Kabuto 变身定帧中。
	 *
	 * @param playerId 玩家 UUID。
	 * @return 处于定帧中时返回 true。
	 */
	public static boolean isActive(UUID playerId) {
		return ACTIVE.containsKey(playerId);
	}

	/**
	 * 清理玩家的变身状态。
	 *
	 * @param playerId 玩家 UUID。
	 */
	public static void clear(UUID playerId) {
		// Drops only the state; the prop is left in hand and the animation keeps playing on
		// clients.
		ACTIVE.remove(playerId);
	}

	/** 定帧完成后唤出 Kabuto 盔甲并发放 Kabuto 武器。 */
	private static void finishHenshin(ServerPlayer player, HenshinState state) {
		// A belt removed since tryHenshin is caught here by re-reading the feet slot, which aborts
		// the transformation.
		ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
		if (belt.isEmpty() || !KrcCompat.isBelt(belt.getItem())) {
			GenericHenshinMod.LOGGER.debug("KabutoHenshin: belt removed during henshin, abort");
			restoreMainHand(player);
			ACTIVE.remove(player.getUUID());
			stopHenshinAnimation(player);
			return;
		}
		player.level().playSound(null, player.getX(), player.getY(), player.getZ(),
				net.minecraft.sounds.SoundEvents.CONDUIT_ACTIVATE,
				net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
		if (player.level() instanceof ServerLevel level) {
			level.sendParticles(net.minecraft.core.particles.ParticleTypes.GLOW,
					player.getX(), player.getY() + 1, player.getZ(), 40, 0.5, 0.6, 0.5, 0.05);
		}
		// A non-null warning is shown and returns early, skipping belt marking, weapon and
		// transform line; the state remains until lockTicks.
		Component warn;
		if (state.isInitial) {
			warn = ArmorService.summonArmor(player, belt.getItem());
			if (warn != null) {
				player.sendSystemMessage(warn);
				return;
			}
			// Reached only after summonArmor succeeds.
			KrcCompat.markBeltUsed(belt);
		} else {
			// Restores the original item before equipFromInventory scans the inventory; the
			// lockTicks restore is then skipped by the flag.
			restoreMainHand(player);
			warn = ArmorService.equipFromInventory(player, belt.getItem());
			if (warn != null) {
				player.sendSystemMessage(warn);
				return;
			}
		}
		WeaponService.giveFormWeapon(player, state.serial, state.formId);
		PenaltyService.maybePlayTransformLine(player);
		if (GenericHenshinMod.LOGGER.isDebugEnabled()) {
			GenericHenshinMod.LOGGER.debug("KabutoHenshin: {} finished, armor summoned", player.getName().getString());
		}
	}

	/**
	 * Uses the last saved form for this player and serial; null or empty falls back to the belt's
	 * first base form, and "" if there is none.
	 */
	private static String currentFormId(ServerPlayer player, ItemStack belt) {
		String serial = KrcCompat.ensureBeltSerial(belt);
		String form = HenshinConfig.lastForm(player.getUUID(), serial);
		if (form == null || form.isEmpty()) {
			var forms = KrcCompat.getBeltBaseFormIds(belt.getItem());
			return forms.isEmpty() ? "" : forms.get(0);
		}
		return form;
	}

	/**
	 * Broadcast to all players in the dimension; nothing is sent outside a server level.
	 */
	private static void playHenshinAnimation(ServerPlayer player, String animationId) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		PacketDistributor.sendToPlayersInDimension(level,
				new PlayerAnimationPacket(player.getId(), animationId));
	}

	private static void stopHenshinAnimation(ServerPlayer player) {
		if (!(player.level() instanceof ServerLevel level)) {
			return;
		}
		PacketDistributor.sendToPlayersInDimension(level,
				new StopPlayerAnimationPacket(player.getId()));
	}

	private static final class HenshinState {
		final boolean isInitial;
		final ItemStack belt;
		final String formId;
		final String serial;
		/**
		 * Captured tickCount at start; elapsed is tickCount minus this value.
		 */
		final int startTick;
		boolean armorSummoned;
		ItemStack prevMainHand = ItemStack.EMPTY;
		/**
		 * -1 when no prop swap was made, else the hotbar slot that gets prevMainHand back.
		 */
		int propSlot = -1;
		/**
		 * Flipped by the first restore so any later restore call for this state does nothing.
		 */
		boolean mainHandRestored;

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
