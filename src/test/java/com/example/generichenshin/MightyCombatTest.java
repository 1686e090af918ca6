/*
 * Checks the combat that an empty hand and the full armour set unlock: each attack input plays the
 * next step of a light combo, right-click taps play a heavy combo, and an attack while airborne
 * plays the air attack. Both tests use armedAgainstABigZombie, which puts on the four armour
 * pieces and spawns a zombie with 200 health so it survives several hits. Timing comes from 'tick'
 * commands, and the assertions read the text log the game returns for the animations it played.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** J16: empty hand and full armour turn attacks into the four-step combo, the heavy combo and the air attack. */
class MightyCombatTest {
    private static LivingEntity armedAgainstABigZombie(Game game) {
        game.run("wear head kuugahead", "wear chest kuugatroso", "wear legs kuugalegs", "wear feet arcle");
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 1.5");
        // The base max health is raised before setHealth because setHealth clamps to the current
        // maximum, which would cut 200 down to the zombie's default.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200);
        zombie.setHealth(200);
        return zombie;
    }

    @Test
    void attacksRunTheComboWithTheHitThreeTicksLater() {
        Game game = Fight.reset(false);
        LivingEntity zombie = armedAgainstABigZombie(game);
        String attack = "attack " + zombie.getId();
        assertTrue(game.run(attack, "tick 2").contains("plays generic_henshin:kuuga_attack1"));
        assertEquals(200f, zombie.getHealth(), "not yet");
        // The hit lands three ticks after the input: after 'tick 2' the health is still 200, and
        // one more tick brings the first damage.
        game.run("tick 1");
        // 195.5 with a delta of 1.5 accepts health from 194 to 197, so damage from 3 to 6.
        assertEquals(195.5f, zombie.getHealth(), 1.5f, "base damage from the configured 3..6");
        assertEquals(2.0, zombie.getZ(), 1e-6, "no knockback before the last step");

        // The gaps of 9 and 12 ticks stay far below the idle reset, so each input moves the stage
        // on; attack7 is the fourth and last light step.
        String out = game.run("tick 9", attack, "tick 12", attack, "tick 12", attack, "tick 4");
        for (String step : List.of("kuuga_attack2", "kuuga_attack3", "kuuga_attack7")) assertTrue(out.contains("plays generic_henshin:" + step), out);
        assertTrue(zombie.getZ() > 3.0, "the last step knocks back");

        // One more attack after the fourth step, then 61 idle ticks, so the next attack must start
        // over at attack1.
        game.run("tick 12", attack, "tick 61");
        assertTrue(game.run(attack).contains("kuuga_attack1"), "the stage resets after 60 idle ticks");
        // Teleporting to y 70 and ticking 10 leaves the player in the air when the attack comes,
        // which picks attack5.
        assertTrue(game.run("tp 0.5 70 0.5", "tick 10", attack).contains("kuuga_attack5"), "air attack");
    }

    @Test
    void heavyInputRunsItsOwnComboWithSlownessAndAnItemInHandStopsAll() {
        Game game = Fight.reset(false);
        LivingEntity zombie = armedAgainstABigZombie(game);
        // Gaps of 16, 9 and 9 ticks between right taps, each tap playing the next heavy step.
        String out = game.run("mouse right tap", "tick 16", "mouse right tap", "tick 9", "mouse right tap", "tick 9", "mouse right tap");
        for (String step : List.of("kuuga_attack4", "kuuga_attack8", "kuuga_attack6", "kuuga_attack9")) assertTrue(out.contains("plays generic_henshin:" + step), out);
        assertTrue(game.player().hasEffect(MobEffects.MOVEMENT_SLOWDOWN));

        // After 20 ticks the heavy combo is over; with a stick held, neither mouse button nor a
        // direct attack may bring any [anim] line.
        game.run("tick 20", "hold stick");
        out = game.run("mouse left tap", "mouse right tap", "attack " + zombie.getId(), "tick 5");
        assertFalse(out.contains("[anim]"), out);
    }
}
