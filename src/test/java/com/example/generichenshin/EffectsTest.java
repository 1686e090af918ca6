/*
 * Applies KRC effects through the console and checks what the mod does with them. Flying is
 * swapped for glide with the same duration and amplifier. Form lock and form timeout are kept off
 * a player wearing a belt: they are refused when applied and removed by a periodic clear.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kelco.kamenridercraft.effects.EffectCore;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;

import org.junit.jupiter.api.Test;

/** J13: KRC's flying becomes glide; form lock and timeout are refused and cleared while a belt is worn. */
class EffectsTest {
    @Test
    void flyingBecomesGlideOfTheSameLengthAndStrength() {
        Game game = Game.get().fresh();
        game.run("effect kamenridercraft:flying 200 1");
        ServerPlayer p = game.player();
        // Flying must be gone, not merely joined by glide.
        assertFalse(p.hasEffect(EffectCore.FLYING));
        MobEffectInstance glide = p.getEffect(EffectCore.GLIDE);
        assertEquals(200, glide.getDuration());
        assertEquals(1, glide.getAmplifier());
    }

    @Test
    void formLockIsRefusedWithABeltAndClearedOnItsInterval() {
        Game game = Game.get().fresh();
        ServerPlayer p = game.player();
        game.run("wear feet arcle", "effect kamenridercraft:form_lock 200", "effect kamenridercraft:form_timeout 200");
        assertFalse(p.hasEffect(EffectCore.FORM_LOCK) || p.hasEffect(EffectCore.FORM_TIMEOUT), "refused with a belt");

        // Without a belt the effect sticks, so its later removal must come from the interval clear
        // and not from refusal.
        game.run("wear feet empty", "effect kamenridercraft:form_lock 200");
        assertTrue(p.hasEffect(EffectCore.FORM_LOCK), "no belt, no refusal");
        game.run("wear feet arcle", "tick 20");
        // Putting the belt back does not refuse an effect that is already present; 20 ticks is
        // enough for one pass of the clear.
        assertNull(p.getEffect(EffectCore.FORM_LOCK), "cleared within the 20-tick interval");
    }
}
