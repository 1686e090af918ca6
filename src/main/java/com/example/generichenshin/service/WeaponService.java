/*
 * Moves each form's weapon in and out of a player's inventory when the form changes, keeping one
 * saved stack per player, belt serial and form. A form switch strips every item marked as summoned
 * by the current belt and stores each under the form id it carries. It then restores the new
 * form's saved stack and creates any other configured item ids. Saved stacks are held in memory
 * and also written to the config as Base64 of compressed NBT, so they can be rebuilt after the
 * memory copy is gone. Saving the held item replaces both the form's stored stack and its
 * configured mapping.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Per-form summoned weapon management.
 *
 * Summoned weapons are tagged with KrcCompat.markSummoned and recognised with
 * KrcCompat.isSummonedWeapon, keyed by belt serial and form id.
 */
public final class WeaponService {
    private WeaponService() {}

    /**
     * Player UUID to a map keyed "beltSerial|formId" holding a private copy of that form's saved
     * weapon stack.
     */
    private static final Map<UUID, Map<String, ItemStack>> FORM_WEAPON_STACKS = new ConcurrentHashMap<>();
    /**
     * Player UUID to inventory slot indices where placeWeapon put summoned stacks; these slots are
     * checked first, but the full inventory scan still runs after them.
     */
    private static final Map<UUID, Set<Integer>> SUMMONED_SLOT_CACHE = new ConcurrentHashMap<>();

    public static void swapWeaponsForForm(ServerPlayer player, String beltSerial, String oldForm, String newForm) {
        // A null oldForm, as on a first transform, still gives the weapon; only a repeat of the
        // same form does nothing.
        if (oldForm != null && oldForm.equals(newForm)) return;
        giveFormWeapon(player, beltSerial, newForm);
    }

