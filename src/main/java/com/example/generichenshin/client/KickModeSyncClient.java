/*
 * Copies a kick-mode flag from the server into the client's local kick-mode state, on the client
 * thread, through ClientGameEvents.setKickModeLocal.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.KickModeSyncPacket;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class KickModeSyncClient {
    private KickModeSyncClient() {}

    public static void handle(KickModeSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameEvents.setKickModeLocal(packet.enabled()));
    }
}
