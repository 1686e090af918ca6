/*
 * Checks /generic_henshin save: with an item held it records that item as the current form's
 * weapon in weapon_mappings.json, and with nothing held it clears the entry; in both cases the
 * file is written 40 ticks after the command. A saved weapon is then taken away with the armour on
 * detransform and handed back, tagged as summoned, on the next transform.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J4: /generic_henshin save keeps the held item as the form's weapon, or clears it with nothing held. */
class WeaponsTest {
    private static String mappings() throws Exception {
        Path file = FMLPaths.CONFIGDIR.get().resolve("generic_henshin/weapon_mappings.json");
        // A missing file reads as empty text, so the contains checks simply fail until the first
        // write.
        return Files.exists(file) ? Files.readString(file) : "";
    }

    @Test
    void saveAndClearTheFormWeapon() throws Exception {
        Game game = Game.get().fresh();
        game.run("wear feet arcle", "/generic_henshin", "tick 90", "hold diamond_sword");
        assertTrue(game.run("/generic_henshin save").contains("[chat] Weapon for Kuuga Mighty saved: minecraft:diamond_sword"));
        // After 39 ticks nothing is written yet; the 40th tick writes the file.
        game.run("tick 39");
        assertFalse(mappings().contains("kuuga_mighty"), "not before 40 ticks");
        game.run("tick 1");
        // The expected text includes the JSON layout: the form id maps to an array that holds the
        // item, indented two and four spaces.
        assertTrue(mappings().contains("\"kamenridercraft:kuuga_mighty\": [\n    \"minecraft:diamond_sword\"\n  ]"), mappings());
        // the saved sword is the form's weapon: taken with the armour, given back with it
        game.run("/generic_henshin");
        assertEquals("empty", game.player().getMainHandItem().toString());
        game.run("/generic_henshin", "tick 90");
        assertTrue(game.player().getMainHandItem().toString().startsWith("1 minecraft:diamond_sword {GH_Summoned_Weapon=1"));
        assertTrue(game.run("hold empty", "/generic_henshin save").contains("[chat] Weapon for Kuuga Mighty cleared."));
        game.run("tick 40");
        assertFalse(mappings().contains("kuuga_mighty"));
        // Two commands, a detransform and then a new transform.
        game.run("/generic_henshin", "/generic_henshin", "tick 90");
        assertEquals("empty", game.player().getMainHandItem().toString(), "no weapon once cleared");
    }
}
