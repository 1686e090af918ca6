/*
 * Draws a HUD overlay near the bottom-left corner showing the item currently selected in the item
 * wheel, registered as a GUI layer drawn above all others. Each frame it reads the wheel state
 * from ItemWheelClient and draws nothing unless the wheel or delete mode is active and the item
 * list is non-empty.
 */
package com.example.generichenshin.addon.client;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

public final class ItemWheelHud {

    private ItemWheelHud() {
    }

    public static void registerGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(
                ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "hud"),
                ItemWheelHud::render
        );
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        if (!ItemWheelClient.isActive() && !ItemWheelClient.isDeleteActive()) {
            return;
        }
        List<ItemStack> items = ItemWheelClient.getItems();
        if (items.isEmpty()) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        Font font = minecraft.font;
        int selIdx = ItemWheelClient.getSelectedIndex();
        // Skips drawing when the selected index is out of range, such as -1 or exactly
        // items.size().
        if (selIdx >= 0 && selIdx < items.size()) {
            ItemStack sel = items.get(selIdx);
            int x = 4;
            // Anchors the block 40 scaled pixels above the bottom edge, so the icon, name and
            // counter rows sit at y+2, y+4 and y+14.
            int y = minecraft.getWindow().getGuiScaledHeight() - 40;
            graphics.renderItem(sel, x, y + 2);
            graphics.drawString(font, sel.getHoverName(), x + 20, y + 4, 0xFFFFFF);
            // Shows a one-based position, so index 0 of 3 items reads "1/3".
            graphics.drawString(font, (selIdx + 1) + "/" + items.size(), x + 20, y + 14, 0xAAAAAA);
            if (ItemWheelClient.isDeleteActive()) {
                // The red delete-mode label sits 10 pixels above the block.
                graphics.drawString(font, "删除", x, y - 10, 0xFF5555);
            }
        }
    }
}
