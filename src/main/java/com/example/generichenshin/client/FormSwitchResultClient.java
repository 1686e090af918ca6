/*
 * Shows the form-switch result text from the server to the local player.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.FormSwitchResultPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class FormSwitchResultClient {
    private FormSwitchResultClient() {
    }

    public static void handle(FormSwitchResultPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Skips when no player exists yet or the message is null or empty; true sends the text
            // to the action bar rather than to chat.
            if (Minecraft.getInstance().player != null && packet.message() != null && !packet.message().isEmpty()) {
                Minecraft.getInstance().player.displayClientMessage(Component.literal(packet.message()), true);
            }
        });
    }
}
