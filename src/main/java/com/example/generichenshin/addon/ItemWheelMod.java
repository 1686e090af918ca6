/*
 * Entry point that loads the item wheel config before anything else and hooks payload registration
 * onto the mod bus. It then registers the service, data and optimization classes' static event
 * handlers on the game event bus.
 */
package com.example.generichenshin.addon;

import com.example.generichenshin.addon.client.ItemWheelClient;
import com.example.generichenshin.addon.client.ItemWheelHud;
import com.example.generichenshin.addon.network.ItemWheelNetwork;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;

@Mod(ItemWheelMod.MOD_ID)
public final class ItemWheelMod {
    public static final String MOD_ID = "generic_henshin_item_wheel";

    public ItemWheelMod(IEventBus modBus) {
        ItemWheelConfig.load();
        modBus.addListener(ItemWheelNetwork::registerPayloads);
        NeoForge.EVENT_BUS.register(ItemWheelService.class);
        NeoForge.EVENT_BUS.register(ItemWheelData.class);
        NeoForge.EVENT_BUS.register(OptimizationService.class);
        // Client-only classes, key mappings and HUD layers are registered only on the client dist,
        // keeping them off a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.register(ItemWheelClient.class);
            modBus.addListener(ItemWheelClient::registerKeyMappings);
            modBus.addListener(ItemWheelHud::registerGuiLayers);
        }
    }
}
