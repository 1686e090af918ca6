/*
 * Puts a belt's linked helmet, chestplate and leggings, looked up through KrcCompat, into a server
 * player's head, chest and legs slots, checks whether they are worn, and moves them out again.
 * Both equip paths return null without acting when PenaltyService reports the player equip-locked.
 * They return a translatable message when the belt lacks a full set or a slot cannot be filled,
 * and null on success. summonArmor creates fresh stacks, while equipFromInventory takes one item
 * per slot from the player's inventory. Each path that changes slots marks the inventory changed
 * and broadcasts the open menu so the client sees the result.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Static-only helper; the private constructor blocks instances.
 */
public final class ArmorService {
	private ArmorService() {
	}

	/**
	 * Checks all three slots before equipping any, so a blocked slot leaves the player unchanged;
	 * for example, wearing some other helmet fails the HEAD check and returns the blocked message
	 * naming the belt's helmet.
	 */
	public static Component summonArmor(ServerPlayer player, Item beltItem) {
		if (PenaltyService.isEquipLocked(player)) {
			return null;
		}

		Item helmet = KrcCompat.getBeltHelmet(beltItem);
		Item chest = KrcCompat.getBeltChestplate(beltItem);
		Item legs = KrcCompat.getBeltLeggings(beltItem);
		if (helmet == null || chest == null || legs == null) {
			return Component.translatable("message.generic_henshin.no_belt");
		}

		if (!canUseSlot(player, EquipmentSlot.HEAD, helmet)) {
			return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(helmet));
		}
		if (!canUseSlot(player, EquipmentSlot.CHEST, chest)) {
			return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(chest));
		}
		if (!canUseSlot(player, EquipmentSlot.LEGS, legs)) {
			return Component.translatable("message.generic_henshin.belt_slot_blocked", itemName(legs));
		}

		// Slots that already hold the matching piece are left as they are, so summoning again does
		// not add extra stacks.
		equipIfEmpty(player, EquipmentSlot.HEAD, helmet);
		equipIfEmpty(player, EquipmentSlot.CHEST, chest);
		equipIfEmpty(player, EquipmentSlot.LEGS, legs);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		return null;
	}

	/**
	 * True only when each of the three slots holds exactly the belt's item; a belt without a full
	 * set counts as not worn.
	 */
	public static boolean isWearingFullArmor(ServerPlayer player, Item beltItem) {
		Item helmet = KrcCompat.getBeltHelmet(beltItem);
		Item chest = KrcCompat.getBeltChestplate(beltItem);
		Item legs = KrcCompat.getBeltLeggings(beltItem);
		if (helmet == null || chest == null || legs == null) {
			return false;
		}
		return isSlotWearing(player, EquipmentSlot.HEAD, helmet)
			&& isSlotWearing(player, EquipmentSlot.CHEST, chest)
			&& isSlotWearing(player, EquipmentSlot.LEGS, legs);
	}

	/**
	 * Empties head, chest and legs whatever they hold; beltItem is not read and the feet slot is
	 * not touched.
	 */
	public static void unequipArmorToInventory(ServerPlayer player, Item beltItem) {
		unequipSlot(player, EquipmentSlot.HEAD);
		unequipSlot(player, EquipmentSlot.CHEST);
		unequipSlot(player, EquipmentSlot.LEGS);
		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
	}

	/**
	 * Works through head, chest and legs in that order and stops at the first message; a slot
	 * already holding the needed item is skipped.
	 */
	public static Component equipFromInventory(ServerPlayer player, Item beltItem) {
		if (PenaltyService.isEquipLocked(player)) {
			return null;
		}

		Item helmet = KrcCompat.getBeltHelmet(beltItem);
		Item chest = KrcCompat.getBeltChestplate(beltItem);
		Item legs = KrcCompat.getBeltLeggings(beltItem);
		if (helmet == null || chest == null || legs == null) {
			return Component.translatable("message.generic_henshin.no_belt");
		}

		Component helmetResult = equipSlotFromInventory(player, EquipmentSlot.HEAD, helmet);
		if (helmetResult != null) {
			return helmetResult;
		}
		Component chestResult = equipSlotFromInventory(player, EquipmentSlot.CHEST, chest);
		if (chestResult != null) {
			return chestResult;
		}
		Component legsResult = equipSlotFromInventory(player, EquipmentSlot.LEGS, legs);
		if (legsResult != null) {
			return legsResult;
		}

		player.getInventory().setChanged();
		player.containerMenu.broadcastChanges();
		return null;
	}

	/**
	 * A non-empty slot is never overwritten, even when it holds a different item, which is why
	 * summonArmor runs canUseSlot first.
	 */
	private static void equipIfEmpty(ServerPlayer player, EquipmentSlot slot, Item item) {
		if (player.getItemBySlot(slot).isEmpty()) {
			player.setItemSlot(slot, new ItemStack(item));
		}
	}

	private static boolean isSlotWearing(ServerPlayer player, EquipmentSlot slot, Item expected) {
		ItemStack current = player.getItemBySlot(slot);
		return !current.isEmpty() && current.getItem() == expected;
	}

	/**
	 * An empty slot, or one already holding the expected item, counts as usable.
	 */
	private static boolean canUseSlot(ServerPlayer player, EquipmentSlot slot, Item expected) {
		ItemStack current = player.getItemBySlot(slot);
		return current.isEmpty() || current.getItem() == expected;
	}

	/**
	 * Stacks the inventory will not take are dropped at the player instead, and the slot is
	 * cleared in both cases.
	 */
	private static void unequipSlot(ServerPlayer player, EquipmentSlot slot) {
		ItemStack current = player.getItemBySlot(slot);
		if (current.isEmpty()) {
			return;
		}
		if (player.getInventory().add(current)) {
			player.setItemSlot(slot, ItemStack.EMPTY);
			return;
		}
		player.drop(current, false);
		player.setItemSlot(slot, ItemStack.EMPTY);
	}

	/**
	 * Equips a one-item copy, moves the old slot content out, then shrinks the source by one; a
	 * stack of 3 helmets leaves 2 behind.
	 */
	private static net.minecraft.network.chat.Component equipSlotFromInventory(ServerPlayer player, EquipmentSlot slot, Item needed) {
		ItemStack current = player.getItemBySlot(slot);
		if (!current.isEmpty() && current.getItem() == needed) {
			return null;
		}
		ItemStack found = findInInventory(player.getInventory(), needed);
		if (found.isEmpty()) {
			return Component.translatable("message.generic_henshin.missing_armor", itemName(needed));
		}
		ItemStack equip = found.copy();
		equip.setCount(1);
		unequipSlot(player, slot);
		player.setItemSlot(slot, equip);
		found.shrink(1);
		return null;
	}

	/**
	 * Returns the live first match by slot index, not a copy, so shrinking it changes the
	 * inventory; EMPTY when nothing matches.
	 */
	private static ItemStack findInInventory(Inventory inventory, Item needed) {
		for (int i = 0; i < inventory.getContainerSize(); i++) {
			ItemStack stack = inventory.getItem(i);
			if (!stack.isEmpty() && stack.getItem() == needed) {
				return stack;
			}
		}
		return ItemStack.EMPTY;
	}

	private static net.minecraft.network.chat.Component itemName(Item item) {
		return net.minecraft.network.chat.Component.translatable(item.getDescriptionId());
	}
}
