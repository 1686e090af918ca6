/*
 * Tests how linked mobs from the spawn_rider_mob loot function are tracked and removed. It covers
 * distance cleanup, death, a player killed by one of them and level unload. Mobs are spawned
 * through loot files from `LootTest`, and removal is read from `Entity.isRemoved` and the log
 * output.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.junit.jupiter.api.Test;

/** J29: linked mobs are removed far from players, untracked on death, all removed when one kills the player, forgotten on unload. */
class LinkedMobsTest {
    /**
     * One shocker combatman at radius 0, shared by these tests.
     */
    private static final String ONE = "\"mob\": \"kamenridercraft:shocker_combatman\", \"radius\": 0";

    @Test
    void removedOnlyWhenNoPlayerWithin64Blocks() throws IOException {
        Game game = LootTest.clean();
        game.run("loot " + LootTest.spawnRiderMob(ONE));
        Entity mob = LootTest.mobs(game).get(0);
        // At 63 blocks the mob stays.
        String out = game.run("tp " + (mob.getX() + 63) + " 64 " + mob.getZ(), "tick 20");
        assertFalse(mob.isRemoved(), out);
        // Cleanup runs once a second, so this counts the ticks to the next multiple of 20. For
        // example, at tick count 47 it is 20 - 7 = 13: 12 ticks leave the mob, and the 13th
        // removes it.
        int toNextSecond = 20 - game.host.server().getTickCount() % 20;
        out = game.run("tp " + (mob.getX() + 65) + " 64 " + mob.getZ(), "tick " + (toNextSecond - 1));
        assertFalse(mob.isRemoved(), "checked once a second");
        out += game.run("tick 1");
        assertTrue(mob.isRemoved() && out.contains("联动怪清理：已移除 1 只"), out);
    }

    @Test
    void deadLinkedMobNoLongerCounts() throws IOException {
        Game game = LootTest.clean();
        String many = LootTest.spawnRiderMob("\"mob\": \"kamenridercraft:odin\", \"count\": 10");
        // Five loots that each ask for 10 leave exactly 5 mobs.
        for (int i = 0; i < 5; i++) game.run("loot " + many);
        List<Entity> five = LootTest.mobs(game);
        assertEquals(5, five.size());
        // After one of them dies, a new single spawn is allowed, bringing the total back to 5.
        game.run("kill " + five.get(0).getId(), "loot " + LootTest.spawnRiderMob(ONE));
        assertEquals(5, LootTest.mobs(game).size());
    }

    @Test
    void playerKilledByLinkedMobRemovesEveryLinkedMob() throws IOException {
        Game game = LootTest.clean();
        game.run("loot " + LootTest.spawnRiderMob(ONE), "loot " + LootTest.spawnRiderMob(ONE));
        List<Entity> linked = LootTest.mobs(game);
        Entity other = Fight.spawn(game, "spawn odin 3");
        // Dying to a mob that is not linked removes nothing. Dying to a linked one removes every
        // linked mob but leaves the other mob.
        String out = game.run("hurt 100 " + other.getId());
        assertTrue(out.contains("[death]") && linked.stream().noneMatch(Entity::isRemoved), out);
        out = game.run("hurt 100 " + linked.get(0).getId());
        assertTrue(out.contains("玩家被联动怪击杀：已清空 " + linked.size() + " 只"), out);
        assertTrue(linked.stream().allMatch(Entity::isRemoved) && !other.isRemoved());
    }

    @Test
    void levelUnloadForgetsLinkedMobs() throws IOException {
        Game game = LootTest.clean();
        game.run("loot " + LootTest.spawnRiderMob(ONE));
        // Posting the unload event makes the tracker forget the mob. Moving 5000 blocks away then
        // no longer removes it, so `fresh` resets the game afterwards.
        NeoForge.EVENT_BUS.post(new LevelEvent.Unload(game.host.server().overworld()));
        String out = game.run("tp 5000 64 0", "tick 20");
        assertEquals(1, LootTest.mobs(game).size(), out);
        game.fresh();
    }
}
