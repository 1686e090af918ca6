// Stand-in for Kamen Rider Craft's RiderDamageTypes.
package com.kelco.kamenridercraft.world.damagesource;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class RiderDamageTypes {
    public static final DeferredRegister<DamageType> DAMAGE_TYPES = DeferredRegister.create(Registries.DAMAGE_TYPE, "kamenridercraft");
    public static final ResourceKey<DamageType> RIDER_KICK = ResourceKey.create(Registries.DAMAGE_TYPE,
            ResourceLocation.fromNamespaceAndPath("kamenridercraft", "rider_kick"));

    static {
        DAMAGE_TYPES.register("rider_kick", () -> new DamageType("rider_kick", 0.1f));
    }

    private RiderDamageTypes() {}
}
