// Stand-in for NeoForge's EntityAttributeModificationEvent: adds attributes to entity types' defaults.
package net.neoforged.neoforge.event.entity;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.neoforged.bus.api.Event;

public class EntityAttributeModificationEvent extends Event {
    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute, double value) { type.attribute(attribute, value); }
    public void add(EntityType<? extends LivingEntity> type, Holder<Attribute> attribute) { add(type, attribute, attribute.value().getDefaultValue()); }
}
