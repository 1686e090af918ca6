package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** J21 and the empty-hand combo keys: what the server sends plays on the client's animation layers. */
class AnimationTest {
    @Test
    void henshinAnimationPlaysAndStopsOnThePlayersLayer() {
        Game game = Game.get().fresh();
        game.run("wear feet kamenridercraft:arcle");
        String out = game.run("/generic_henshin", "tick 100");
        assertTrue(out.contains("[anim] Player plays generic_henshin:kuuga.henshin"), out);
        assertTrue(out.contains("Kuuga player animation 'kuuga.henshin' -> Player (loaded=true)"), out);
        assertTrue(out.contains("[anim] Player stops generic_henshin:kuuga.henshin"), out);
    }

    @Test
    void mobSkillPlaysKrcDefaultAnimationOnTheMob() {
        Game game = Game.get().fresh();
        Matcher m = Pattern.compile("\\[spawn\\] #(\\d+)").matcher(game.run("spawn kamenridercraft:odin 3"));
        assertTrue(m.find());
        String out = game.run("target " + m.group(1), "tick 80");
        assertTrue(out.contains("[anim] kamenridercraft:odin #" + m.group(1) + " plays default.punch"), out);
    }

    @Test
    void emptyHandMouseKeysReachMightyCombat() {
        Game game = Game.get().fresh();
        game.run("wear head kuugahead", "wear chest kuugatroso", "wear legs kuugalegs", "wear feet arcle", "tick 70");
        game.run("hold stick");
        assertFalse(game.run("mouse left tap", "tick").contains("[anim]"), "not with an item in hand");
        game.run("hold empty");
        assertTrue(game.run("mouse left tap", "tick").contains("[anim] Player plays generic_henshin:kuuga_attack1"));
        assertTrue(game.run("tick 10", "mouse right tap").contains("[anim] Player plays generic_henshin:kuuga_attack8"));
    }
}
