/*
 * Tests the spawn_rider_mob loot function read from JSON files: spawn position and count, the cap
 * of five linked mobs, and the cases that spawn nothing. Every test runs the `loot` command on a
 * temporary file and then counts kamenridercraft entities in the overworld. `clean`,
 * `spawnRiderMob` and `mobs` are also used by `LinkedMobsTest`.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

/** J28: the loot function generic_henshin:spawn_rider_mob read from JSON through its codec. */
class LootTest {
    /** A clean start: linked mobs left behind are removed by the 64-block rule, then the player is reset. */
    static Game clean() {
        Game game = Game.get();
        // 20 ticks at 5000 blocks away covers one cleanup check. The player is then brought back
        // to the origin used by the spawn checks.
        game.run("tp 5000 64 0", "tick 20", "tp 0.5 64 0.5");
        return game.fresh();
    }

    /**
     * Writes the JSON to a new temporary file and returns its path for the `loot` command.
     */
    static String lootFile(String json) throws IOException {
        Path file = Files.createTempFile("loot", ".json");
        Files.writeString(file, json, StandardCharsets.UTF_8);
        return file.toString();
    }

    static String spawnRiderMob(String fields) throws IOException {
        return lootFile("{\"function\": \"generic_henshin:spawn_rider_mob\", " + fields + "}");
    }

    /**
     * Counts every kamenridercraft entity, whether linked or not.
     */
    static List<Entity> mobs(Game game) {
        return game.host.server().overworld().getAllEntities().stream()
                .filter(e -> BuiltInRegistries.ENTITY_TYPE.getKey(e.getType()).getNamespace().equals("kamenridercraft")).toList();
    }

    @Test
    void spawnsStandingLinkedMobsNearOriginAndKeepsTheStack() throws IOException {
        Game game = clean();
        String out = game.run("loot " + spawnRiderMob("\"mob\": \"kamenridercraft:shocker_combatman\", \"chance\": 1.0, \"count\": 3, \"radius\": 3"));
        // The loot result is still one apple, so the function leaves the stack unchanged.
        assertTrue(out.contains("[loot] result: 1 minecraft:apple"), out);
        List<Entity> spawned = mobs(game);
        // Up to 3 are requested, and at least one must appear. Each must stand within 3 blocks of
        // (0.5, 0.5), in air above a block that is not air.
        assertTrue(spawned.size() >= 1 && spawned.size() <= 3, spawned.toString());
        for (Entity e : spawned) {
            assertEquals("kamenridercraft:shocker_combatman", e.getType().toString());
            assertTrue(Math.abs(e.getX() - 0.5) <= 3 && Math.abs(e.getZ() - 0.5) <= 3, e.position().toString());
            BlockPos feet = e.blockPosition();
            assertTrue(e.level().getBlockState(feet).isAir() && !e.level().getBlockState(feet.below()).isAir(), feet.toString());
        }
        // each is linked: the cleanup counts them all
        out = game.run("tp 5000 64 0", "tick 20");
        assertTrue(out.contains("已移除 " + spawned.size() + " 只"), out);
    }

    @Test
    void neverMoreThanFiveLinked() throws IOException {
        Game game = clean();
        // A JSON array that picks from a `mobs` list. Five loots asking for 10 each still yield
        // exactly 5.
        String file = lootFile("[{\"function\": \"generic_henshin:spawn_rider_mob\", \"mobs\": [\"kamenridercraft:odin\", \"kamenridercraft:mirror_rider\"], \"count\": 10}]");
        for (int i = 0; i < 5; i++) game.run("loot " + file);
        assertEquals(5, mobs(game).size());
    }

    @Test
    void chanceZeroUnknownTypeAndNoOriginSpawnNothing() throws IOException {
        Game game = clean();
        // Chance 0 spawns nothing and logs no warning. An unregistered type and a missing origin
        // each log their own message. The stack is kept in every case.
        String out = game.run("loot " + spawnRiderMob("\"mob\": \"kamenridercraft:odin\", \"chance\": 0.0, \"count\": 5"));
        assertTrue(out.contains("[loot] result: 1 minecraft:apple") && !out.contains("[WARN]"), out);
        out = game.run("loot " + spawnRiderMob("\"mob\": \"kamenridercraft:no_such_mob\""));
        assertTrue(out.contains("'kamenridercraft:no_such_mob' 未注册") && out.contains("[loot] result: 1 minecraft:apple"), out);
        out = game.run("loot " + spawnRiderMob("\"mob\": \"kamenridercraft:odin\"") + " noorigin");
        assertTrue(out.contains("无 ORIGIN 参数") && out.contains("[loot] result: 1 minecraft:apple"), out);
        assertEquals(0, mobs(game).size());
    }
}
