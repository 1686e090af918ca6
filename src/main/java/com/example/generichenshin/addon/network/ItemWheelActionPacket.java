/*
 * Carries an item wheel action from client to server as an action name plus an integer index,
 * encoded as a UTF-8 string followed by a var-int. The handler drops packets not flowing
 * serverbound, then queues the work so ItemWheelService.handleAction runs with the sending
 * ServerPlayer. Failures in that queued work are logged as warnings rather than propagated.
 */
package com.example.generichenshin.addon.network;

import com.example.generichenshin.addon.ItemWheelService;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public record ItemWheelActionPacket(String action, int index) implements CustomPacketPayload {

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_item_wheel");

    public static final CustomPacketPayload.Type<ItemWheelActionPacket> TYPE = new CustomPacketPayload.Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin_item_wheel", "action")
    );

    /**
     * The order of fields in composite fixes the wire order, action first and index second, so
     * both sides must use the same codec.
     */
    public static final StreamCodec<ByteBuf, ItemWheelActionPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ItemWheelActionPacket::action,
            ByteBufCodecs.VAR_INT, ItemWheelActionPacket::index,
            ItemWheelActionPacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ItemWheelActionPacket payload, IPayloadContext context) {
        // Only serverbound packets are acted on, so a copy arriving on the client does nothing.
        if (context.flow() != PacketFlow.SERVERBOUND) {
            return;
        }
        // enqueueWork runs the body on the game's main thread rather than the network thread.
        context.enqueueWork(() -> {
            // Senders that are not a ServerPlayer are ignored without logging.
            if (context.player() instanceof ServerPlayer player) {
                ItemWheelService.handleAction(player, payload.action(), payload.index());
            }
        }).exceptionally(error -> {
            LOGGER.warn("Failed to handle item wheel action {}: {}", payload.action(), error.toString());
            // Returning null ends the chain normally once the failure is logged.
            return null;
        });
    }
}
