/*
 * Checks that kamenridercraft rider mobs with a target use skills: a mob close to its target does
 * the rider punch, a mob facing a weakened target does the rider kick, and the mobSkillsEnabled
 * setting turns both off. animationTicks advances the game one tick at a time and records the
 * first tick at which each of the mob's animations appears in the log. The tests then compare
 * offsets from the floor jump that starts each skill.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J20: KRC rider mobs with a target punch when close and kick a weakened target, with KRC's mob animations. */
class MobSkillTest {
    /** Ticks one at a time; the tick (from 1) at which each animation of the mob was first sent. */
    private static Map<String, Integer> animationTicks(Game game, LivingEntity mob, int ticks) {
        Map<String, Integer> at = new HashMap<>();
        String prefix = "#" + mob.getId() + " plays ";
        for (int i = 1; i <= ticks; i++) {
            // Captures the animation id that follows the mob's prefix; putIfAbsent keeps only the
            // first tick, so an animation that repeats still maps to where it started.
            Matcher m = Pattern.compile(prefix + "(\\S+)").matcher(game.run("tick"));
            while (m.find()) at.putIfAbsent(m.group(1), i);
        }
        return at;
    }

    @Test
    void closeRiderMobPunchesOnceThenCoolsDown() {
        Game game = Fight.reset(false);
        LivingEntity mob = Fight.spawn(game, "spawn mirror_rider 3");
        game.run("target " + mob.getId());
        Map<String, Integer> at = animationTicks(game, mob, 60);
        // Timed from the jump: the flip follows 6 ticks later and the punch 16 ticks later.
        int start = at.get("default.rider_floor_jump");
        assertEquals(start + 6, at.get("default.flip"), at.toString());
        assertEquals(start + 16, at.get("default.punch"), at.toString());
        assertTrue(at.containsKey("default.land"), at.toString());
        assertFalse(at.containsKey("default.kick"));
        assertEquals(205.0, Fight.meter(mob), 6.0, "the mob's ability meter paid for rider_punch");
        assertTrue(game.player().getHealth() < 20f, "punched");
        assertTrue(mob.getData(AttachmentTypes.ABILITY_COOLDOWN.get()) > 100, "mobSkillCooldownTicks");
        // A further 100 ticks, still within the cooldown, bring no new floor jump.
        assertFalse(animationTicks(game, mob, 100).containsKey("default.rider_floor_jump"), "not again during its cooldown");
    }

    @Test
    void weakenedTargetInRangeGetsTheKickAndTheMobLandsUnhurt() {
        Game game = Fight.reset(false);
        game.run("hurt 11", "effect minecraft:resistance 400 4"); // weakened, but the kick must not end the run in a death
        LivingEntity mob = Fight.spawn(game, "spawn odin 5");
        game.run("target " + mob.getId());
        Map<String, Integer> at = animationTicks(game, mob, 70);
        // The kick's timing from the jump: flip at +15, kick at +23, kick_loop at +39.
        int start = at.get("default.rider_floor_jump");
        assertEquals(start + 15, at.get("default.flip"), at.toString());
        assertEquals(start + 23, at.get("default.kick"), at.toString());
        assertEquals(start + 39, at.get("default.kick_loop"), at.toString());
        assertTrue(at.containsKey("default.land"), at.toString());
        // Full health after landing shows the mob took no fall damage from the kick.
        assertEquals(mob.getMaxHealth(), mob.getHealth(), "fall protection");
    }

    @Test
    void mobSkillsOffStopsThem() throws Exception {
        Game game = Fight.reset(false);
        Path settings = FMLPaths.CONFIGDIR.get().resolve("generic_henshin/settings.json");
        String json = Files.readString(settings, StandardCharsets.UTF_8);
        // A plain text replace, so the file must hold exactly "mobSkillsEnabled": true; if it does
        // not, the text is written back unchanged and skills stay on.
        Files.writeString(settings, json.replace("\"mobSkillsEnabled\": true", "\"mobSkillsEnabled\": false"), StandardCharsets.UTF_8);
        try {
            game.run("/generic_henshin reload");
            LivingEntity mob = Fight.spawn(game, "spawn mirror_rider 3");
            game.run("target " + mob.getId());
            // No animation at all and an empty USED_ABILITY show that no skill was ever started.
            assertTrue(animationTicks(game, mob, 60).isEmpty());
            assertEquals("", mob.getData(AttachmentTypes.USED_ABILITY.get()));
        } finally {
            // The original text is restored and reloaded, so later tests in the same game run with
            // skills on.
            Files.writeString(settings, json, StandardCharsets.UTF_8);
            game.run("/generic_henshin reload");
        }
    }
}
