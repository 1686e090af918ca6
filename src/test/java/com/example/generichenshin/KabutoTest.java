/*
 * Tests Decade in the Kabuto form and Kabuto's own belt through keys and ticks. It reads KRC's
 * ability attachments on the player and the state of spawned mobs: health, slowness and position.
 * `decadeKabuto` resets the fight setup, transforms, uses the Kabuto card, empties the hand and
 * ticks twice, so each test starts in the form with nothing held.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.nio.file.Files;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.junit.jupiter.api.Test;

/** J19: Decade in the Kabuto form: the enhanced kabuto_kick and Clock Up's freeze, tuned by kabuto_tuning.json. */
class KabutoTest {
    private static Game decadeKabuto() {
        Game game = Fight.reset(true);
        game.run("wear feet decadriver", "/generic_henshin", "tick 100", "hold kabuto_card", "use", "hold empty", "tick 2");
        return game;
    }

    @Test
    void kabutoKickIsFastForwardedInvulnerableElectricAndHitsEachMobOnce() {
        Game game = decadeKabuto();
        ServerPlayer p = game.player();
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 2");
        // Raises the zombie to 100 health so one kick hit can be measured instead of killing it.
        zombie.getAttribute(Attributes.MAX_HEALTH).setBaseValue(100);
        zombie.setHealth(100);
        game.run("key v tap", "tick 10");
        assertEquals("kabuto_kick", p.getData(AttachmentTypes.USED_ABILITY.get()));
        // After only 10 game ticks the ability tick is already past 20, so the kick's own counter
        // runs ahead of the game ticks.
        assertTrue(p.getData(AttachmentTypes.ABILITY_TICK.get()) > 20, "fast-forwarded");
        assertTrue(p.isInvulnerable());
        assertTrue(game.run("tick 30").contains("[particles] kamenridercraft:electric_spark_particles"));
        // 100 to 80: a single hit of 20.
        assertEquals(80f, zombie.getHealth(), "KRC's kabuto hit landed");
        game.run("tick 40");
        // 40 more ticks without further damage: the mob was hit once in this kick. The ability
        // tick is then back at 0 and invulnerability is removed.
        assertEquals(80f, zombie.getHealth(), "once per kick");
        assertEquals(0, p.getData(AttachmentTypes.ABILITY_TICK.get()));
        assertFalse(p.isInvulnerable());
    }

    @Test
    void aCreativeKabutoKickLeavesNoInvulnerabilityBehind() {
        Game game = decadeKabuto();
        // The kick runs to its end in creative before switching back. Invulnerability must not
        // stay set afterwards.
        game.run("/gamemode creative", "key v tap", "tick 100", "/gamemode survival");
        assertFalse(game.player().isInvulnerable());
    }

    @Test
    void kabutoBeltsKickKeyStartsItsFormsOwnKick() {
        Game game = Fight.reset(false);
        ServerPlayer p = game.player();
        game.run("wear feet kabuto_zecter", "/generic_henshin", "tick 100", "key left.shift down", "key c tap", "tick", "key left.shift up");
        // The meter stays at 300 (within 1.0), so toggling kick mode spends nothing.
        assertEquals(300.0, Fight.meter(p), 1.0, "Shift+C only toggles kick mode");
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 2");
        assertTrue(game.run("key v tap", "tick 100").contains("[particles] kamenridercraft:electric_spark_particles"));
        assertTrue(zombie.isDeadOrDying());
    }

    @Test
    void clockUpFreezesForAtMostItsMaximumThenLeavesImmunity() throws Exception {
        Game game = decadeKabuto();
        ServerPlayer p = game.player();
        // The tuning file is created under the world folder, and its default freeze cap is 200
        // ticks.
        assertTrue(Files.readString(game.host.gameDir().resolve("world/generic_henshin/kabuto_tuning.json")).contains("\"clockUpMaxFreezeTicks\": 200"));
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 10");
        // Raising the player to y 80 puts the bottle, spawned 5 away, in the air. Back at y 64, a
        // bottle still above 75 shows it was held rather than falling.
        game.run("tp 0.5 80 0.5");
        Entity bottle = Fight.spawnAny(game, "spawn experience_bottle 5");
        game.run("tp 0.5 64 0.5", "key c tap", "tick 20");
        assertEquals("clock_up", p.getData(AttachmentTypes.USED_ABILITY.get()));
        // An amplifier of 5 on slowness is the freeze applied to the zombie.
        assertEquals(5, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        assertTrue(bottle.getY() > 75, "projectile held: " + bottle.getY());

        // 20 + 230 = 250 ticks is past the 200-tick cap. The freeze ends even though Clock Up is
        // still active.
        game.run("tick 230");
        assertEquals("clock_up", p.getData(AttachmentTypes.USED_ABILITY.get()), "still clocked up");
        assertNull(zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN), "freeze ran out after clockUpMaxFreezeTicks");

        game.run("tick 60");
        // Clears KRC's cooldown so Clock Up can start again at once. The second start then tests
        // only the immunity.
        p.setData(AttachmentTypes.ABILITY_COOLDOWN.get(), 0);
        game.run("key c tap", "tick 10");
        assertEquals("clock_up", p.getData(AttachmentTypes.USED_ABILITY.get()));
        assertNull(zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN), "immune after a freeze");
    }
}
