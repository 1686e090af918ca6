/*
 * Drives the kick key on transformed riders and checks the results through printed animation and
 * sound lines, the player's position, the ability meter and listeners on the event bus. The first
 * test follows one Decade kick through its cost, a still preparation, a jump, the hit and the
 * refund. The second checks which kick animation each belt picks, and that Kabuto only plays a
 * sound while KRC's own ability runs. Each test starts from Fight.reset(true), so kick mode is on
 * and the meter is at 300.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

import org.junit.jupiter.api.Test;

/** J18: the kick key of a Decade, Agito, Blade or Faiz rider runs the timed area kick; Kabuto only adds its sound. */
class DecadeKickTest {
    @Test
    void decadeKickPaysRunsItsPhasesHitsAsRiderKickAndRefunds() {
        Game game = Fight.reset(true);
        ServerPlayer p = game.player();
        game.run("wear feet decadriver", "/generic_henshin", "tick 100");
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 16");
        // Health 12 makes this a low mob; the later assertion expects such a mob to get EXPLODE
        // after the kick damage.
        zombie.setHealth(12);
        List<String> seen = new ArrayList<>();
        // Both listeners record, in order, only events on this zombie: the damage source id of
        // each hit, and a marker when EXPLODE is about to be applied.
        NeoForge.EVENT_BUS.addListener((LivingDamageEvent.Post e) -> { if (e.getEntity() == zombie) seen.add(e.getSource().getMsgId()); });
        NeoForge.EVENT_BUS.addListener((MobEffectEvent.Applicable e) -> { if (e.getEntity() == zombie && e.getEffectInstance().is(EffectCore.EXPLODE)) seen.add("explode"); });

        String out = game.run("key v tap", "tick 1");
        assertTrue(out.contains("[anim] Player plays generic_henshin:decadeziofinal"), out);
        assertTrue(out.contains("[sound] generic_henshin:final_attackride_decade"), out);
        // The meter starts at 300, so a reading of 150 means the kick cost 150.
        assertEquals(150.0, Fight.meter(p), 1.0);
        assertTrue(p.getData(AttachmentTypes.ABILITY_COOLDOWN.get()) > 0);
        game.run("tick 40");
        // During the 40-tick preparation the player must not leave Y 64.
        assertEquals(64.0, p.getY(), 1e-6, "held still while preparing");
        game.run("tick 10");
        assertTrue(p.getY() > 66.0, "jumping");
        out = game.run("tick 40");
        // Only the first two entries are compared, so later hits may add more.
        assertEquals(List.of("rider_kick", "explode"), seen.subList(0, 2), "RIDER_KICK damage, then EXPLODE on a low mob");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is
        // exactly how many times the particle name appears.
        assertEquals(1, out.split("explosion_emitter", -1).length - 1, "exploded once per kick: " + out);
        game.run("tick 40");
        // 300 - 150 + 100 gives 250, so a reading of at least 250 shows the refund arrived.
        assertTrue(Fight.meter(p) >= 250.0, "100 back at the end: " + Fight.meter(p));
    }

    @Test
    void otherBeltsPickTheirKickAndKabutoOnlyPlaysItsSound() {
        Game game = Fight.reset(true);
        game.run("wear feet alter_ring", "/generic_henshin", "tick 30");
        String out = game.run("key v tap", "tick 100");
        assertTrue(out.contains("plays generic_henshin:agito_rider_kick") && !out.contains("[sound] generic_henshin:"), "Agito's kick is silent: " + out);

        game = Fight.reset(true);
        // Using blade_card while wearing the Decade belt switches Decade to its Blade form before
        // the kick.
        game.run("wear feet decadriver", "/generic_henshin", "tick 100", "hold blade_card", "use", "hold empty");
        assertTrue(game.run("key v tap", "tick 100").contains("plays generic_henshin:blade_kick"), "Decade in Blade form");

        game = Fight.reset(true);
        game.run("wear feet kabuto_zecter", "/generic_henshin", "tick 30");
        out = game.run("key v tap", "tick 1");
        assertTrue(out.contains("[sound] generic_henshin:kabuto_rider_kick"), out);
        assertFalse(out.contains("[anim]"), out);
        // KRC's own kabuto_kick is recorded as the used ability, in place of a Decade kick.
        assertEquals("kabuto_kick", game.player().getData(AttachmentTypes.USED_ABILITY.get()), "KRC's own kick, no Decade kick");
    }
}
