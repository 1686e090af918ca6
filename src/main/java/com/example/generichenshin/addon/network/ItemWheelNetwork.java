/*
 * Registers the wheel's two payloads under one versioned namespace and builds the list sync for a
 * player. sendSync reads the belt in the feet slot and asks ItemWheelService for the current form
 * id and items. It then sends them to that player only.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.addon.ItemWheelService;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class ItemWheelNetwork {

    private ItemWheelNetwork() {
    }

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // Both payloads share the namespace and the version string "1".
        PayloadRegistrar registrar = event.registrar("generic_henshin_item_wheel").versioned("1");
        // The list sync goes only to the client and the action only to the server, so each handler
        // receives a single direction.
        registrar.playToClient(
                ItemWheelListSyncPacket.TYPE,
                ItemWheelListSyncPacket.STREAM_CODEC,
                ItemWheelListSyncPacket::handle
        );
        registrar.playToServer(
                ItemWheelActionPacket.TYPE,
                ItemWheelActionPacket.STREAM_CODEC,
                ItemWheelActionPacket::handle
        );
    }

    /**
     * A null player is a no-op.
     */
    public static void sendSync(ServerPlayer player) {
        if (player == null) {
            return;
        }
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        String formId = ItemWheelService.currentFormId(player, belt);
        // A null form id is normalised to "" because the UTF-8 string codec needs a value to
        // write.
        if (formId == null) {
            formId = "";
        }
        List<ItemStack> items = ItemWheelService.getCurrentItems(player);
        PacketDistributor.sendToPlayer(player, new ItemWheelListSyncPacket(formId, items));
    }
}
