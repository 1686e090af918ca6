/*
 * Payload carrying one integer action code, identified on the wire by the path mighty_combo in the
 * generic_henshin namespace.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MightyCombatPacket(int action) implements CustomPacketPayload {

    public static final Type<MightyCombatPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "mighty_combo"));

    /**
     * The code is written as a VarInt, so a value from 0 to 127 takes one byte and a negative
     * value takes five.
     */
    public static final StreamCodec<ByteBuf, MightyCombatPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            MightyCombatPacket::action,
            MightyCombatPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
