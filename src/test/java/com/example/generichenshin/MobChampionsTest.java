/*
 * Tests the Mob Champions link and the rider mob class cache against the shared Game instance. The
 * boot log is captured once before all tests, and commonSetup reposts the Little Joys common setup
 * event to rerun the config edit and returns what that run logged. The tests cover the rewrite of
 * the Mob Champions TOML whitelist and armour list, champions receiving a driver and, by rank, a
 * full set that turns on rider mob skills, rare drops by rank, and Another Agito being treated as
 * a rider mob by its class.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import mobchampions.attachments.MobChampionDataAttachment;
import mobchampions.attachments.MobChampionDataAttachment.Rank;
import mobchampions.config.ConfigHandler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.neoforged.fml.ModList;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** J31: the Mob Champions link (config edit, champion kits, rare drops) and J30: Another Agito in the rider mob class cache. */
class MobChampionsTest {
    /**
     * commonSetup reads output() before and after its work, so each read returns only what was
     * logged since the previous one; bootLog keeps the boot part for later tests.
     */
    private static String bootLog;

    @BeforeAll
    static void boot() { bootLog = Game.get().output(); }

    /** Common setup of the Little Joys mod once more, as the host posts it; returns what it logged. */
    private static String commonSetup() {
        Game game = Game.get();
        // Discards earlier output so that the returned text holds only this setup's log.
        game.output();
        // FMLCommonSetupEvent puts enqueueWork tasks into this list instead of running them, so
        // they are run by hand once the event has been posted.
        List<Runnable> work = new ArrayList<>();
        ModList.get().getModContainerById("generic_henshin_littlejoys").orElseThrow().getEventBus().post(new FMLCommonSetupEvent(work));
        work.forEach(Runnable::run);
        return game.output();
    }

    @Test
    void setupCachesKitsEditsTheConfigOnceAndClearsItsCaches() throws Exception {
        assertTrue(bootLog.contains("Cached 10 belts, 10 full sets.") && bootLog.contains("Cached 40 champion whitelist entries."), bootLog);
        Path toml = ConfigHandler.file();
        for (String mob : new String[]{"another_agito", "odin", "shocker_combatman", "zu_gumun_ba"}) {
            assertTrue(Files.readString(toml).contains("\"kamenridercraft:" + mob + "\""), mob);
        }
        ConfigHandler.COMMON.championWhitelistMobs.get();
        // Overwrites the TOML with a smaller config: a whitelist that already holds one rider mob,
        // and an armour list that mixes vanilla and kamenridercraft items.
        Files.writeString(toml, "[champions]\n\tchampionWhitelist = [\"minecraft:zombie\", \"kamenridercraft:odin\"]\n"
                + "\tarmorList = [\"minecraft:iron_helmet\", \"kamenridercraft:kuugahead\", \"minecraft:iron_chestplate\"]\n\tweaponList = []\n",
                StandardCharsets.UTF_8);
        commonSetup();
        String edited = Files.readString(toml);
        // The edit removes the kamenridercraft item from armorList and keeps the vanilla ones in
        // their order.
        assertTrue(edited.contains("armorList = [\"minecraft:iron_helmet\", \"minecraft:iron_chestplate\"]\n"), edited);
        // The missing rider mobs are appended after the user's own entries, which stay first.
        assertTrue(edited.contains("championWhitelist = [\"minecraft:zombie\", \"kamenridercraft:odin\", \"kamenridercraft:anguis_masculus\","), edited);
        // odin occurs only once, so an entry already present is not added again.
        assertEquals(edited.indexOf("kamenridercraft:odin"), edited.lastIndexOf("kamenridercraft:odin"));
        List<String> whitelist = ConfigHandler.COMMON.championWhitelistMobs.get();
        // 41 is the 40 cached entries plus minecraft:zombie, since odin was already one of the 40.
        assertTrue(whitelist.size() == 41 && whitelist.contains("minecraft:zombie"), whitelist.toString());
        // A second setup finds nothing to change and leaves the file exactly as it was.
        String out = commonSetup();
        assertTrue(out.contains("no change needed"), out);
        assertEquals(edited, Files.readString(toml));
    }

