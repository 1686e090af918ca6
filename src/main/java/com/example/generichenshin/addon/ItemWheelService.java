/*
 * Runs the server side of a per-form item wheel: saving the held item, using a saved item,
 * deleting one, and keeping clients in sync. Server start points ItemWheelData at the world root
 * and loads it, and server stop flushes it. Login and any change in the feet slot push a sync to
 * that player, and logout calls clearPlayer. handleAction routes client action strings to the
 * save, use and delete methods. Each of these resolves a belt serial and a form id from the worn
 * boots, and uses that pair with the player to reach a list in ItemWheelData.
 */
package com.example.generichenshin.addon;

import com.example.generichenshin.addon.network.ItemWheelNetwork;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.PenaltyService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * アイテムホイールのサーバー側処理
 */
public final class ItemWheelService {

    /**
     * The logger name is the same string that OptimizationService uses, so both classes log under
     * one category.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");

    private ItemWheelService() {}

    // ==================== ワールドイベント ====================

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The world root path is passed to ItemWheelData before load is called.
        ItemWheelData.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        ItemWheelData.load();
    }

    @SubscribeEvent
    public static void onServerStopping(ServerStoppingEvent event) {
        ItemWheelData.flush();
    }

    /**
     * A freshly joined player gets the stored wheel data at once, before asking for it.
     */
    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            ItemWheelNetwork.sendSync(player);
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // プレイヤーのクールダウンを解放（ホイールのリストは保持）
            ItemWheelData.clearPlayer(player);
        }
    }

    @SubscribeEvent
    public static void onLivingEquipmentChange(
            net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent event) {
        // Only feet-slot changes matter here, since the belt serial and form id that select a list
        // are read from the boots.
        if (event.getSlot() != EquipmentSlot.FEET) return;
        if (event.getEntity() instanceof ServerPlayer sp) {
            // ブーツの変更でホイールのデータを再同期
            ItemWheelNetwork.sendSync(sp);
        }
    }

    // ==================== アクション処理 ====================

    public static void handleAction(ServerPlayer player, String action, int index) {
        // When the wheel is disabled or there is no player, every action is ignored. An unknown
        // action string matches no branch and also does nothing.
        if (!ItemWheelConfig.isEnabled() || player == null) return;

        if ("save".equals(action)) {
            saveCurrentItem(player);
        } else if ("use".equals(action)) {
            useSavedItem(player, index);
        } else if ("delete".equals(action)) {
            deleteSavedItem(player, index);
        } else if ("request".equals(action)) {
            ItemWheelNetwork.sendSync(player);
        }
    }

    public static void saveCurrentItem(ServerPlayer player) {
        // ペナルティによる装着ロック中は保存不可
        if (PenaltyService.isEquipLocked(player)) {
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.equip_locked"));
            return;
        }
        // The held stack is read after the equip-lock check, so a locked player gets only the lock
        // message.
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) {
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.empty_hand"));
            return;
        }

        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        // Save needs both a serial and a resolved form id. Missing boots, or boots that are not a
        // belt, give a null form id and the no_form message.
        String serial = KrcCompat.ensureBeltSerial(boots);
        String formId = currentFormId(player, boots);
        if (serial == null || formId == null) {
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.no_form"));
            return;
        }

        // A copy is passed in, so the stored entry and the stack in the player's hand stay
        // separate objects. A sync and the saved message follow only if addItem reports success.
        if (ItemWheelData.addItem(player, serial, formId, held.copy())) {
            ItemWheelNetwork.sendSync(player);
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.saved",
                            held.getHoverName()));
        } else {
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.save_failed"));
        }
    }

    public static void useSavedItem(ServerPlayer player, int slotIndex) {
        // ペナルティによる装着ロック中は使用不可
        if (PenaltyService.isEquipLocked(player)) {
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.equip_locked"));
            return;
        }
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(boots);
        String formId = currentFormId(player, boots);
        // Unlike save, a missing belt or form ends use silently, with no message to the player.
        if (serial == null || formId == null) return;

        List<SavedItemEntry> entries = ItemWheelData.getList(player, serial, formId);
        // The index comes from the client, so it is bounds-checked. For example, with 3 entries,
        // index 3 or -1 returns without doing anything.
        if (slotIndex < 0 || slotIndex >= entries.size()) return;

        SavedItemEntry entry = entries.get(slotIndex);
        if (entry == null || entry.itemId == null) return;

        ItemStack savedItem = ItemWheelData.loadStack(player, entry);
        if (savedItem.isEmpty()) {
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.invalid_item"));
            return;
        }

        // バニラまたはMOD クールダウンチェック
        if (player.getCooldowns().isOnCooldown(savedItem.getItem())) return;
        // Two cooldowns block use: the vanilla cooldown of the item type, and the wheel's own
        // cooldown per serial, form and item id.
        if (ItemWheelData.isOnCooldown(player, serial, formId, entry.itemId)) return;

        // The wheel cooldown is set before the item is used. A use that throws still uses up the
        // cooldown.
        ItemWheelData.setCooldown(player, serial, formId, entry.itemId);

        // スロット替え→use→復元
        ItemStack originalHeld = player.getMainHandItem();
        // A copy of the saved stack goes into the main hand for the length of the use call. The
        // finally block puts the original stack back, even if use throws.
        player.setItemInHand(InteractionHand.MAIN_HAND, savedItem.copy());
        try {
            savedItem.use(player.level(), player, InteractionHand.MAIN_HAND);
        } catch (Throwable t) {
            // Any Throwable is caught and only logged, so one broken item cannot abort the action.
            LOGGER.warn("Failed to use saved item {}: {}", entry.itemId, t.toString());
        } finally {
            player.setItemInHand(InteractionHand.MAIN_HAND, originalHeld);
        }

        // Runs after the original hand item is restored, whatever the use call returned.
        ItemWheelData.applyCooldownEffect(player, savedItem.getItem());
    }

    public static void deleteSavedItem(ServerPlayer player, int slotIndex) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(boots);
        String formId = currentFormId(player, boots);
        if (serial == null || formId == null) return;

        // A sync and the deleted message go out only when removeItem reports success. A failed
        // delete gives no feedback.
        if (ItemWheelData.removeItem(player, serial, formId, slotIndex)) {
            ItemWheelNetwork.sendSync(player);
            player.sendSystemMessage(
                    Component.translatable("message.generic_henshin_item_wheel.deleted"));
        }
    }

    // ==================== 外部向けAPI ====================

    /**
     * 現在のフォームIDを取得
     */
    public static String currentFormId(ServerPlayer player, ItemStack boots) {
        // Resolution order is as follows. Empty or non-belt boots give null. Next comes the last
        // form HenshinConfig recorded for this player and serial, if it still checks as valid.
        // Otherwise the first base form id of the belt is used, or null if the belt has none.
        if (boots == null || boots.isEmpty() || !KrcCompat.isBelt(boots.getItem())) return null;
        String serial = KrcCompat.ensureBeltSerial(boots);
        String last = HenshinConfig.lastForm(player.getUUID(), serial);
        if (last != null && isValidForm(last)) return last;
        List<String> ids = KrcCompat.getBeltBaseFormIds(boots.getItem());
        return ids.isEmpty() ? null : ids.get(0);
    }

    /**
     * 保存済みアイテムのリスト（ItemStack）を取得
     */
    public static List<ItemStack> getCurrentItems(ServerPlayer player) {
        // Returns a new empty list when no belt or form resolves. Entries whose stack fails to
        // load are dropped, so list positions can differ from the entry indices used by use and
        // delete. For example, with entries [a, invalid, b] the result is [a, b], and slot 1 in
        // the entries is the invalid one.
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        String serial = KrcCompat.ensureBeltSerial(boots);
        String formId = currentFormId(player, boots);
        if (serial == null || formId == null) return new ArrayList<>();

        List<SavedItemEntry> entries = ItemWheelData.getList(player, serial, formId);
        List<ItemStack> out = new ArrayList<>();
        for (SavedItemEntry e : entries) {
            ItemStack s = ItemWheelData.loadStack(player, e);
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    // ==================== ヘルパー ====================

    private static boolean isValidForm(String formId) {
        try {
            // A form id is valid only if it parses as a resource location and its registry item
            // passes isFormChangeItem. Any exception, including one from a malformed id, counts as
            // invalid.
            net.minecraft.world.item.Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
            return item != null && KrcCompat.isFormChangeItem(item);
        } catch (Exception ignore) {
            return false;
        }
    }
}
