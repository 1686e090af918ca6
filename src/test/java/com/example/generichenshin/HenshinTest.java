/*
 * Covers the henshin command from end to end. For each controller belt it checks the animation,
 * the sound, locked movement and armour arriving at the tick set in generic_henshin.json. It also
 * covers the armour toggle for a belt without a controller, prop riders giving back their prop and
 * putting armour back on, the transform line on the action bar, and the cleanup on relog and
 * death. The test that edits settings.json writes the original text back and reloads at the end.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J2 henshin and armour toggle, J15 transform lines, J23 relog and death cleanup. */
class HenshinTest {
    private static Path config(String file) { return FMLPaths.CONFIGDIR.get().resolve("generic_henshin").resolve(file); }

    private static String head(Game game) { return game.player().getItemBySlot(EquipmentSlot.HEAD).toString(); }

    /**
     * Converts the rider's armor_appear_seconds to ticks at 20 per second, rounded; for example,
     * 3.0 seconds gives tick 60.
     */
    private static int armorTick(String rider) throws Exception {
        JsonObject riders = JsonParser.parseString(Files.readString(config("generic_henshin.json"))).getAsJsonObject().getAsJsonObject("riders");
        return (int) Math.round(riders.getAsJsonObject(rider).get("armor_appear_seconds").getAsDouble() * 20);
    }

    @Test
    void everyControllerSummonsArmourAtItsConfiguredTick() throws Exception {
        Game game = Game.get().fresh();
        assertTrue(game.run("/generic_henshin").contains("[chat] You are not wearing a rider belt."));
        // Each row holds the belt item, the rider name used for its timing entry and helmet id,
        // and the animation it must play.
        String[][] belts = {{"arcle", "kuuga", "kuuga.henshin"}, {"alter_ring", "agito", "agito_henshin1"}, {"decadriver", "decade", "decade_henshin"},
                {"blay_buckle", "blade", "blade_henshin"}, {"faiz_driver", "faiz", "faiz_henshin"}, {"kabuto_zecter", "kabuto", "kabuto_henshin"},
                {"v_buckle_ryuki", "ryuki", "ryuki_henshin"}};
        for (String[] b : belts) {
            game.fresh().run("wear feet " + b[0]);
            String out = game.run("/generic_henshin");
            assertTrue(out.contains("[anim] Player plays generic_henshin:" + b[2]) && out.contains("[sound]"), out);
            int at = armorTick(b[1]);
            // The push is set before ticking, so a zero movement afterwards proves the lock.
            game.player().setDeltaMovement(new Vec3(1, 0, 0));
            // One tick short of the configured tick the head slot must still be empty; the next
            // two ticks cross it.
            out = game.run("tick " + (at - 1));
            assertEquals("empty", head(game), b[1]);
            assertEquals(Vec3.ZERO, game.player().getDeltaMovement(), "movement locked");
            out += game.run("tick 2");
            assertTrue(head(game).contains(b[1] + "head") && out.contains("[particles]"), b[1] + ": " + out);
            // The animation must stop within the following 90 ticks.
            assertTrue(game.run("tick 90").contains("[anim] Player stops"));
        }
        // the default weapon mapping of Decade's base form was given
        game.fresh().run("wear feet decadriver", "/generic_henshin", "tick 90");
        assertTrue(game.player().getMainHandItem().toString().contains("ride_booker"));
        // no controller: armour at once; again -> inventory; again -> back on; a missing piece is named
        game.fresh().run("wear feet wdriver", "/generic_henshin");
        assertTrue(head(game).contains("whead"));
        game.run("/generic_henshin");
        assertEquals("empty", head(game));
        assertTrue(game.player().getInventory().items.stream().anyMatch(s -> s.toString().contains("wtroso")));
        game.run("/generic_henshin");
        assertTrue(head(game).contains("whead"));
        // Armour goes to the inventory, then hold empty clears the hand, so the next command finds
        // the helmet missing and names it.
        game.run("/generic_henshin", "hold empty");
        assertTrue(game.run("/generic_henshin").contains("[chat] Missing armour piece: W Helmet"));
    }

    @Test
    void armourBackOnFromTheInventoryKeepsWhatWasWornThere() {
        Game game = Game.get().fresh();
        // The sequence is on, off to the inventory, a Kuuga helmet worn by hand, then on again.
        game.run("wear feet wdriver", "/generic_henshin", "/generic_henshin", "wear head kuugahead", "/generic_henshin");
        assertTrue(head(game).contains("whead"));
        assertTrue(game.player().getInventory().items.stream().anyMatch(s -> s.toString().contains("kuugahead")), "the worn helmet went to the inventory");
    }

