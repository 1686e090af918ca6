// Stand-in for Minecraft's AttributeMap: the attribute instances an entity carries.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;

public class AttributeMap {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();

    public AttributeMap(Map<Holder<Attribute>, Double> defaults) {
        defaults.forEach((attr, base) -> {
            // The change callback does nothing here, unlike Minecraft, whose map records modified
            // attributes so they can be synced.
            AttributeInstance inst = new AttributeInstance(attr, i -> {});
            inst.setBaseValue(base);
            attributes.put(attr, inst);
        });
    }

    public AttributeInstance getInstance(Holder<Attribute> attribute) { return attributes.get(attribute); }
    public boolean hasAttribute(Holder<Attribute> attribute) { return attributes.containsKey(attribute); }

    public double getValue(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.getValue();
    }
}
