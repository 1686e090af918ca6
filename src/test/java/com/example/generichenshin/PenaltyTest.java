/*
 * Tests the penalty for a transformed player who is brought down to a health threshold by a mob's
 * hit. The first test sets penaltyLineChance to 100 so the action bar line always appears,
 * switches to a form that has a weapon, and takes a hit credited to a zombie. It then checks the
 * explosion, the health reset, the armour and weapon moved off the player, the effects, the equip
 * lock during the cooldown and the lock's end at death. The second test shows that no penalty
 * comes without a mob attacker.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J14: a transformed player hurt by a mob down to the threshold pays the penalty, once per cooldown, until death. */
class PenaltyTest {
    @Test
    void mobHitToTheThresholdForcesTheArmourOffAndLocksIt() throws Exception {
        Game game = Fight.reset(false);
        Path settings = FMLPaths.CONFIGDIR.get().resolve("generic_henshin/settings.json");
        // The \d+ pattern matches whatever chance is currently configured.
        Files.writeString(settings, Files.readString(settings, StandardCharsets.UTF_8)
                .replaceAll("\"penaltyLineChance\": \\d+", "\"penaltyLineChance\": 100"), StandardCharsets.UTF_8);
        // Wear the driver, transform, wait 100 ticks, then use kuuga_dragon to switch to the form
        // whose weapon is dragon_rod.
        game.run("/generic_henshin reload", "wear feet arcle", "/generic_henshin", "tick 100", "hold kuuga_dragon", "use", "hold empty");
        ServerPlayer p = game.player();
        assertTrue(has(p, item("dragon_rod")));
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 2");

        // Passing the zombie's id credits the zombie as the attacker of this 15 damage.
        String out = game.run("hurt 15 " + zombie.getId());
        assertTrue(out.contains("[sound] minecraft:entity.generic.explode"), out);
        assertTrue(out.contains("[actionbar] "), "a penalty line: " + out);
        assertEquals(6.0f, p.getHealth(), "reset health; the explosion spares its source");
        assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).isEmpty() && has(p, item("kuugahead")));
        assertFalse(has(p, item("dragon_rod")), "form weapon captured");
        assertTrue(p.getDeltaMovement().y > 0, "knocked back");
        String state = game.run("state");
        for (String e : List.of("resistance", "absorption", "fire_resistance", "slowness")) assertTrue(state.contains("effect minecraft:" + e), state);
        assertTrue(state.contains("effect generic_henshin:penalty_cooldown"), state);

        // Transforming and putting the helmet back on during the cooldown: two ticks later the
        // helmet is off again.
        game.run("/generic_henshin", "wear head kuugahead", "tick 2");
        assertTrue(p.getItemBySlot(EquipmentSlot.HEAD).isEmpty(), "equip lock: no henshin, armour taken off again");
        game.run("tick 20");
        // Twenty ticks later a second hit of 15 brings no explosion, because the cooldown still
        // runs.
        assertFalse(game.run("hurt 15 " + zombie.getId()).contains("explode"), "not again within its cooldown");

        // Death ends the lock, so a new transform puts the helmet on again within 100 ticks.
        game.run("kill", "/generic_henshin", "tick 100");
        assertEquals(item("kuugahead"), p.getItemBySlot(EquipmentSlot.HEAD).getItem(), "death cleared the lock");
    }

    @Test
    void noPenaltyWithoutAMobAttacker() {
        Game game = Fight.reset(false);
        ServerPlayer p = game.player();
        game.run("wear feet arcle", "/generic_henshin", "tick 100");
        // The first hurt has no attacker, and the second is credited to the player itself; the
        // 11-tick wait lets it past the short invulnerability after a hit. 3 = 20 - 15 - 2, so
        // neither hit caused the reset to 6.
        game.run("hurt 15", "tick 11", "hurt 2 " + p.getId());
        assertEquals(3.0f, p.getHealth());
    }

    private static boolean has(ServerPlayer p, Item item) {
        // The inventory's container size also covers the armour and offhand slots, so worn items
        // count as held too.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(item)) return true;
        return false;
    }

    /**
     * ITEM is a defaulted registry, so an unknown id gives air rather than null.
     */
    private static Item item(String id) { return BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("kamenridercraft", id)); }
}
