/*
 * Applies a form-list sync from the server on the client thread, passing the packet's form ids and
 * current form id to ClientGameEvents.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.FormListSyncPacket;

import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class FormListSyncClient {
    private FormListSyncClient() {
    }

    public static void handle(FormListSyncPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> ClientGameEvents.setPreviewFormIds(packet.formIds(), packet.currentFormId()));
    }
}
