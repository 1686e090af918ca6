// Stand-in for Kamen Rider Craft's mod class: registers its content and does its own per-tick ability work.
package com.kelco.kamenridercraft;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.client.KeyBindings;
import com.kelco.kamenridercraft.effects.EffectCore;
import com.kelco.kamenridercraft.entity.Mobs;
import com.kelco.kamenridercraft.item.Catalogue;
import com.kelco.kamenridercraft.network.AbilityKeyPacket;
import com.kelco.kamenridercraft.particle.ModParticles;
import com.kelco.kamenridercraft.world.attribute.Attributes;
import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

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
        modBus.addListener((RegisterPayloadHandlersEvent e) -> e.registrar(MOD_ID).playToServer(AbilityKeyPacket.TYPE, AbilityKeyPacket.STREAM_CODEC, AbilityKeyPacket::handle));
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener((RegisterKeyMappingsEvent e) -> {
                e.register(KeyBindings.INSTANCE.AbilityKeyOne);
                e.register(KeyBindings.INSTANCE.AbilityKeyTwo);
            });
            NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, KamenRiderCraftCore::onClientTick);
        }
        NeoForge.EVENT_BUS.addListener(KamenRiderCraftCore::onEntityTick);
    }

    /** Players carry the ability meter. */
    private static void onAttributes(EntityAttributeModificationEvent event) {
        event.add(EntityType.PLAYER, Attributes.ABILITY_METER);
        event.add(EntityType.PLAYER, Attributes.MAX_ABILITY_METER);
    }

    /** After the other client tick listeners: each click of an ability key asks the server for that key's ability. */
    private static void onClientTick(ClientTickEvent.Post event) {
        boolean inGame = Minecraft.getInstance().screen == null && Minecraft.getInstance().player != null;
        while (KeyBindings.INSTANCE.AbilityKeyOne.consumeClick()) if (inGame) PacketDistributor.sendToServer(new AbilityKeyPacket(1));
        while (KeyBindings.INSTANCE.AbilityKeyTwo.consumeClick()) if (inGame) PacketDistributor.sendToServer(new AbilityKeyPacket(2));
    }

    private static void onEntityTick(EntityTickEvent.Post event) {
        if (event.getEntity() instanceof LivingEntity living && !living.level().isClientSide()) AbilityUtil.tickAbility(living);
    }
}
