/*
 * Drives the item wheel add-on end to end against a running game. It sends simulated key presses,
 * ticks, scrolls and HUD dumps, then checks the chat output, the `state` dump and the client's
 * wheel list. Each test starts through `belt`, which writes the add-on's JSON config, loads it,
 * resets the game and puts on the arcle belt. The config file and the `Game` are shared between
 * tests, so tests that change the config end with `belt("{}")` to put the defaults back. The
 * reflection helper reads static maps in the service classes to show that per-player and per-mob
 * entries are dropped.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.addon.ItemWheelConfig;
import com.example.generichenshin.addon.client.ItemWheelClient;
import com.example.generichenshin.addon.network.ItemWheelActionPacket;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.PenaltyService;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;

import org.junit.jupiter.api.Test;

/** J24–J27: the item wheel mod through Shift+Z, Shift+V, the wheel and the HUD. */
class ItemWheelTest {
    /**
     * SAVE ticks once while Shift and Z are both down, so the press is handled before Shift is
     * released. USE releases V and ticks again with Shift still held, so the wheel's release is
     * processed as a Shift+V release.
     */
    private static final String[] SAVE = {"key left.shift down", "key z tap", "tick", "key left.shift up"};
    private static final String[] USE = {"key left.shift down", "key v down", "tick", "key v up", "tick", "key left.shift up"};

    /**
     * The config is written before `ItemWheelConfig.load` so the load reads it, and `fresh` runs
     * after the load so the reset game starts under the new settings.
     */
    private static Game belt(String json) throws Exception {
        Game game = Game.get();
        Files.writeString(FMLPaths.CONFIGDIR.get().resolve("generic_henshin_item_wheel.json"), json, StandardCharsets.UTF_8);
        ItemWheelConfig.load();
        game.fresh();
        game.run("wear feet kamenridercraft:arcle");
        return game;
    }

    /**
     * Only item types, in wheel order, so tests can compare with `List.of(...)` and ignore stack
     * counts.
     */
    private static List<Item> wheel() { return ItemWheelClient.getItems().stream().map(ItemStack::getItem).toList(); }

    /**
     * Reads a static field (hence `get(null)`). A map gives its key set; any other value is cast
     * to `Collection`, so a field of another type throws `ClassCastException`.
     */
    private static Collection<?> values(Class<?> owner, String field) throws Exception {
        Field f = owner.getDeclaredField(field);
        f.setAccessible(true);
        Object o = f.get(null);
        return o instanceof Map<?, ?> m ? m.keySet() : (Collection<?>) o;
    }

    /** A transformed player brought to the threshold by a zombie: the penalty and its equip lock. */
    private static void penalty(Game game) {
        // Transforms and waits 100 ticks first, so the later damage lands on a transformed player.
        game.run("/generic_henshin", "tick 100");
        // Takes the zombie's entity id from the "[spawn] #id" output. If no spawn line appears,
        // the `find()` assertion fails before the id is used.
        Matcher m = Pattern.compile("\\[spawn] #(\\d+)").matcher(game.run("spawn zombie 2"));
        assertTrue(m.find());
        game.run("hurt 17 " + m.group(1), "tick");
        assertTrue(PenaltyService.isEquipLocked(game.player()));
    }

    @Test
    void configWrittenWithDefaultsClampedAndEnabledSwitchesActionsOff() throws Exception {
        // 100 is above the allowed range. The rewritten file shows it as 54 and fills in the
        // missing `cooldownTicks` with 200, plus a `_comment_` key.
        Game game = belt("{\"enabled\": false, \"maxSavedPerForm\": 100}");
        String json = Files.readString(FMLPaths.CONFIGDIR.get().resolve("generic_henshin_item_wheel.json"));
        assertTrue(json.contains("\"enabled\": false") && json.contains("\"cooldownTicks\": 200") && json.contains("\"maxSavedPerForm\": 54")
                && json.contains("\"_comment_maxSavedPerForm\""), json);
        game.run("hold minecraft:apple");
        // With `enabled` false, saving prints no chat line at all and nothing reaches the wheel.
        assertFalse(game.run(SAVE).contains("[chat]"));
        assertTrue(wheel().isEmpty());
        belt("{}");
    }

