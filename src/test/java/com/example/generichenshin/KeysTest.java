/*
 * Checks the key bindings end to end: transform, save weapon, kick-mode toggle, punch and kick,
 * and the Ctrl+V form wheel. Each key is pressed on the client and its effect is read from the
 * server-side stored state and the client flags. `HOLD` and `RELEASE` press and let go of Ctrl+V
 * with a tick in between. `lastForm` reads the stored form for this player and belt serial.
 * `kickMode` changes the mode only when it differs, so calling it twice with the same value is
 * harmless.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

/** J9: the keys, each sent as its payload to the server; the Ctrl+V form-switch wheel. */
class KeysTest {
    private static final String CYCLONE = "kamenridercraft:cyclone_memory";
    private static final String JOKER = "kamenridercraft:joker_memory";
    private static final String[] HOLD = {"key left.control down", "key v down", "tick"};
    private static final String[] RELEASE = {"key v up", "tick", "key left.control up"};

    private static Game wDriver() {
        Game game = Game.get().fresh();
        game.run("wear feet kamenridercraft:wdriver", "/generic_henshin", "tick 4");
        return game;
    }

    private static String lastForm(Game game) {
        return HenshinConfig.lastForm(game.player().getUUID(), KrcCompat.ensureBeltSerial(game.player().getItemBySlot(EquipmentSlot.FEET)));
    }

    private static void kickMode(Game game, boolean on) {
        if (HenshinConfig.kickMode(game.player().getUUID()) != on) game.run("/generic_henshin kickmode");
    }

    private static String usedAbility(Game game) { return game.player().getData(AttachmentTypes.USED_ABILITY); }

    @Test
    void transformSaveAndKickModeKeys() {
        Game game = Game.get().fresh();
        game.run("wear feet kamenridercraft:wdriver");
        // H with a belt on transforms, which puts the form's helmet in the head slot.
        game.run("key h tap", "tick");
        assertEquals("kamenridercraft:whead", BuiltInRegistries.ITEM.getKey(game.player().getItemBySlot(EquipmentSlot.HEAD).getItem()).toString());
        game.run("hold stick");
        // O stores the held item as the weapon of the current form.
        assertTrue(game.run("key o tap", "tick").contains("[chat] Weapon for Cyclone Memory saved: minecraft:stick"));
        game.run("hold empty");
        kickMode(game, false);
        game.run("key left.shift down", "key c tap", "tick", "key left.shift up");
        assertTrue(HenshinConfig.kickMode(game.player().getUUID()));
        assertTrue(ClientGameEvents.isKickModeLocal());
        game.run("relog");
        // After a relog, the client flag must match the server value again, as sent at login.
        assertEquals(HenshinConfig.kickMode(game.player().getUUID()), ClientGameEvents.isKickModeLocal(), "KickModeSyncPacket at login");
    }

    @Test
    void kickModeKeysPunchAndKickOnlyInKickModeWithoutModifiers() {
        Game game = Game.get().fresh();
        game.run("wear feet kamenridercraft:arcle", "/generic_henshin", "tick 140");
        kickMode(game, false);
        // Plain C does nothing outside kick mode, and Ctrl+C does nothing inside it. Only plain C
        // in kick mode punches.
        game.run("key c tap", "tick");
        assertEquals("", usedAbility(game), "C outside kick mode");
        kickMode(game, true);
        game.run("key left.control down", "key c tap", "tick", "key left.control up");
        assertEquals("", usedAbility(game), "Ctrl+C in kick mode");
        game.run("key c tap", "tick");
        assertEquals("rider_punch", usedAbility(game));
        // Waits 140 ticks after the punch before kicking with V.
        game.run("tick 140", "key v tap", "tick");
        assertEquals("rider_kick", usedAbility(game));
        // Kick mode is stored per player, so it is switched off for the tests that follow.
        kickMode(game, false);
    }

    @Test
    void wheelPreviewsThenSwitchesOnReleaseOrToTheNextForm() {
        Game game = wDriver();
        game.run(HOLD);
        // With Cyclone as the current form, the wheel opens on Joker, the form after it.
        assertEquals(JOKER, ClientGameEvents.getPreviewFormId(), "the preview starts at the form after the current one");
        // -1 then +1 comes back to the same entry. No switch happens while the key is still held.
        game.run("scroll -1", "scroll 1", "tick");
        assertNotEquals(JOKER, lastForm(game), "not before release");
        game.run(RELEASE);
        assertEquals(JOKER, lastForm(game));
        game.run(HOLD);
        game.run(RELEASE);
        // Releasing without scrolling takes the previewed next form, here back to Cyclone.
        assertEquals(CYCLONE, lastForm(game), "release without scrolling: the next form");
        // A stick in the head slot makes the switch fail: an action-bar message appears and the
        // form stays unchanged.
        game.run("wear head stick");
        game.run(HOLD);
        assertTrue(game.run(RELEASE).contains("[actionbar] 切换失败，保持原状"));
        assertEquals(CYCLONE, lastForm(game));
        // With no belt there is no form list, so release falls back to `generic_henshin next`,
        // which reports the missing belt.
        game.run("wear head empty", "wear feet empty", "tick 4");
        game.run(HOLD);
        assertTrue(game.run(RELEASE).contains("[chat] You are not wearing a rider belt."), "no form list: generic_henshin next");
    }

    @Test
    void wheelNeedsCtrlAndWithoutReleaseConfirmSwitchesAtOnce() throws Exception {
        Game game = wDriver();
        int slot = game.player().getInventory().selected;
        game.run("key v down", "tick", "scroll -1", "tick", "key v up", "tick");
        // Without Ctrl, V plus a scroll of -1 moves the hotbar selection forward one slot, modulo
        // 9.
        assertEquals((slot + 1) % 9, game.player().getInventory().selected, "plain V: the wheel moves the hotbar");
        assertNotEquals(JOKER, lastForm(game));
        // Turning `switchOnKeyRelease` off makes scrolling switch at once. The `finally` block
        // puts it back even if an assertion fails.
        setting("switchOnKeyRelease", "true", "false");
        try {
            game.run(HOLD);
            game.run("scroll -1", "scroll -1", "tick");
            assertEquals(JOKER, lastForm(game), "switched on the scroll");
            game.run(RELEASE);
            assertEquals(JOKER, lastForm(game));
        } finally {
            setting("switchOnKeyRelease", "false", "true");
        }
    }

    /**
     * Edits the settings file as text. The current value must match `from` exactly, written as
     * `"key": value`, or the assertion fails before anything is written. `/generic_henshin reload`
     * then applies the change.
     */
    private static void setting(String key, String from, String to) throws Exception {
        Path settings = FMLPaths.CONFIGDIR.get().resolve("generic_henshin/settings.json");
        String json = Files.readString(settings, StandardCharsets.UTF_8);
        assertTrue(json.contains("\"" + key + "\": " + from));
        Files.writeString(settings, json.replace("\"" + key + "\": " + from, "\"" + key + "\": " + to), StandardCharsets.UTF_8);
        Game.get().run("/generic_henshin reload");
    }
}
