// Stand-in for Kamen Rider Craft's entity types: a few of its mobs.
package com.kelco.kamenridercraft.entity;

import com.kelco.kamenridercraft.entity.mobs.MirrorRiderEntity;
import com.kelco.kamenridercraft.entity.mobs.OdinEntity;
import com.kelco.kamenridercraft.entity.mobs.ShockerCombatmanEntity;
import com.kelco.kamenridercraft.entity.mobs.bosses.AnotherAgitoEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Mobs {
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES = DeferredRegister.create(Registries.ENTITY_TYPE, "kamenridercraft");

    public static final DeferredHolder<EntityType<?>, EntityType<ShockerCombatmanEntity>> SHOCKER_COMBATMAN = ENTITY_TYPES.register("shocker_combatman",
            () -> new EntityType<>(ShockerCombatmanEntity::new, ShockerCombatmanEntity.class, 0.6f, 1.95f).living(3.0, 0.25));
    public static final DeferredHolder<EntityType<?>, EntityType<MirrorRiderEntity>> MIRROR_RIDER = ENTITY_TYPES.register("mirror_rider",
            () -> new EntityType<>(MirrorRiderEntity::new, MirrorRiderEntity.class, 0.6f, 1.95f).living(5.0, 0.25));
    public static final DeferredHolder<EntityType<?>, EntityType<OdinEntity>> ODIN = ENTITY_TYPES.register("odin",
            () -> new EntityType<>(OdinEntity::new, OdinEntity.class, 0.6f, 1.95f).living(8.0, 0.25));
    public static final DeferredHolder<EntityType<?>, EntityType<AnotherAgitoEntity>> ANOTHER_AGITO = ENTITY_TYPES.register("another_agito",
            () -> new EntityType<>(AnotherAgitoEntity::new, AnotherAgitoEntity.class, 0.6f, 1.95f).living(6.0, 0.25));

    private Mobs() {}
}
