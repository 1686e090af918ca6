/*
 * Exercises forms on a worn belt. Using a form item is remembered once and still runs KRC's own
 * use, and an incompatible item is not taken. Next cycles the remembered list under a cooldown,
 * the list survives a relog, and changing worn armour or the belt captures or gives back the form
 * weapon. Checks read the belt's item text, the inventory, chat lines and the client's preview.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.client.ClientGameEvents;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;

import org.junit.jupiter.api.Test;

/** J8 form items on right-click, J3 next form, J5 list, J22 belt tracking. */
class FormsTest {
    /**
     * The feet slot's item text includes the belt's data, such as slot_tex1 and Update_form.
     */
    private static String belt(Game game) { return game.player().getItemBySlot(EquipmentSlot.FEET).toString(); }

    /**
     * Scans every container slot, armour and offhand included, for an id substring.
     */
    private static boolean carries(Game game, String id) {
        Inventory inv = game.player().getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) if (inv.getItem(i).toString().contains(id)) return true;
        return false;
    }

    @Test
    void formItemIsUsedRememberedAndCycled() {
        Game game = Game.get().fresh();
        game.run("tick 41", "wear feet arcle", "/generic_henshin", "tick 90");
        String out = game.run("hold kuuga_dragon", "use");
        assertTrue(out.contains("[chat] Form remembered: Kuuga Dragon"), out);
        assertTrue(belt(game).contains("slot_tex1=\"kamenridercraft:kuuga_dragon\"") && belt(game).contains("Update_form=1"), "KRC's own use ran");
        assertTrue(carries(game, "dragon_rod"));
        assertFalse(game.run("use").contains("remembered"), "message the first time only");
        game.run("hold agito_flame", "use");
        // agito_flame is an Agito form, so Kuuga's list keeps only its two forms.
        assertTrue(game.run("/generic_henshin list").contains("[chat] Forms (2):\n - Kuuga Mighty\n - Kuuga Dragon"), "incompatible form not taken");
        // the last form is Dragon, so next goes round to Mighty, then back to Dragon
        assertEquals("", game.run("/generic_henshin next"));
        assertTrue(belt(game).contains("kuuga_mighty") && !carries(game, "dragon_rod"));
        // A second next within the cooldown is refused.
        assertTrue(game.run("/generic_henshin next").contains("[chat] Form switch is cooling down."));
        game.run("tick 40", "/generic_henshin next");
        assertTrue(belt(game).contains("kuuga_dragon") && carries(game, "dragon_rod"));
    }

    @Test
    void rememberedFormsOutliveARelog() {
        Game game = Game.get().fresh();
        // Wears the Agito belt, uses Storm without transforming, then relogs; the list must hold
        // the base Ground form and Storm.
        game.run("wear feet alter_ring", "hold agito_storm", "use", "relog");
        assertTrue(game.run("/generic_henshin list").contains("[chat] Forms (2):\n - Agito Ground\n - Agito Storm"));
    }

    @Test
    void beltTrackingCapturesAndGivesWeapons() {
        Game game = Game.get().fresh();
        game.run("wear feet decadriver", "/generic_henshin", "tick 90");
        assertTrue(carries(game, "ride_booker"));
        // Taking the helmet off by hand is enough for the weapon to be captured within two ticks.
        game.run("wear head empty", "tick 2");
        assertFalse(carries(game, "ride_booker"), "armour off by hand: weapon captured");
        game.run("wear head decadehead", "tick 2");
        assertTrue(carries(game, "ride_booker"), "armour back: weapon given");
        game.run("wear feet arcle", "tick 2");
        assertFalse(carries(game, "ride_booker"), "old belt's weapon captured");
        // Switching belts sends the new form list to the client, whose preview starts at Kuuga
        // Mighty.
        assertEquals("kamenridercraft:kuuga_mighty", ClientGameEvents.getPreviewFormId(), "new form list sent");
    }
}
