/*
 * Server-to-client payload carrying one flag for the kick mode, which KickModeSyncClient handles
 * after NetworkHandler registers it.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record KickModeSyncPacket(boolean enabled) implements CustomPacketPayload {
    public static final Type<KickModeSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kick_mode_sync"));
    /**
     * The flag is the whole payload: a single boolean on the wire, rebuilt through the record
     * constructor.
     */
    public static final StreamCodec<ByteBuf, KickModeSyncPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, KickModeSyncPacket::enabled,
            KickModeSyncPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