    /** Remove all summoned weapons for this belt, then give the form's stored and mapped weapons. */
    public static void giveFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        if (beltSerial == null || formId == null) return;
        // Removal runs before the restore so the outgoing form's weapon is stored under its own
        // form id and is not left in the inventory next to the new one.
        rememberAndRemoveAllSummoned(player, beltSerial);
        // Restore the saved snapshot for this form first, then summon mapped ids not already given.
        Set<String> summonedIds = new HashSet<>();
        ItemStack saved = loadStoredWeapon(player, beltSerial, formId);
        if (saved != null && !saved.isEmpty()) {
            // Marks the restored stack if needed so the next swap's removal pass recognises it as
            // this belt's.
            if (!KrcCompat.isSummonedWeapon(saved)) KrcCompat.markSummoned(saved, formId, beltSerial);
            // Recording the id stops a mapped entry from duplicating the restored stack: with a
            // stored iron sword and a mapping of ["minecraft:iron_sword", "minecraft:shield"],
            // only the shield is summoned.
            summonedIds.add(BuiltInRegistries.ITEM.getKey(saved.getItem()).toString());
            placeWeapon(player, saved);
        }
        List<String> mapped = HenshinConfig.weaponMappings().get(formId);
        if (mapped != null) {
            for (String itemId : mapped) {
                if (summonedIds.contains(itemId)) continue;
                summonWeapon(player, itemId, formId, beltSerial);
            }
        }
    }

    public static void captureWeapon(ServerPlayer player, String beltSerial, String formId) {
        // formId is not used here; each removed stack is stored under the form id marked on it.
        if (beltSerial == null) return;
        rememberAndRemoveAllSummoned(player, beltSerial);
    }

    private static void rememberAndRemoveAllSummoned(ServerPlayer player, String beltSerial) {
        List<ItemStack> removed = new ArrayList<>();
        Inventory inv = player.getInventory();

        Set<Integer> cached = SUMMONED_SLOT_CACHE.get(player.getUUID());
        if (cached != null) {
            // Iterates a copy because slots are removed from the cached set inside the loop.
            for (Integer slot : new ArrayList<>(cached)) {
                if (slot != null && slot >= 0 && slot < inv.getContainerSize()) {
                    ItemStack st = inv.getItem(slot);
                    if (isCurrentBeltSummoned(st, beltSerial)) {
                        removed.add(st);
                        inv.setItem(slot, ItemStack.EMPTY);
                    }
                }
                // Each cached slot is dropped whether or not it still held a summoned item, so the
                // cache only covers placements made after this pass.
                cached.remove(slot);
            }
            if (cached.isEmpty()) SUMMONED_SLOT_CACHE.remove(player.getUUID());
        }

        // The full scan also catches summoned items the player moved away from their cached slot.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack st = inv.getItem(i);
            if (isCurrentBeltSummoned(st, beltSerial)) {
                removed.add(st);
                inv.setItem(i, ItemStack.EMPTY);
            }
        }

        // Both hands are checked separately as well.
        ItemStack main = player.getMainHandItem();
        if (isCurrentBeltSummoned(main, beltSerial)) {
            removed.add(main);
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        }
        ItemStack off = player.getOffhandItem();
        if (isCurrentBeltSummoned(off, beltSerial)) {
            removed.add(off);
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        }

        // Storing happens after all removal; if two removed stacks carry the same form id, the
        // later one overwrites the earlier. Stacks with no form mark are removed but not stored.
        for (ItemStack st : removed) {
            String formId = KrcCompat.getSummonedFormId(st);
            if (formId != null) storeWeapon(player, beltSerial, formId, st);
        }
    }

    /** Move non-summoned hand items into the inventory, dropping them if it is full. */
    private static void moveHandNonSummonedToInventory(ServerPlayer player, String beltSerial) {
        ItemStack main = player.getMainHandItem();
        // The hand is emptied before the add so the stack never sits in two places; if add reports
        // it could not take the stack, it is dropped.
        if (!main.isEmpty() && !isCurrentBeltSummoned(main, beltSerial)) {
            player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(main)) player.drop(main, false);
        }
        ItemStack off = player.getOffhandItem();
        if (!off.isEmpty() && !isCurrentBeltSummoned(off, beltSerial)) {
            player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
            if (!player.getInventory().add(off)) player.drop(off, false);
        }
    }

    /**
     * Unlike rememberAndRemoveAllSummoned, matching copies are discarded without being stored.
     */
    private static void removeFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (isFormWeapon(inv.getItem(i), beltSerial, formId)) inv.setItem(i, ItemStack.EMPTY);
        }
        if (isFormWeapon(player.getMainHandItem(), beltSerial, formId)) player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        if (isFormWeapon(player.getOffhandItem(), beltSerial, formId)) player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
    }

    private static void placeWeapon(ServerPlayer player, ItemStack stack) {
        // With an empty main hand the stack goes into the selected hotbar slot, and that slot
        // index is cached.
        if (player.getMainHandItem().isEmpty()) {
            player.setItemInHand(InteractionHand.MAIN_HAND, stack);
            SUMMONED_SLOT_CACHE.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(player.getInventory().selected);
        } else if (!player.getInventory().add(stack)) {
            // A stack dropped because the inventory is full gets no cached slot.
            player.drop(stack, false);
        } else {
            recordSummonedSlot(player, stack);
        }
    }

    private static void recordSummonedSlot(ServerPlayer player, ItemStack ref) {
        Inventory inv = player.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            // Identity comparison finds the exact object add placed; if no slot holds that object,
            // nothing is recorded.
            if (inv.getItem(i) == ref) {
                SUMMONED_SLOT_CACHE.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).add(i);
                return;
            }
        }
    }

    private static void summonWeapon(ServerPlayer player, String itemId, String formId, String beltSerial) {
        try {
            // A malformed id throws here and is caught below, so a bad config entry skips only
            // that weapon.
            ResourceLocation rl = ResourceLocation.parse(itemId);
            Item item = BuiltInRegistries.ITEM.get(rl);
            // Unknown ids resolve to the registry's default item, so a match against it means the
            // id is not registered.
            if (item == null || item == BuiltInRegistries.ITEM.get(BuiltInRegistries.ITEM.getDefaultKey())) {
                GenericHenshinMod.LOGGER.warn("Unknown weapon id: {}", itemId);
                return;
            }
            ItemStack stack = new ItemStack(item);
            KrcCompat.markSummoned(stack, formId, beltSerial);
            placeWeapon(player, stack);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("summonWeapon failed for {}: {}", itemId, t.toString());
        }
    }

    /**
     * Saves the held weapon as this form's weapon and maps the form to its item id.
     * Returns the new weapon item id (for chat feedback), or CLEARED_MARK when nothing
     * saveable is held and the form's weapon was cleared, or "" when it could not be cleared.
     */
    public static String saveCurrentFormWeapons(ServerPlayer player, String beltSerial, String formId) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        ItemStack picked;
        boolean fromMain = true;

        // The main hand is preferred; another form's or belt's summoned weapon in the main hand
        // makes the off hand the candidate.
        picked = pickSaveable(main, beltSerial, formId);
        if (picked != null) fromMain = true;
        else {
            picked = pickSaveable(off, beltSerial, formId);
            fromMain = false;
        }
        // Nothing saveable held -> clear the form's weapon.
        if (picked == null) {
            clearFormWeapon(player, beltSerial, formId);
            // CLEARED_MARK is returned only when both keys were present and the clear could
            // actually run.
            return beltSerial == null || formId == null ? "" : CLEARED_MARK;
        }

        // Move item out, remove all old form-weapon copies, then place the snapshot.
        if (fromMain) player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        else player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        // The picked stack is already out of the hand, so this pass removes only other copies of
        // the form's weapon and not the one being saved.
        removeFormWeapon(player, beltSerial, formId);

        // Re-marking tags a plain item as this form and belt's summoned weapon, so later swaps
        // will capture it.
        KrcCompat.markSummoned(picked, formId, beltSerial);
        if (fromMain) player.setItemInHand(InteractionHand.MAIN_HAND, picked);
        else player.setItemInHand(InteractionHand.OFF_HAND, picked);

        // Store the full saved stack for later swaps; config mapping remains only a fallback id.
        if (beltSerial != null) storeWeapon(player, beltSerial, formId, picked);
        // The mapping is replaced by this single id, dropping any other ids previously mapped to
        // the form.
        String itemId = BuiltInRegistries.ITEM.getKey(picked.getItem()).toString();
        List<String> list = new ArrayList<>();
        list.add(itemId);
        HenshinConfig.setWeaponMapping(formId, list);
        return itemId;
    }

    /**
     * Sentinel returned by saveCurrentFormWeapons when the form's weapon was cleared instead of
     * saved.
     */
    public static final String CLEARED_MARK = "__CLEARED__";

    private static ItemStack pickSaveable(ItemStack s, String beltSerial, String formId) {
        if (s == null || s.isEmpty()) return null;
        // Plain items and this form's own summoned weapons are saveable; summoned weapons of
        // another form or belt are not.
        if (KrcCompat.isSummonedWeapon(s) && !isFormWeapon(s, beltSerial, formId)) return null;
        return s;
    }

    private static void clearFormWeapon(ServerPlayer player, String beltSerial, String formId) {
        if (beltSerial == null || formId == null) return;
        FORM_WEAPON_STACKS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>())
                .remove(beltSerial + "|" + formId);
        // The config key includes the UUID because config entries are shared across players, while
        // the in-memory map is already split per player.
        HenshinConfig.removeFormWeaponB64(key(player.getUUID(), beltSerial, formId));
        HenshinConfig.setWeaponMapping(formId, null);
        removeFormWeapon(player, beltSerial, formId);
    }

    private static boolean isFormWeapon(ItemStack s, String beltSerial, String formId) {
        if (!KrcCompat.isSummonedWeapon(s)) return false;
        String markedForm = KrcCompat.getSummonedFormId(s);
        // A missing form or belt mark counts as a match; formId must be non-null whenever the
        // stack carries a form mark.
        if (markedForm != null && !formId.equals(markedForm)) return false;
        String markedBelt = KrcCompat.getSummonedBeltSerial(s);
        return markedBelt == null || markedBelt.equals(beltSerial);
    }

    private static boolean isCurrentBeltSummoned(ItemStack s, String beltSerial) {
        if (!KrcCompat.isSummonedWeapon(s)) return false;
        String markedBelt = KrcCompat.getSummonedBeltSerial(s);
        // A missing belt mark counts as this belt's; beltSerial must be non-null whenever the
        // stack carries a belt mark.
        return markedBelt == null || beltSerial.equals(markedBelt);
    }

    private static String key(UUID uuid, String beltSerial, String formId) {
        // Produces "uuid|beltSerial|formId", the config key for a stored weapon.
        return uuid + "|" + beltSerial + "|" + formId;
    }

    private static void storeWeapon(ServerPlayer player, String beltSerial, String formId, ItemStack stack) {
        Map<String, ItemStack> byForm = FORM_WEAPON_STACKS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        // A copy is kept so later changes to the live stack do not alter the snapshot; if the
        // config write below fails, this memory copy still stands.
        byForm.put(beltSerial + "|" + formId, stack.copy());
        try {
            CompoundTag tag = (CompoundTag) stack.save(player.registryAccess());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, baos);
            String b64 = Base64.getEncoder().encodeToString(baos.toByteArray());
            HenshinConfig.setFormWeaponB64(key(player.getUUID(), beltSerial, formId), b64);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("storeWeapon nbt failed for {}: {}", formId, t.toString());
        }
    }

    private static ItemStack loadStoredWeapon(ServerPlayer player, String beltSerial, String formId) {
        Map<String, ItemStack> byForm = FORM_WEAPON_STACKS.computeIfAbsent(player.getUUID(), k -> new ConcurrentHashMap<>());
        ItemStack cached = byForm.get(beltSerial + "|" + formId);
        // The memory copy is returned as a fresh copy so the placed stack never aliases the cached
        // one.
        if (cached != null && !cached.isEmpty()) return cached.copy();
        String b64 = HenshinConfig.getFormWeaponB64(key(player.getUUID(), beltSerial, formId));
        if (b64 == null) return null;
        try {
            byte[] raw = Base64.getDecoder().decode(b64);
            // The accounter caps the read at 2097152 bytes (2 MiB).
            CompoundTag tag = NbtIo.readCompressed(new ByteArrayInputStream(raw), NbtAccounter.create(2097152L));
            ItemStack parsed = ItemStack.parse(player.registryAccess(), tag).orElse(ItemStack.EMPTY);
            // An unparseable or empty result returns null and is not cached.
            if (parsed.isEmpty()) return null;
            // Caching the parsed stack means later loads skip decoding.
            byForm.put(beltSerial + "|" + formId, parsed.copy());
            return parsed;
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("loadStoredWeapon failed for {}: {}", formId, t.toString());
            return null;
        }
    }

    public static void clearPlayer(UUID uuid) {
        // Only memory is cleared; the Base64 entries in the config remain, so loadStoredWeapon can
        // rebuild the stacks later.
        FORM_WEAPON_STACKS.remove(uuid);
        SUMMONED_SLOT_CACHE.remove(uuid);
    }

    public static void clearAll() {
        // Drops every player's saved stacks and slot caches from memory; config entries are
        // untouched.
        FORM_WEAPON_STACKS.clear();
        SUMMONED_SLOT_CACHE.clear();
    }
}
