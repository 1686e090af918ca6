/*
 * Server-to-client payload carrying a form id and the item stacks for the wheel. The codec writes
 * the string as UTF-8 and then the stacks with the optional-list codec, which allows empty stacks.
 * handle drops packets that are not client-bound, then on the main thread hands the contents to
 * ItemWheelClient.receiveSync.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.addon.client.ItemWheelClient;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ItemWheelListSyncPacket(String formId, List<ItemStack> items) implements CustomPacketPayload {

    /**
     * This id ties the payload to its registration in ItemWheelNetwork.
     */
    public static final CustomPacketPayload.Type<ItemWheelListSyncPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "list_sync")
    );

    /**
     * The order of fields in composite sets the order on the wire, and both sides decode with this
     * same codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemWheelListSyncPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ItemWheelListSyncPacket::formId,
            ItemStack.OPTIONAL_LIST_STREAM_CODEC, ItemWheelListSyncPacket::items,
            ItemWheelListSyncPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ItemWheelListSyncPacket payload, IPayloadContext context) {
        // Guards against the payload arriving in the server-bound direction.
        if (context.flow() != PacketFlow.CLIENTBOUND) {
            return;
        }
        // enqueueWork moves the update onto the main thread, where the tick and scroll handlers
        // read the same static state. exceptionally turns any failure into null, so a failed sync
        // is dropped quietly.
        context.enqueueWork(() -> {
            // The player must be the client's own LocalPlayer for the list to be applied.
            if (context.player() instanceof LocalPlayer) {
                ItemWheelClient.receiveSync(payload.formId(), payload.items());
            }
        }).exceptionally(error -> null);
    }
}
