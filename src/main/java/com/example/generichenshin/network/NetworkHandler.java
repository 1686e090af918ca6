/*
 * Registers the mod's custom payloads with NeoForge under the generic_henshin namespace. Six are
 * play-to-client, each bound to a handler in the client package, and two are play-to-server, both
 * handled by ServerPayloadHandler. Each registration pairs a payload's TYPE with its STREAM_CODEC,
 * so the sender and receiver use the same encoding.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.client.FormListSyncClient;
import com.example.generichenshin.client.FormSwitchResultClient;
import com.example.generichenshin.client.KickModeSyncClient;
import com.example.generichenshin.client.MobSkillAnimationClient;
import com.example.generichenshin.client.PlayerAnimationClient;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class NetworkHandler {
    private NetworkHandler() {}

    public static void registerPayloads(RegisterPayloadHandlersEvent event) {
        // The version string is part of this registration, and both sides negotiate against it
        // when a connection is set up.
        PayloadRegistrar registrar = event.registrar("generic_henshin").versioned("1");

        registrar.playToClient(MobSkillAnimationPacket.TYPE, MobSkillAnimationPacket.STREAM_CODEC,
                (payload, context) -> MobSkillAnimationClient.handle(payload, context));
        registrar.playToClient(PlayerAnimationPacket.TYPE, PlayerAnimationPacket.STREAM_CODEC,
                (payload, context) -> PlayerAnimationClient.handle(payload, context));
        // Stop requests go to the same client class as start requests, but through handleStop.
        registrar.playToClient(StopPlayerAnimationPacket.TYPE, StopPlayerAnimationPacket.STREAM_CODEC,
                (payload, context) -> PlayerAnimationClient.handleStop(payload, context));
        registrar.playToClient(FormListSyncPacket.TYPE, FormListSyncPacket.STREAM_CODEC,
                (payload, context) -> FormListSyncClient.handle(payload, context));
        registrar.playToClient(KickModeSyncPacket.TYPE, KickModeSyncPacket.STREAM_CODEC,
                (payload, context) -> KickModeSyncClient.handle(payload, context));
        registrar.playToClient(FormSwitchResultPacket.TYPE, FormSwitchResultPacket.STREAM_CODEC,
                (payload, context) -> FormSwitchResultClient.handle(payload, context));

        // The two serverbound handlers take whatever a client sends; ServerPayloadHandler confirms
        // the sender is a ServerPlayer before acting.
        registrar.playToServer(FormSwitchRequestPacket.TYPE, FormSwitchRequestPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleFormSwitch(payload, context));
        registrar.playToServer(ActionRequestPacket.TYPE, ActionRequestPacket.STREAM_CODEC,
                (payload, context) -> ServerPayloadHandler.handleAction(payload, context));
    }
}
