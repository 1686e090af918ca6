// Stand-in for Kamen Rider Craft's Attributes: the ability meter and its maximum.
package com.kelco.kamenridercraft.world.attribute;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class Attributes {
    public static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "kamenridercraft");

    public static final DeferredHolder<Attribute, Attribute> ABILITY_METER = ATTRIBUTES.register("ability_meter",
            () -> new RangedAttribute("attribute.kamenridercraft.ability_meter", 300.0, 0.0, 10000.0));
    public static final DeferredHolder<Attribute, Attribute> MAX_ABILITY_METER = ATTRIBUTES.register("max_ability_meter",
            () -> new RangedAttribute("attribute.kamenridercraft.max_ability_meter", 300.0, 0.0, 10000.0));

    private Attributes() {}
}
