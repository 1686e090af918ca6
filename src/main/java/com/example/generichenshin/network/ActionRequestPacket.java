/*
 * Client-to-server payload carrying a single action word. NetworkHandler registers it as
 * play-to-server, and ServerPayloadHandler.handleAction switches on the string, so a word matching
 * no case does nothing.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record ActionRequestPacket(String action) implements CustomPacketPayload {
    public static final Type<ActionRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "action_request"));
    /**
     * Only the UTF-8 string goes on the wire, and decoding rebuilds the record through its
     * constructor.
     */
    public static final StreamCodec<ByteBuf, ActionRequestPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, ActionRequestPacket::action,
            ActionRequestPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
