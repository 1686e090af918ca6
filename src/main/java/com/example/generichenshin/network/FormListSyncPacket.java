/*
 * Server-to-client payload carrying a list of form ids and the current form id, which
 * FormListSyncClient handles once NetworkHandler registers it. The hand-written codec writes a
 * VarInt count, then each id in list order, then the current id.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record FormListSyncPacket(List<String> formIds, String currentFormId) implements CustomPacketPayload {
    public static final Type<FormListSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "form_list_sync"));
    public static final StreamCodec<ByteBuf, FormListSyncPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FormListSyncPacket decode(ByteBuf buf) {
            int size = ByteBufCodecs.VAR_INT.decode(buf);
            // The decoded count sizes the list. A buffer holding VarInt 3 is followed by three
            // strings, and the string after them is read as the current id.
            List<String> ids = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                ids.add(ByteBufCodecs.STRING_UTF8.decode(buf));
            }
            String current = ByteBufCodecs.STRING_UTF8.decode(buf);
            return new FormListSyncPacket(ids, current);
        }

        @Override
        public void encode(ByteBuf buf, FormListSyncPacket packet) {
            ByteBufCodecs.VAR_INT.encode(buf, packet.formIds().size());
            for (String id : packet.formIds()) {
                ByteBufCodecs.STRING_UTF8.encode(buf, id);
            }
            // A null current id is written as an empty string, so the client receives a string
            // there and never null.
            String current = packet.currentFormId() == null ? "" : packet.currentFormId();
            ByteBufCodecs.STRING_UTF8.encode(buf, current);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
