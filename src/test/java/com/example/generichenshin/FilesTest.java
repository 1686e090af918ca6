/*
 * Tests files on disk: config files under config/generic_henshin and per-world files under
 * world/generic_henshin in the host's game folder. Only the legacy-timing test has an @Order, and
 * JUnit runs unordered methods after ordered ones, so that test sees the first use. The world-file
 * test stops and restarts the server, so it covers the delayed write, the write at quit and the
 * read at the next start.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.config.HenshinConfig;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** J12: config files, per-world files (delayed, at quit, read at the next start), the one-time migrations. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class FilesTest {
    /**
     * Both helpers resolve paths under the host's temporary game folder rather than the loader's
     * config directory.
     */
    private static Path config(Game game, String file) { return game.host.gameDir().resolve("config/generic_henshin").resolve(file); }
    private static Path world(Game game, String file) { return game.host.gameDir().resolve("world/generic_henshin").resolve(file); }
    /**
     * Parses a whole file as a JSON object; reading a missing file throws.
     */
    private static JsonObject json(Path file) throws Exception { return JsonParser.parseString(Files.readString(file)).getAsJsonObject(); }

    @Test
    @Order(1)
    void legacyTimingIsMergedAndRemovedAtFirstUse() throws Exception {
        Game game = Game.get().fresh();
        Path legacy = config(game, "henshin_timing.json");
        // The legacy file holds a built-in rider (kuuga), a rider with only a lock time (amazons),
        // and a rider with a negative lock time (zeronos). The merge must keep kuuga's built-in
        // timing, take zeronos's values and clamp its negative time to zero.
        Files.writeString(legacy, "{\"riders\": {\"kuuga\": {\"armor_appear_seconds\": 1.0}, \"amazons\": {\"lock_seconds\": 1},"
                + " \"zeronos\": {\"animation_id\": \"zeronos_henshin\", \"armor_appear_seconds\": 1.5, \"lock_seconds\": -2}}}");
        game.run("wear feet arcle", "/generic_henshin", "tick 90");
        assertFalse(Files.exists(legacy));
        JsonObject riders = json(config(game, "generic_henshin.json")).getAsJsonObject("riders");
        assertEquals(8, riders.size(), riders.toString());
        // Kuuga ends up at 3.0 seconds, not the legacy 1.0.
        assertEquals(3.0, riders.getAsJsonObject("kuuga").get("armor_appear_seconds").getAsDouble(), "built-in riders keep their timing");
        assertEquals(1.5, riders.getAsJsonObject("zeronos").get("armor_appear_seconds").getAsDouble());
        assertEquals(0.0, riders.getAsJsonObject("zeronos").get("lock_seconds").getAsDouble(), "negative time sanitized");
    }

    @Test
    void configFilesHoldEveryKeyAndTheDefaults() throws Exception {
        Game game = Game.get().fresh().fresh();
        JsonObject settings = json(config(game, "settings.json"));
        // The file has 43 real keys; every other key is a _comment entry, and the loop checks that
        // each real key has its own _comment_ partner.
        assertEquals(43, settings.keySet().stream().filter(k -> !k.startsWith("_comment")).count());
        for (String key : settings.keySet()) assertTrue(key.startsWith("_comment") || settings.has("_comment_" + key), key);
        game.run("tick 40");
        JsonObject mappings = json(config(game, "weapon_mappings.json"));
        // Each mapping links a form item id to a JSON array of weapon ids, compared here as
        // compact JSON text.
        assertEquals("[\"kamenridercraft:flame_saber\",\"kamenridercraft:storm_halberd\"]", mappings.get("kamenridercraft:agito_trinity").toString());
        assertEquals("[\"kamenridercraft:dragon_rod\"]", mappings.get("kamenridercraft:kuuga_dragon").toString());
    }

    @Test
    void worldFilesAreWrittenLaterAndAtQuitAndReadAtTheNextStart() throws Exception {
        Game game = Game.get().fresh();
        // Transforms as Kuuga holding a diamond sword; the custom data added next lets the test
        // recognise this exact sword when it comes back.
        game.run("wear feet arcle", "/generic_henshin", "tick 90", "hold diamond_sword");
        CompoundTag engraved = new CompoundTag();
        engraved.putString("engraved", "h3");
        game.player().getMainHandItem().set(DataComponents.CUSTOM_DATA, CustomData.of(engraved));
        // After save and 40 ticks, using the Pegasus form item starts another delayed write, which
        // is checked at 39 ticks and again at 40.
        game.run("/generic_henshin save", "tick 40", "hold kuuga_pegasus", "use", "tick 39");
        Path remembered = world(game, "remembered_forms.json");
        // The file may already exist from earlier writes, so the test only requires that the
        // Pegasus entry is absent.
        assertFalse(Files.exists(remembered) && Files.readString(remembered).contains("pegasus"), "not before 40 ticks");
        game.run("tick 1");
        assertTrue(Files.readString(remembered).contains("kamenridercraft:kuuga_pegasus"));
        // One form has a stored weapon at this point; the quit below must add a second.
        assertEquals(1, json(world(game, "form_weapons.json")).size());
        // Untransforms, which captures the form's weapon; stopping the server must write it
        // without waiting for the delay.
        game.run("/generic_henshin");
        game.host.stopServer();
        assertEquals(2, json(world(game, "form_weapons.json")).size(), "the captured bowgun written at quit");

        // an old config-folder copy moves into the world once; settings.json gets its missing key back
        Files.move(world(game, "remembered_forms.json"), config(game, "remembered_forms.json"));
        Path settings = config(game, "settings.json");
        // The regex deletes replaceFlyWithGlide and its _comment_ entry up to the end of their
        // lines. The threshold is changed to 9, so the restart must restore the missing keys and
        // also keep the user's value.
        Files.writeString(settings, Files.readString(settings).replaceAll("\\s*\"(_comment_)?replaceFlyWithGlide\": [^\\n]*", "")
                .replace("\"penaltyThreshold\": 6", "\"penaltyThreshold\": 9"));
        game.host.startServer();
        assertFalse(Files.exists(config(game, "remembered_forms.json")));
        assertTrue(json(settings).has("replaceFlyWithGlide") && json(settings).has("_comment_replaceFlyWithGlide"));
        assertEquals(9, HenshinConfig.getPenaltyThreshold());
        assertTrue(game.run("/generic_henshin list").contains("Kuuga Pegasus"));

        // the saved weapon comes back from form_weapons.json with its custom data
        game.run("/generic_henshin", "tick 90");
        String held = game.player().getInventory().items.stream().map(Object::toString).filter(i -> i.contains("sword")).findFirst().orElse("");
        // The stack text shows its custom data: the engraved tag, the summoned-weapon marker and
        // the form the weapon belongs to.
        assertTrue(held.startsWith("1 minecraft:diamond_sword {engraved=\"h3\", GH_Summoned_Weapon=1, GH_Form_Id=\"kamenridercraft:kuuga_mighty\""), held);

        // a world without the files (another save) starts with no remembered forms and no stored weapons
        game.host.stopServer();
        // Deleting both world files while the server is down stands in for a save that never had
        // them.
        Files.delete(world(game, "remembered_forms.json"));
        Files.delete(world(game, "form_weapons.json"));
        game.host.startServer();
        assertFalse(game.run("/generic_henshin list").contains("Kuuga Pegasus"));
        game.run("/generic_henshin", "tick 40");
        // A single entry means nothing from the deleted file came back.
        assertEquals(1, json(world(game, "form_weapons.json")).size(), "only the sword taken off in this world");
    }
}
