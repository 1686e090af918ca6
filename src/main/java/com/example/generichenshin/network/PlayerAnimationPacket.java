/*
 * Server-to-client payload that names an animation for the entity with the given id;
 * PlayerAnimationClient.handle receives it, and StopPlayerAnimationPacket is its stop counterpart.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record PlayerAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {
    public static final Type<PlayerAnimationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "player_animation"));

    /**
     * This has the same layout as MobSkillAnimationPacket, a VarInt entity id and then a UTF-8
     * name, but its own TYPE routes it to a different handler.
     */
    public static final StreamCodec<ByteBuf, PlayerAnimationPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PlayerAnimationPacket::entityId,
            ByteBufCodecs.STRING_UTF8, PlayerAnimationPacket::animationName,
            PlayerAnimationPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
