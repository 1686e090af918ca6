/*
 * Boots the mod: the constructor, run once by the loader with the mod event bus, attaches the
 * effect register to that bus, subscribes the static handlers of the listed service, command and
 * config classes to the game event bus, and adds mod-bus listeners for attribute modification and
 * network payloads. Client key mappings, client setup, HUD layers, client game events and the
 * config screen factory are wired only when running on the client distribution. The attribute
 * listener later scans every registered entity type and gives matching types the ABILITY_METER
 * attribute.
 */
package com.example.generichenshin;

import com.example.generichenshin.client.ClientGameEvents;
import com.example.generichenshin.client.ClientHudOverlay;
import com.example.generichenshin.client.ClientRegistration;
import com.example.generichenshin.client.GenericHenshinConfigScreen;
import com.example.generichenshin.command.HenshinCommands;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.effect.PenaltyCooldownEffect;
import com.example.generichenshin.kabuto.KabutoSkillService;
import com.example.generichenshin.kabuto.KabutoTuningConfig;
import com.example.generichenshin.kabuto.TimeStopService;
import com.example.generichenshin.littlejoys.MobChampionsLink;
import com.example.generichenshin.network.NetworkHandler;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.MightyCombatService;
import com.example.generichenshin.service.MobSkillService;
import com.example.generichenshin.service.PenaltyService;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityAttributeModificationEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(GenericHenshinMod.MODID)
public final class GenericHenshinMod {
    /**
     * Mod id used as the registry namespace and logger name; ItemWheelData.applyCooldownEffect
     * repeats this string literally when it looks up the effect, so changing it breaks that
     * lookup.
     */
    public static final String MODID = "generic_henshin";
    public static final String COMMAND = "generic_henshin";

    public static final Logger LOGGER = LoggerFactory.getLogger(MODID);

    /** 注册变身惩罚冷却效果。*/
    public static final DeferredRegister<MobEffect> MOB_EFFECTS =
            DeferredRegister.create(Registries.MOB_EFFECT, MODID);

    /**
     * Resolves to the effect registered as generic_henshin:penalty_cooldown, and only after
     * registration has run on the mod bus.
     */
    public static final Supplier<MobEffect> PENALTY_COOLDOWN =
            MOB_EFFECTS.register("penalty_cooldown", PenaltyCooldownEffect::new);

    public GenericHenshinMod(IEventBus modBus) {
        // Must be attached to the mod bus during construction, or the deferred effect is never
        // registered and PENALTY_COOLDOWN cannot resolve.
        MOB_EFFECTS.register(modBus);

        // Registering a Class subscribes its static @SubscribeEvent methods on the game bus.
        NeoForge.EVENT_BUS.register(HenshinCommands.class);
        NeoForge.EVENT_BUS.register(HenshinService.class);
        NeoForge.EVENT_BUS.register(KickService.class);
        NeoForge.EVENT_BUS.register(PenaltyService.class);
        NeoForge.EVENT_BUS.register(HenshinConfig.class);
        NeoForge.EVENT_BUS.register(KabutoSkillService.class);
        NeoForge.EVENT_BUS.register(TimeStopService.class);
        NeoForge.EVENT_BUS.register(KabutoTuningConfig.class);

        // 给 KRC 骑士怪物类型添加 ABILITY_METER 属性。
        modBus.addListener(GenericHenshinMod::onEntityAttributeModification);

        // Payload types are registered through a mod-bus event, so network setup is attached here
        // rather than on the game bus.
        modBus.addListener(NetworkHandler::registerPayloads);

        // Guarded by the physical side so these client classes are only referenced when running a
        // client; a dedicated server skips the whole block.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modBus.addListener(ClientRegistration::registerKeyMappings);
            modBus.addListener(ClientRegistration::onClientSetup);
            modBus.addListener(ClientHudOverlay::onRegisterGuiLayers);
            NeoForge.EVENT_BUS.register(ClientGameEvents.class);
            NeoForge.EVENT_BUS.register(ClientHudOverlay.class);
            // The factory ignores the mod container and builds the config screen from the screen
            // it was opened from.
            ModLoadingContext.get().registerExtensionPoint(
                    IConfigScreenFactory.class,
                    () -> (container, screen) -> GenericHenshinConfigScreen.create(screen)
            );
        }

        LOGGER.info("Generic Henshin loaded. KRC present: {}", KrcCompat.quickCheck());

        // Runs last, after every other listener is attached, and receives the same mod bus.
        MightyCombatService.init(modBus);
    }

    /**
     * 给 KRC 怪物类型及骑士怪物类添加 KRC ABILITY_METER 属性（基础值 300）。
     */
    @SuppressWarnings("unchecked")
    private static void onEntityAttributeModification(EntityAttributeModificationEvent event) {
        // A null holder means the attribute could not be found; the method then warns and adds the
        // attribute to no type.
        Holder<Attribute> abilityMeter = KrcCompat.getAbilityMeterAttribute();
        if (abilityMeter == null) {
            LOGGER.warn("Rider mob skill: KRC ABILITY_METER attribute not found, mob skills may not work.");
            return;
        }
        int count = 0;
        // Every registered entity type is checked; a type matches by its registry id or, as a
        // fallback, by the simple name of its base class.
        for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
            // 1. KRC 怪物类型 ID
            // 2. 兜底：按实体类名识别骑士怪物
            String typeClass = type.getBaseClass().getSimpleName();
            if (MobChampionsLink.isKrcMobTypeId(BuiltInRegistries.ENTITY_TYPE.getKey(type).toString())
                    || MobSkillService.isRiderMobClassName(typeClass)) {
                // Unchecked cast: the event adds attributes to living entity types, and only the
                // two match rules decide which types reach here. 300.0 is the base value the
                // attribute starts at on those types.
                event.add((EntityType<? extends LivingEntity>) type, abilityMeter, 300.0);
                count++;
            }
        }
        // The count covers types matched by either rule.
        LOGGER.info("Rider mob skill: added ABILITY_METER to {} KRC rider mob types.", count);
    }
}
