/*
 * Server-to-client payload reporting whether a form switch succeeded, together with a message;
 * NetworkHandler routes it to FormSwitchResultClient.handle.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FormSwitchResultPacket(boolean success, String message) implements CustomPacketPayload {
    public static final Type<FormSwitchResultPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_result"));
    /**
     * The boolean is written before the message string and read back in the same order into the
     * record constructor, so the getter order here must match the constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, FormSwitchResultPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, FormSwitchResultPacket::success,
            ByteBufCodecs.STRING_UTF8, FormSwitchResultPacket::message,
            FormSwitchResultPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
