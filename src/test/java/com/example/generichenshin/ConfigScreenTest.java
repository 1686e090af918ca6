/*
 * Opens the mod's config screen and checks its title and its two buttons in print order. Clicking
 * the first must report the settings.json path as opened, and clicking the second must return to
 * the Mods screen.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J11: the config screen from the mod list: open settings.json, then back to the mod list. */
class ConfigScreenTest {
    @Test
    void opensTheSettingsFileAndReturnsToTheParent() {
        Game game = Game.get();
        String out = game.run("screen config");
        assertTrue(out.contains("[screen] Generic Henshin Config"), out);
        assertTrue(out.contains("[screen] 0: Button \"打开配置文件\""), out);
        assertTrue(out.contains("[screen] 1: Button \"完成\""), out);
        out = game.run("click 0");
        // The expected path is settings.json inside the generic_henshin folder of the loader's
        // config directory.
        assertTrue(out.contains("[open] " + FMLPaths.CONFIGDIR.get().resolve("generic_henshin").resolve("settings.json")), out);
        assertTrue(game.run("click 1").contains("[screen] Mods"));
        // Checks the client's current screen as well as the printed line.
        assertEquals("Mods", Minecraft.getInstance().screen.getTitle().getString());
    }
}
