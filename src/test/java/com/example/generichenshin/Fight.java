package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.generichenshin.config.HenshinConfig;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** Set-up shared by the ability and combat tests: a clean living player, no ability running, a full meter. */
final class Fight {
    private Fight() {}

    /** Kills the player first: death clears running kicks, penalties and combos, as in the game. */
    static Game reset(boolean kickMode) {
        Game game = Game.get();
        // Death ends any running kick, penalty or combo, like in the game.
        game.run("kill");
        game.fresh();
        ServerPlayer p = game.player();
        // An empty ability id and zero tick and cooldown mean no ability is running and the key is
        // free.
        p.setData(AttachmentTypes.USED_ABILITY.get(), "");
        p.setData(AttachmentTypes.ABILITY_TICK.get(), 0);
        p.setData(AttachmentTypes.ABILITY_COOLDOWN.get(), 0);
        // 300 is the full meter the kick tests subtract from.
        p.getAttribute(Attributes.ABILITY_METER).setBaseValue(300);
        // kickmode toggles, so it is typed only when the stored mode differs.
        if (HenshinConfig.kickMode(p.getUUID()) != kickMode) game.run("/generic_henshin kickmode");
        return game;
    }

    static LivingEntity spawn(Game game, String line) { return (LivingEntity) spawnAny(game, line); }

    /** Types the spawn line and returns the entity it printed. */
    static Entity spawnAny(Game game, String line) {
        // The printed id is looked up in the overworld; no match fails with the typed line as
        // message.
        Matcher m = Pattern.compile("\\[spawn] #(\\d+)").matcher(game.run(line));
        assertTrue(m.find(), line);
        return game.host.server().overworld().getEntity(Integer.parseInt(m.group(1)));
    }

    static double meter(LivingEntity e) { return e.getAttribute(Attributes.ABILITY_METER).getBaseValue(); }
}