    @Test
    void championsWearABeltAndByRankAFullSetThatMakesThemRiderMobs() {
        Game game = Game.get().fresh();
        game.run("tp 0.5 64 0.5");
        // Sixty spawns of the same mob at distance 3; getData(...).orElseThrow() below fails for
        // any mob that has no champion data.
        game.run(Collections.nCopies(60, "spawn shocker_combatman 3").toArray(String[]::new));
        Mob full = null, plain = null;
        for (Mob m : game.host.server().overworld().getEntitiesOfClass(Mob.class, game.player().getBoundingBox().inflate(10))) {
            Rank rank = MobChampionDataAttachment.getData(m).orElseThrow().getRank();
            assertTrue(m.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof RiderDriverItem);
            boolean fullSet = m.getPersistentData().getBoolean(MobChampionsLink.FULL_SET_TAG);
            // The full-set tag must agree with whether head and legs armour are worn.
            assertEquals(fullSet, !m.getItemBySlot(EquipmentSlot.HEAD).isEmpty() && !m.getItemBySlot(EquipmentSlot.LEGS).isEmpty());
            // Only common and uncommon champions may carry a full set.
            assertTrue(!fullSet || rank == Rank.COMMON || rank == Rank.UNCOMMON, rank.name());
            // The last mob of each kind is kept; with 60 spawns the test expects at least one of
            // each.
            if (fullSet) full = m;
            else plain = m;
        }
        // All other mobs are discarded so that only the two chosen ones act in the ticks that
        // follow.
        for (Mob m : game.host.server().overworld().getEntitiesOfClass(Mob.class, game.player().getBoundingBox().inflate(10))) {
            if (m != full && m != plain) m.discard();
        }
        // Both mobs are aimed at the creative player; within 30 ticks only the full-set mob starts
        // a rider skill, and the one with just a driver plays nothing.
        String out = game.run("/gamemode creative", "target " + full.getId(), "target " + plain.getId(), "tick 30");
        assertTrue(out.contains("#" + full.getId() + " plays default.rider_floor_jump"), out);
        assertFalse(out.contains("#" + plain.getId() + " plays"), out);
    }

    @Test
    void championDropsRareItemsByRankChance() {
        Game game = Game.get().fresh();
        LivingEntity legendary = Fight.spawn(game, "spawn shocker_combatman 3");
        // setChampion fixes the rank instead of leaving it to chance.
        MobChampionDataAttachment.setChampion(legendary, Rank.LEGENDARY, new Random());
        game.run("kill " + legendary.getId());
        // Drops are searched for within one block of the dead mob's bounding box.
        List<ItemEntity> drops = game.host.server().overworld().getEntitiesOfClass(ItemEntity.class, legendary.getBoundingBox().inflate(1));
        assertFalse(drops.isEmpty());
        for (ItemEntity drop : drops) {
            // Every drop is a kamenridercraft item but never a driver, so the worn driver is not
            // among them.
            assertEquals("kamenridercraft", BuiltInRegistries.ITEM.getKey(drop.getItem().getItem()).getNamespace());
            assertFalse(drop.getItem().getItem() instanceof RiderDriverItem, "equipment is not dropped");
        }
        game.fresh();
        LivingEntity common = Fight.spawn(game, "spawn shocker_combatman 3");
        MobChampionDataAttachment.setChampion(common, Rank.COMMON, new Random(1)); // its roll 0.73 misses the 5 % chance
        game.run("kill " + common.getId());
        assertTrue(game.host.server().overworld().getEntitiesOfClass(ItemEntity.class, common.getBoundingBox().inflate(1)).isEmpty());
    }

    @Test
    void anotherAgitoUsesRiderMobSkillsByItsClass() {
        // The boot log must hold a line naming the AnotherAgitoEntity class.
        assertTrue(bootLog.contains("已补入 com.kelco.kamenridercraft.entity.mobs.bosses.AnotherAgitoEntity"), bootLog);
        Game game = Game.get().fresh();
        LivingEntity agito = Fight.spawn(game, "spawn another_agito 2");
        // Removing the full-set tag rules that out as a cause, so the skill must come from the
        // class alone.
        agito.getPersistentData().remove(MobChampionsLink.FULL_SET_TAG);
        String out = game.run("/gamemode creative", "target " + agito.getId(), "tick 30");
        assertTrue(out.contains("[anim] kamenridercraft:another_agito #" + agito.getId() + " plays default.rider_floor_jump"), out);
    }
}
