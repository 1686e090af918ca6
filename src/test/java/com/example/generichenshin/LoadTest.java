/*
 * Checks, right after launch, that the three mods are loaded and their registrations exist:
 * effect, loot function, key mappings, HUD layers, config screen and the default ability meter.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

import org.junit.jupiter.api.Test;

/** J1: the three mods load through the launcher and register what they set out to. */
class LoadTest {
    /**
     * Builds a namespaced id from its two parts.
     */
    private static ResourceLocation id(String ns, String path) { return ResourceLocation.fromNamespaceAndPath(ns, path); }

    @Test
    void modsLoadAndRegister() {
        Game game = Game.get();
        for (String mod : List.of("generic_henshin", "generic_henshin_item_wheel", "generic_henshin_littlejoys")) {
            assertTrue(ModList.get().isLoaded(mod), mod);
        }
        assertTrue(BuiltInRegistries.MOB_EFFECT.containsKey(id("generic_henshin", "penalty_cooldown")));
        assertTrue(BuiltInRegistries.LOOT_FUNCTION_TYPE.containsKey(id("generic_henshin", "spawn_rider_mob")));
        // Only the presence of these key names is checked; other mappings may also be registered.
        List<String> keys = game.host.keyMappings().stream().map(KeyMapping::getName).toList();
        assertTrue(keys.containsAll(List.of("key.generic_henshin.henshin", "key.generic_henshin.save_weapon", "key.generic_henshin.next_form",
                "key.generic_henshin.kick_toggle", "key.generic_henshin.punch", "key.generic_henshin.kick",
                "key.generic_henshin_item_wheel.hold", "key.generic_henshin_item_wheel.save")), keys.toString());
        assertTrue(game.host.guiLayers().containsKey(id("generic_henshin", "henshin_hud")));
        assertTrue(game.host.guiLayers().containsKey(id("generic_henshin_item_wheel", "hud")));
        assertTrue(ModList.get().getModContainerById("generic_henshin").orElseThrow().getCustomExtension(IConfigScreenFactory.class).isPresent());
        EntityType<?> odin = BuiltInRegistries.ENTITY_TYPE.get(id("kamenridercraft", "odin"));
        var meter = BuiltInRegistries.ATTRIBUTE.getHolder(id("kamenridercraft", "ability_meter")).orElseThrow();
        // Odin's default ability meter attribute must be 300.
        assertEquals(300.0, odin.getDefaultAttributes().get(meter));
        // the handlers are on the bus: the command answers
        assertTrue(game.run("/generic_henshin").contains("[chat] You are not wearing a rider belt."));
    }
}
