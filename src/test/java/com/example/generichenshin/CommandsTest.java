/*
 * Checks two console commands. Reload is fed edited copies of settings.json on disk: it must pick
 * up a changed value, and it must leave a file it cannot parse exactly as written. Diagnose must
 * report KRC OK with no hook printed as false.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.config.HenshinConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J7: reload reads settings.json again; diagnose reports what KRC reflection found. */
class CommandsTest {
    @Test
    void reloadTakesChangedSettings() throws Exception {
        Game game = Game.get().fresh();
        Path settings = FMLPaths.CONFIGDIR.get().resolve("generic_henshin/settings.json");
        String json = Files.readString(settings, StandardCharsets.UTF_8);
        assertTrue(json.contains("\"switchCooldownTicks\": 40"));
        // The default of 40 must be present, or the replace changes nothing; after the reload the
        // getter must return 7.
        Files.writeString(settings, json.replace("\"switchCooldownTicks\": 40", "\"switchCooldownTicks\": 7"), StandardCharsets.UTF_8);
        assertTrue(game.run("/generic_henshin reload").contains("[chat] Generic Henshin settings reloaded."));
        assertEquals(7, HenshinConfig.getSwitchCooldownTicks());

        // a file that fails to parse is left as the user wrote it
        String good = Files.readString(settings, StandardCharsets.UTF_8);
        // Cutting at the last closing brace drops it, so the JSON no longer parses. The value also
        // becomes 9, so any rewrite of the file by the reload would show.
        String broken = good.replace("\"switchCooldownTicks\": 7", "\"switchCooldownTicks\": 9").substring(0, good.lastIndexOf('}'));
        Files.writeString(settings, broken, StandardCharsets.UTF_8);
        game.run("/generic_henshin reload");
        assertEquals(broken, Files.readString(settings, StandardCharsets.UTF_8));
        // Puts the parseable file back, so later tests in the same game read valid settings.
        Files.writeString(settings, good, StandardCharsets.UTF_8);
    }

    @Test
    void diagnoseReportsEveryHook() {
        String out = Game.get().run("/generic_henshin diagnose");
        assertTrue(out.contains("[chat] KRC OK."), out);
        // Any hook reported as name=false fails the test.
        assertTrue(!out.contains("=false"), out);
    }
}
