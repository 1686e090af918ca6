/*
 * Registers the six key mappings held in ClientModEvents. On client setup it queues registration
 * of the player animation layer factory through enqueueWork, so that registration runs on the main
 * thread rather than the parallel setup thread.
 */
package com.example.generichenshin.client;

import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

public final class ClientRegistration {
    private ClientRegistration() {
    }

    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ClientModEvents.HENSHIN);
        event.register(ClientModEvents.SAVE_WEAPON);
        event.register(ClientModEvents.NEXT_FORM);
        event.register(ClientModEvents.KICK_TOGGLE);
        event.register(ClientModEvents.PUNCH);
        event.register(ClientModEvents.KICK);
    }

    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(PlayerAnimationClient::registerLayerFactory);
    }
}