    @Test
    void saveUseAndDeleteThroughKeysWheelAndHud() throws Exception {
        Game game = belt("{}");
        game.run("hold minecraft:ender_pearl");
        assertTrue(game.run(SAVE).contains("[chat] Saved to the item wheel: Ender Pearl"));
        game.run("hold minecraft:snowball");
        game.run(SAVE);
        game.run("hold minecraft:stick");
        // Two items are saved, so one scroll step from the first lands on the second, shown as
        // "Snowball" at "2/2".
        String hud = game.run("key left.shift down", "key v down", "tick", "scroll -1", "hud");
        assertTrue(hud.contains("[hud] text \"Snowball\"") && hud.contains("[hud] text \"2/2\""), hud);
        // Releasing V uses the selection. The player gets the default 200-tick `penalty_cooldown`
        // and the snowball gets an item cooldown, while the hand keeps the stick.
        game.run("key v up", "tick", "key left.shift up");
        String state = game.run("state");
        assertTrue(state.contains("penalty_cooldown x1 200t") && state.contains("[state] cooldown minecraft:snowball"), state);
        assertEquals(Items.STICK, game.player().getMainHandItem().getItem());

        game.run("hold empty");
        // Shift+Z with an empty hand opens the delete wheel instead of saving; one scroll selects
        // the snowball.
        hud = game.run("key left.shift down", "key z down", "tick", "scroll -1", "hud");
        assertTrue(hud.contains("删除") && hud.contains("\"Snowball\""), hud);
        assertTrue(game.run("key z up", "tick").contains("[chat] Removed from the item wheel."));
        assertEquals(List.of(Items.ENDER_PEARL), wheel());
        // the Z press that opened the delete wheel does not save what is held next
        assertFalse(game.run("hold minecraft:apple", "tick", "key left.shift up").contains("Saved"));
    }

    @Test
    void sameItemRefreshesAndTheCapRefuses() throws Exception {
        // With `maxSavedPerForm` at 0, the test expects one stored stack and a refusal for a
        // second, different item.
        Game game = belt("{\"maxSavedPerForm\": 0}");
        game.run("hold minecraft:apple");
        game.run(SAVE);
        game.run("give minecraft:apple 4");
        // Saving the same item replaces its entry instead of adding one. The held stack is now 1 +
        // 4 = 5 apples, so the single entry's count becomes 5.
        assertTrue(game.run(SAVE).contains("Saved to the item wheel: Apple"));
        assertEquals(1, ItemWheelClient.getItems().size());
        assertEquals(5, ItemWheelClient.getItems().get(0).getCount());
        game.run("hold minecraft:stick");
        assertTrue(game.run(SAVE).contains("[chat] The item wheel of this form is full."));
        belt("{}");
    }

    @Test
    void cooldownIsTheLongerOfWheelAndItemAndBlocksReuse() throws Exception {
        // `cooldownTicks` 5 is shorter than the ender pearl's own 20 ticks, so the longer value,
        // 20, is applied.
        Game game = belt("{\"cooldownTicks\": 5}");
        game.run("hold minecraft:ender_pearl");
        game.run(SAVE);
        game.run("hold minecraft:stick");
        game.run(USE);
        assertTrue(game.run("state").contains("penalty_cooldown x1 20t"));
        // 10 ticks in, the cooldown is still running: the use is refused and no fresh 20t effect
        // appears.
        game.run("tick 10");
        game.run(USE);
        assertFalse(game.run("state").contains("penalty_cooldown x1 20t"));
        // 30 ticks after the first use, the 20-tick cooldown has expired, so the use goes through
        // and applies a fresh 20t.
        game.run("tick 20");
        game.run(USE);
        assertTrue(game.run("state").contains("penalty_cooldown x1 20t"));

        // With the default 200 ticks and an apple, a second use 10 ticks later must not restart
        // the cooldown at 200t.
        game = belt("{}");
        game.run("hold minecraft:apple");
        game.run(SAVE);
        game.run(USE);
        game.run("tick 10");
        game.run(USE);
        assertFalse(game.run("state").contains("penalty_cooldown x1 200t"));
    }

    @Test
    void equipLockAndEmptyHandRefuseAndLogoutClearsThePenaltyMaps() throws Exception {
        Game game = belt("{}");
        penalty(game);
        game.run("hold minecraft:apple");
        assertTrue(game.run(SAVE).contains("[chat] The item wheel is locked while your armour is overheated."));
        // The lock is kept per player UUID in `PENALTY_EQUIP_LOCK_UNTIL`. A relog must clear that
        // entry and the cooldown entry, after which saving works again.
        UUID id = game.player().getUUID();
        assertTrue(values(PenaltyService.class, "PENALTY_EQUIP_LOCK_UNTIL").contains(id));
        game.run("relog");
        assertFalse(values(PenaltyService.class, "PENALTY_EQUIP_LOCK_UNTIL").contains(id));
        assertFalse(values(PenaltyService.class, "PENALTY_COOLDOWN_UNTIL").contains(id));
        assertTrue(game.run(SAVE).contains("Saved to the item wheel: Apple"));
        game.run("hold empty");
        // Drains pending output, so the next `output()` holds only the reply to the packet.
        game.output();
        // Sends the save action straight to the server, bypassing the keys, to show the server
        // itself refuses an empty hand.
        PacketDistributor.sendToServer(new ItemWheelActionPacket("save", 0));
        assertTrue(game.output().contains("[chat] Hold the item you want to save."));
    }

