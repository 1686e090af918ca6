/*
 * Checks the kick commands' refusals in their order: kick mode off, then not transformed, then
 * cooling down. It then runs KRC's rider kick from its first tick to its cooldown, with hits and
 * particles along the way.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.client.ClientGameEvents;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

import org.junit.jupiter.api.Test;

/** J6: kick mode, the kick/punch rules in their order, and KRC's ability driven to its end with hits and form particles. */
class KickTest {
    @Test
    void kickAnswersItsRulesThenRunsKrcsKickToItsCooldown() {
        Game game = Fight.reset(false);
        ServerPlayer p = game.player();
        game.run("wear feet alter_ring");
        // The kick-mode check comes first: with it off, the kick is refused before the transform
        // state is looked at.
        assertTrue(game.run("/generic_henshin kick").contains("[chat] Turn on kick mode first."));
        assertTrue(game.run("/generic_henshin kickmode").contains("[chat] Kick mode on."));
        assertTrue(ClientGameEvents.isKickModeLocal(), "synced to the client");
        assertTrue(game.run("/generic_henshin punch").contains("[chat] You must be transformed."));

        // The Agito Flame form is why the flame particles appear during lift-off.
        game.run("/generic_henshin", "tick 30", "hold agito_flame", "use", "hold empty");
        LivingEntity zombie = Fight.spawn(game, "spawn zombie 2");
        game.run("/generic_henshin kick");
        assertEquals("rider_kick", p.getData(AttachmentTypes.USED_ABILITY.get()));
        // The kick command starts the ability at tick 1 right away.
        assertEquals(1, p.getData(AttachmentTypes.ABILITY_TICK.get()));
        String out = game.run("tick 30");
        assertTrue(out.contains("[particles] minecraft:flame x18"), "Agito Flame's lift-off: " + out);
        assertTrue(zombie.getHealth() < zombie.getMaxHealth(), "the kick hit the mob in front");

        // 30 + 35 ticks after the start, KRC has reset the tick and set a cooldown, so a punch is
        // refused.
        game.run("tick 35");
        assertEquals(0, p.getData(AttachmentTypes.ABILITY_TICK.get()), "KRC ended the kick");
        assertTrue(p.getData(AttachmentTypes.ABILITY_COOLDOWN.get()) > 0);
        assertTrue(game.run("/generic_henshin punch").contains("[chat] Ability is cooling down."));
    }
}
