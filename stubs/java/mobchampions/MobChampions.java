// Stand-in for the Mob Champions mod class: writes its default config and makes whitelisted monsters champions.
package mobchampions;

import mobchampions.attachments.MobChampionDataAttachment;
import mobchampions.config.ConfigHandler;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.monster.Monster;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

@Mod("mobchampions")
public final class MobChampions {
    public MobChampions(IEventBus modBus) {
        ConfigHandler.writeDefaultIfMissing();
        NeoForge.EVENT_BUS.addListener(MobChampions::onJoin);
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide() || !(event.getEntity() instanceof Monster monster)) return;
        String id = BuiltInRegistries.ENTITY_TYPE.getKey(monster.getType()).toString();
        if (ConfigHandler.COMMON.championWhitelistMobs.get().contains(id)) MobChampionDataAttachment.makeChampion(monster);
    }
}
