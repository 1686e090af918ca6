/*
 * Tracks a client-side item wheel and a delete wheel over a list of item stacks that the server
 * pushes through receiveSync. Each client tick reads the keys and Shift, opens a wheel when its
 * key combination is pressed, and on release sends the selected index to the server as a "use" or
 * "delete" action. Shift plus the save key with a filled main hand sends "save" instead. Mouse
 * scrolling moves the selection while either wheel is open. All state is static and shared by the
 * tick, scroll and sync handlers, and the getters read it.
 */
package com.example.generichenshin.addon.client;

import com.example.generichenshin.addon.network.ItemWheelActionPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class ItemWheelClient {

    /**
     * Default key V, but it counts only while Shift is also held.
     */
    private static final KeyMapping WHEEL_HOLD = new KeyMapping(
            "key.generic_henshin_item_wheel.hold",
            InputConstants.KEY_V,
            "key.categories.generic_henshin_item_wheel"
    );

    /**
     * Default key Z; with Shift it saves when the main hand holds an item and opens the delete
     * wheel when the main hand is empty.
     */
    private static final KeyMapping SAVE_KEY = new KeyMapping(
            "key.generic_henshin_item_wheel.save",
            InputConstants.KEY_Z,
            "key.categories.generic_henshin_item_wheel"
    );

    private static boolean active;
    private static boolean deleteActive;
    /**
     * Replaced as a whole by receiveSync; selectedIndex is an index into this list.
     */
    private static List<ItemStack> items = new ArrayList<>();
    private static String currentFormId = "";
    private static int selectedIndex;

    private ItemWheelClient() {
    }

    /**
     * Both mappings are registered only here.
     */
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(WHEEL_HOLD);
        event.register(SAVE_KEY);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post post) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Opening any screen or having no player closes both wheels without sending an action, so
        // a held wheel is cancelled rather than used.
        if (player == null || minecraft.screen != null) {
            active = false;
            deleteActive = false;
            return;
        }

        boolean empty = player.getMainHandItem().isEmpty();
        boolean hold = WHEEL_HOLD.isDown() && Screen.hasShiftDown();
        // Shift + save key with an empty main hand opens the delete wheel instead of saving
        boolean delHold = empty && SAVE_KEY.isDown() && Screen.hasShiftDown();

        // The delete wheel takes priority: it closes the use wheel silently, and selection
        // restarts at 0 only on the tick it opens.
        if (delHold) {
            active = false;
            if (!deleteActive) {
                deleteActive = true;
                selectedIndex = 0;
            }
        } else {
            // Releasing any part of the delete combination (Shift, the key, or the empty hand)
            // sends "delete" for the current index, unless the list is empty.
            if (deleteActive) {
                if (!items.isEmpty()) {
                    PacketDistributor.sendToServer(new ItemWheelActionPacket("delete", selectedIndex));
                }
                deleteActive = false;
            }
        }

        // Each fresh opening of the use wheel starts at index 0; while the delete wheel is open
        // the use wheel cannot open.
        if (!deleteActive && hold && !active) {
            active = true;
            selectedIndex = 0;
        }
        // Letting go of either V or Shift counts as release and sends "use".
        if (active && !hold) {
            if (!items.isEmpty()) {
                PacketDistributor.sendToServer(new ItemWheelActionPacket("use", selectedIndex));
            }
            active = false;
        }

        if ((active || deleteActive) && !items.isEmpty()) {
            // Wraps the index into range, for example 5 with 3 items becomes 2.
            selectedIndex = Math.floorMod(selectedIndex, items.size());
        }

        // consumeClick runs first and always drains a queued click, so a click made with an empty
        // hand or without Shift is used up and sends nothing.
        if (SAVE_KEY.consumeClick() && !empty && Screen.hasShiftDown()) {
            PacketDistributor.sendToServer(new ItemWheelActionPacket("save", 0));
        }
    }

    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        // Reads as (neither wheel open) or (no items).
        if (!active && !deleteActive || items.isEmpty()) {
            return;
        }
        double delta = event.getScrollDeltaY();
        if (delta != 0) {
            // Scrolling up steps +1 and scrolling down steps -1, wrapping around: at index 0 with
            // 4 items, scrolling down gives floorMod(-1, 4) = 3. Cancelling the event keeps the
            // default scroll handling, such as hotbar switching, from running.
            selectedIndex = Math.floorMod(selectedIndex + (delta > 0 ? 1 : -1), items.size());
            event.setCanceled(true);
        }
    }

    /**
     * A null form id becomes "". The list is copied, the selection is reset, and both wheels are
     * closed without sending any action.
     */
    public static void receiveSync(String formId, List<ItemStack> syncedItems) {
        currentFormId = formId == null ? "" : formId;
        items = new ArrayList<>(syncedItems);
        selectedIndex = 0;
        active = false;
        deleteActive = false;
    }

    public static boolean isActive() {
        return active;
    }

    public static boolean isDeleteActive() {
        return deleteActive;
    }

    /**
     * Returns the live list, not a copy.
     */
    public static List<ItemStack> getItems() {
        return items;
    }

    public static int getSelectedIndex() {
        return selectedIndex;
    }
}
