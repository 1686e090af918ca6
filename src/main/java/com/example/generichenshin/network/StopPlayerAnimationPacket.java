/*
 * Server-to-client payload naming an entity by id, which NetworkHandler routes to
 * PlayerAnimationClient.handleStop.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record StopPlayerAnimationPacket(int entityId) implements CustomPacketPayload {
    public static final Type<StopPlayerAnimationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "stop_player_animation"));

    /**
     * The payload carries only the entity id as a VarInt and no animation name, so the handler
     * receives just the id.
     */
    public static final StreamCodec<ByteBuf, StopPlayerAnimationPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, StopPlayerAnimationPacket::entityId,
            StopPlayerAnimationPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
