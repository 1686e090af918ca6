/*
 * Client-to-server payload naming the form a player asks to switch to.
 * ServerPayloadHandler.handleFormSwitch passes the id to HenshinService.handleSwitchRequest on the
 * server thread.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FormSwitchRequestPacket(String formId) implements CustomPacketPayload {
    public static final Type<FormSwitchRequestPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_switch_request"));
    /**
     * The codec does no checking of the id; the string arrives exactly as the client wrote it.
     */
    public static final StreamCodec<ByteBuf, FormSwitchRequestPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, FormSwitchRequestPacket::formId,
            FormSwitchRequestPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
