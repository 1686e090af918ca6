// Stand-in for Minecraft's AttributeInstance: base value plus added modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Consumer<AttributeInstance> onDirty;
    private final Map<ResourceLocation, AttributeModifier> modifiers = new LinkedHashMap<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.value().getDefaultValue();
    }

    public Holder<Attribute> getAttribute() { return attribute; }
    public double getBaseValue() { return baseValue; }

    public void setBaseValue(double value) {
        if (value != baseValue) {
            baseValue = value;
            onDirty.accept(this);
        }
    }

    public void addTransientModifier(AttributeModifier m) {
        modifiers.put(m.id(), m);
        onDirty.accept(this);
    }

    public void removeAllModifiers() {
        modifiers.clear();
        onDirty.accept(this);
    }

    public double getValue() {
        double v = baseValue;
        for (AttributeModifier m : modifiers.values()) v += m.amount();
        return attribute.value().sanitizeValue(v);
    }
}
