/*
 * Checks the kick-mode HUD through the draw calls the console prints for a transformed Kuuga
 * player. In kick mode it shows overlay frames and icons for punch and kick, shades a slot after
 * its key is used, and shows the form preview while control and v are held. Other tests check the
 * preview alone outside kick mode or untransformed, and that nothing is drawn when untransformed,
 * outside kick mode or with hudEnabled false. The settings edit is undone in finally, so later
 * tests see the original file.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.config.HenshinConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J10: the kick-mode HUD (punch and kick slots, cooldown shade, form-switch preview). */
class HudTest {
    /**
     * A dark fill with alpha AA over the 14x14 punch icon, from 86,203 to 100,217, drawn while its
     * cooldown runs.
     */
    private static final String SHADE = "[hud] fill 86,203 to 100,217 color AA000000";

    /**
     * Transforms as Kuuga and toggles kick mode only when the per-player flag differs from the one
     * wanted.
     */
    private static Game kuugaInKickMode(boolean kickMode) {
        Game game = Game.get().fresh();
        game.run("wear feet kamenridercraft:arcle", "/generic_henshin", "tick 140");
        if (HenshinConfig.kickMode(game.player().getUUID()) != kickMode) game.run("/generic_henshin kickmode");
        return game;
    }

    /**
     * The done marker is stripped first, so only actual draw lines count.
     */
    private static boolean drawsNothing(String out) { return out.replace("[hud] done", "").indexOf("[hud]") < 0; }

    @Test
    void slotsShadeAfterUseAndPreviewWhileSwitching() {
        Game game = kuugaInKickMode(true);
        String out = game.run("hud");
        assertTrue(out.contains("[hud] blit kamenridercraft:textures/gui/hud/ability_overlay.png at 84,201 18x18"), out);
        assertTrue(out.contains("[hud] blit kamenridercraft:textures/mob_effect/punch.png at 86,203 14x14"), out);
        assertTrue(out.contains("[hud] blit kamenridercraft:textures/gui/hud/ability_overlay.png at 125,201 18x18"), out);
        assertTrue(out.contains("[hud] blit kamenridercraft:textures/mob_effect/rider_kick.png at 127,203 14x14"), out);
        assertFalse(out.contains("fill") || out.contains("[hud] item"), out);
        // Tapping c uses the punch slot, which must then be shaded.
        game.run("key c tap", "tick");
        assertTrue(game.run("hud").contains(SHADE));
        // Holding control and v shows the form-switch preview; the keys are released right after
        // the capture, so later steps do not see them held.
        game.run("key left.control down", "key v down", "tick");
        out = game.run("hud");
        game.run("key v up", "key left.control up", "tick");
        assertTrue(out.contains("[hud] item kamenridercraft:kuuga_mighty at 6,208"), out);
        assertTrue(out.contains("[hud] text \"Kuuga Mighty\" at 26,212"), out);
    }

    @Test
    void previewWhileSwitchingOutsideKickModeOrUntransformed() {
        Game game = kuugaInKickMode(false);
        for (String step : new String[] {"outside kick mode", "untransformed"}) {
            game.run("key left.control down", "key v down", "tick");
            String out = game.run("hud");
            game.run("key v up", "key left.control up", "tick");
            assertTrue(out.contains("[hud] item kamenridercraft:kuuga_mighty at 6,208") && !out.contains("[hud] blit"), step + out);
            // The first pass turns kick mode on and untransforms, which sets up the second case;
            // the final toggle turns kick mode back off.
            game.run("/generic_henshin kickmode", "/generic_henshin");
        }
        game.run("/generic_henshin kickmode");
    }

    @Test
    void drawsNothingOutsideKickModeUntransformedOrDisabled() throws Exception {
        Game game = kuugaInKickMode(false);
        assertTrue(drawsNothing(game.run("hud")), "outside kick mode");
        game.run("/generic_henshin kickmode", "/generic_henshin");
        assertTrue(drawsNothing(game.run("hud")), "untransformed");
        // Transforming again makes the HUD draw, so the empty output later can only come from the
        // setting.
        game.run("/generic_henshin", "tick 100");
        assertFalse(drawsNothing(game.run("hud")));
        Path settings = FMLPaths.CONFIGDIR.get().resolve("generic_henshin/settings.json");
        String json = Files.readString(settings, StandardCharsets.UTF_8);
        Files.writeString(settings, json.replace("\"hudEnabled\": true", "\"hudEnabled\": false"), StandardCharsets.UTF_8);
        try {
            game.run("/generic_henshin reload");
            assertFalse(HenshinConfig.isHudEnabled());
            assertTrue(drawsNothing(game.run("hud")), "hudEnabled false");
        } finally {
            Files.writeString(settings, json, StandardCharsets.UTF_8);
            game.run("/generic_henshin reload");
        }
    }
}
