/*
 * Tests the Zi-O time stop on the punch key (c). Mobs within eight blocks get slowness and
 * weakness at amplifier 254 and mining fatigue at 4, while players and farther mobs get nothing,
 * and the meter and the cooldown are charged. Later presses are swallowed while cooling down or
 * while short of meter, with no fallback to the form's rider punch. The second test shows that
 * Decade in a Zi-O form gets the same time stop.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** J17: the punch key of a Zi-O rider stops time for the mobs around, at a meter cost, then cools down. */
class ZioTest {
    @Test
    void punchFreezesMobsWithinEightBlocksThenCoolsDown() {
        Game game = Fight.reset(true);
        ServerPlayer p = game.player();
        game.run("wear feet ziku_driver_zi_o", "/generic_henshin", "tick 2");
        // Zombies at distances 4 and 12 lie on either side of the eight-block radius.
        LivingEntity near = Fight.spawn(game, "spawn zombie 4");
        LivingEntity far = Fight.spawn(game, "spawn zombie 12");
        game.run("key c tap", "tick 1");
        MobEffectInstance slow = near.getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        assertEquals(254, slow.getAmplifier());
        assertTrue(slow.getDuration() > 130);
        assertEquals(254, near.getEffect(MobEffects.WEAKNESS).getAmplifier());
        assertEquals(4, near.getEffect(MobEffects.DIG_SLOWDOWN).getAmplifier());
        assertTrue(far.getActiveEffects().isEmpty() && p.getActiveEffects().isEmpty(), "beyond 8 blocks and players untouched");
        // From a full meter of 300, paying 150 and getting 100 back leaves 300 - 150 + 100 = 250.
        assertEquals(250.0, Fight.meter(p), 1.0, "150 paid, 100 back");
        assertTrue(p.getData(AttachmentTypes.ABILITY_COOLDOWN.get()) > 0);

        LivingEntity later = Fight.spawn(game, "spawn zombie 3");
        assertFalse(game.run("key c tap", "tick 1").contains("[chat]"), "swallowed on cooldown");
        assertTrue(later.getActiveEffects().isEmpty());
        // The cooldown is cleared by hand and the meter set to 100, below the 150 cost, so only
        // the meter rule can block this press.
        p.setData(AttachmentTypes.ABILITY_COOLDOWN.get(), 0);
        p.getAttribute(Attributes.ABILITY_METER).setBaseValue(100);
        assertFalse(game.run("key c tap", "tick 1").contains("[chat]"), "swallowed when short of meter");
        assertTrue(later.getActiveEffects().isEmpty());
        assertEquals("", p.getData(AttachmentTypes.USED_ABILITY.get()), "and no rider punch instead");
    }

    @Test
    void decadeInAZiOFormStopsTimeToo() {
        Game game = Fight.reset(true);
        // Using zi_o_card switches Decade into the Zi-O form.
        game.run("wear feet decadriver", "/generic_henshin", "tick 100", "hold zi_o_card", "use", "hold empty");
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 4");
        game.run("key c tap", "tick 1");
        assertEquals(254, zombie.getEffect(MobEffects.MOVEMENT_SLOWDOWN).getAmplifier());
        // The key brings the time stop instead of the form's own punch, so USED_ABILITY must not
        // become rider_punch.
        assertFalse(game.player().getData(AttachmentTypes.USED_ABILITY.get()).equals("rider_punch"), "the form's punch is suppressed");
    }
}
