/*
 * Server-to-client payload that names an animation for the entity with the given id;
 * MobSkillAnimationClient.handle receives it after NetworkHandler registers it.
 */
package com.example.generichenshin.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public record MobSkillAnimationPacket(int entityId, String animationName) implements CustomPacketPayload {
    public static final Type<MobSkillAnimationPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "mob_skill_animation"));

    /**
     * The entity id is written as a VarInt followed by the animation name as UTF-8, and both are
     * read back in that order.
     */
    public static final StreamCodec<ByteBuf, MobSkillAnimationPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MobSkillAnimationPacket::entityId,
            ByteBufCodecs.STRING_UTF8, MobSkillAnimationPacket::animationName,
            MobSkillAnimationPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
