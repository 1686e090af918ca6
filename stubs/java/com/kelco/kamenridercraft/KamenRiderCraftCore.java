// Stand-in for Kamen Rider Craft's mod class: registers its content and does its own per-tick ability work.
package com.kelco.kamenridercraft;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.client.KeyBindings;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.entity.Mobs;
import com.kelco.kamenridercraft.item.Catalogue;
import com.kelco.kamenridercraft.particle.ModParticles;
import com.kelco.kamenridercraft.world.attribute.Attributes;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

@Mod(KamenRiderCraftCore.MOD_ID)
public final class KamenRiderCraftCore {
    public static final String MOD_ID = "kamenridercraft";

    public KamenRiderCraftCore(IEventBus modBus) {
        Catalogue.ITEMS.register(modBus);
        Mobs.ENTITY_TYPES.register(modBus);
        EffectCore.EFFECTS.register(modBus);
        Attributes.ATTRIBUTES.register(modBus);
        ModParticles.PARTICLES.register(modBus);
        RiderDamageTypes.DAMAGE_TYPES.register(modBus);
        modBus.addListener(KamenRiderCraftCore::onAttributes);
        modBus.addListener((FMLCommonSetupEvent e) -> e.enqueueWork(Catalogue::linkBaseForms));
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener((RegisterKeyMappingsEvent e) -> {
                e.register(KeyBindings.INSTANCE.AbilityKeyOne);
                e.register(KeyBindings.INSTANCE.AbilityKeyTwo);
            });
        }
        NeoForge.EVENT_BUS.addListener(KamenRiderCraftCore::onEntityTick);
    }

    /** Players and KRC's mobs carry the ability meter. */
    private static void onAttributes(EntityAttributeModificationEvent event) {
        for (EntityType<?> type : new EntityType<?>[]{EntityType.PLAYER, Mobs.SHOCKER_COMBATMAN.get(), Mobs.MIRROR_RIDER.get(),
                Mobs.ODIN.get(), Mobs.ANOTHER_AGITO.get()}) {
            event.add(type, Attributes.ABILITY_METER);
            event.add(type, Attributes.MAX_ABILITY_METER);
        }
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) AbilityUtil.tickAbility(living);
    }
}
