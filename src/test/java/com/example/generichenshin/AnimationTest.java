/*
 * Spawns an odin mob, points it at a player who has been hurt and given strong resistance, and
 * lets 70 ticks run. The printed animation lines must then show that the kick loop plays as a loop
 * and the plain kick plays once, without looping.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** J21: KRC's default animations play on the mob's layer, only default.kick_loop repeating. */
class AnimationTest {
    @Test
    void onlyTheKickLoopRepeatsOnTheMob() {
        Game game = Fight.reset(false);
        game.run("hurt 11", "effect minecraft:resistance 400 4");
        LivingEntity mob = Fight.spawn(game, "spawn odin 5");
        // This prefix starts every animation line for this mob; the entity id keeps lines from
        // other mobs from matching.
        String plays = "[anim] kamenridercraft:odin #" + mob.getId() + " plays ";
        String out = game.run("target " + mob.getId(), "tick 70");
        assertTrue(out.contains(plays + "default.kick_loop (loop)"), out);
        // The trailing newline proves this line has no "(loop)" suffix.
        assertTrue(out.contains(plays + "default.kick\n"), out);
        assertFalse(out.contains("default.kick (loop)"), out);
    }
}