    @Test
    void discardedMobLeavesNoKickEntries() throws Exception {
        Game game = Game.get().fresh();
        Matcher m = Pattern.compile("\\[spawn] #(\\d+)").matcher(game.run("spawn another_agito 2"));
        assertTrue(m.find());
        // 40 ticks of targeting the player let `KickService` record the mob in
        // `MOB_METER_ENSURED`. That recording is what makes the later absence meaningful.
        game.run("target " + m.group(1), "tick 40");
        Entity mob = game.host.server().overworld().getEntity(Integer.parseInt(m.group(1)));
        assertTrue(values(KickService.class, "MOB_METER_ENSURED").contains(mob.getUUID()));
        // No tick runs after `discard`, so every listed map must already have lost the UUID at
        // that point.
        mob.discard();
        for (String map : new String[]{"ACTIVE_ABILITY", "ABILITY_TICKS", "CACHED_FORM", "MOB_KICK_TARGETS", "MOB_FALL_PROTECT_UNTIL",
                "MOB_SKILL_LAST_USE", "MOB_METER_ENSURED", "RIDER_MOB_RESULT_CACHE"}) {
            assertFalse(values(KickService.class, map).contains(mob.getUUID()), map);
        }
    }

    @Test
    void eachFormHasItsOwnListSyncedWhenTheBeltChanges() throws Exception {
        belt("{}");
        Game game = Game.get();
        // Swapping to the W driver changes the belt. The 3 ticks let the form and the wheel list
        // sync to the client.
        game.run("wear feet kamenridercraft:wdriver", "tick 3", "hold minecraft:apple");
        game.run(SAVE);
        assertEquals(List.of(Items.APPLE), wheel());
        // The next form has its own empty list. Waiting 50 ticks before switching again, the
        // switch back restores the first form's apple list.
        game.run("/generic_henshin next", "tick 3");
        assertTrue(wheel().isEmpty());
        game.run("hold minecraft:stick");
        game.run(SAVE);
        game.run("tick 50", "/generic_henshin next", "tick 3");
        assertEquals(List.of(Items.APPLE), wheel());
    }

    @Test
    void itemsWrittenFortyTicksAfterAChangeAndAtStopComeBackWhole() throws Exception {
        Game game = belt("{}");
        CompoundTag mark = new CompoundTag();
        mark.putString("mark", "kept");
        ItemStack pearls = new ItemStack(Items.ENDER_PEARL, 16);
        // Custom data on a 16-stack checks that components and counts survive being written to
        // disk and read back.
        pearls.set(DataComponents.CUSTOM_DATA, CustomData.of(mark));
        game.player().setItemInHand(InteractionHand.MAIN_HAND, pearls);
        game.run(SAVE);
        Path file = game.host.server().getWorldPath(LevelResource.ROOT).resolve("generic_henshin_item_wheel/items.json");
        // The belt's serial is expected in `items.json` once the list is written.
        String serial = KrcCompat.ensureBeltSerial(game.player().getItemBySlot(EquipmentSlot.FEET));
        // At 39 ticks the serial must not be in the file yet; on the 40th tick it must be.
        game.run("tick 39");
        assertFalse(Files.exists(file) && Files.readString(file).contains(serial));
        game.run("tick");
        assertTrue(Files.readString(file).contains(serial));

        game.run("hold minecraft:snowball");
        game.run(SAVE);
        game.run("relog");
        assertEquals(List.of(Items.ENDER_PEARL, Items.SNOWBALL), wheel());
        // Stopping and restarting the server forces the list to be written at stop and read back
        // from disk.
        game.host.stopServer();
        game.host.startServer();
        assertEquals(List.of(Items.ENDER_PEARL, Items.SNOWBALL), wheel());
        ItemStack back = ItemWheelClient.getItems().get(0);
        assertEquals(16, back.getCount());
        assertEquals("kept", back.get(DataComponents.CUSTOM_DATA).getUnsafe().getString("mark"));
    }
}