    @Test
    void propRidersPutTheirArmourBackOnFromAnEmptyHand() {
        Game game = Game.get();
        // For each prop rider: transform, empty the hand, take the armour off, then put it back on
        // from an empty hand with no piece missing.
        for (String belt : new String[] {"blay_buckle", "faiz_driver", "kabuto_zecter", "decadriver"}) {
            game.fresh().run("wear feet " + belt, "/generic_henshin", "tick 90");
            // This inventory snapshot is compared at the end, to show the weapon was given again
            // and no armour piece was left behind.
            String carried = game.player().getInventory().items.toString();
            game.run("hold empty", "/generic_henshin", "tick 4");
            assertEquals("empty", head(game), belt);
            String out = game.run("/generic_henshin", "tick 90");
            assertFalse(out.contains("Missing armour piece"), belt + ": " + out);
            for (EquipmentSlot slot : new EquipmentSlot[] {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS}) {
                assertFalse(game.player().getItemBySlot(slot).isEmpty(), belt + " " + slot);
            }
            assertEquals(carried, game.player().getInventory().items.toString(), belt + ": weapon given, no piece left over");
        }
    }

    @Test
    void transformLineIsReplayedForItsSpan() throws Exception {
        Game game = Game.get().fresh();
        Path settings = config("settings.json");
        String json = Files.readString(settings, StandardCharsets.UTF_8);
        // A chance of 100 makes the line appear on every henshin; the reload applies it.
        Files.writeString(settings, json.replaceAll("\"transformLineChance\": \\d+", "\"transformLineChance\": 100"), StandardCharsets.UTF_8);
        game.run("/generic_henshin reload", "wear feet wdriver");
        String first = game.run("/generic_henshin");
        assertTrue(first.startsWith("[actionbar] "), first);
        // The line is replayed every 40 ticks: nothing appears in the next 39, then the identical
        // text at 40.
        assertFalse(game.run("tick 39").contains("[actionbar]"));
        assertEquals(first, game.run("tick 1"));
        String rest = game.run("tick 200");
        // Counts action-bar lines: with limit -1 there is one more piece than matches, and only
        // two more are expected before the span ends.
        assertEquals(2, rest.split("\\[actionbar]", -1).length - 1, rest);
        Files.writeString(settings, json, StandardCharsets.UTF_8);
        game.run("/generic_henshin reload");
    }

    @Test
    void relogAndDeathEndTheSequence() {
        Game game = Game.get().fresh();
        // The Blade henshin puts the change_beetle prop in the main hand during the sequence.
        game.run("wear feet blay_buckle", "/generic_henshin", "tick 10");
        assertTrue(game.player().getMainHandItem().toString().contains("change_beetle"));
        // A relog in the middle of the sequence ends it, leaving no armour and taking the prop out
        // of the hand.
        game.run("relog", "tick 60");
        assertEquals("empty", head(game));
        assertEquals("empty", game.player().getMainHandItem().toString(), "prop taken back");
        game.run("wear feet decadriver", "/generic_henshin", "tick 10");
        String out = game.run("kill");
        // The animation must stop before the death line is printed.
        assertTrue(out.indexOf("[anim] Player stops") >= 0 && out.indexOf("[anim] Player stops") < out.indexOf("[death]"), out);
        game.run("tick 90");
        assertEquals("empty", head(game), "no armour after respawn");
    }

    @Test
    void propRidersGiveTheHeldItemBack() {
        Game game = Game.get();
        String[][] props = {{"blay_buckle", "change_beetle"}, {"faiz_driver", "faiz_phone"}, {"kabuto_zecter", "kabuto_zecter"}, {"decadriver", "decade_card"}};
        for (String[] b : props) {
            // A player already holding the prop keeps their own copy in slot 0 after henshin.
            game.fresh().run("hold " + b[1], "wear feet " + b[0], "/generic_henshin", "tick 90");
            assertEquals("1 kamenridercraft:" + b[1], game.player().getInventory().getItem(0).toString(), b[0] + ": the player's own prop stays");
            // Scrolling to another slot mid-sequence must leave the stick in slot 0 untouched.
            game.fresh().run("hold stick", "wear feet " + b[0], "/generic_henshin", "tick 5", "scroll -1", "tick 90", "scroll 1");
            assertEquals("1 minecraft:stick", game.player().getInventory().getItem(0).toString(), b[0] + ": another slot chosen meanwhile");
        }
    }
}
