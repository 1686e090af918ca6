// Stand-in for NeoForge's LivingEquipmentChangeEvent.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public class LivingEquipmentChangeEvent extends LivingEvent {
    private final EquipmentSlot slot;

    public LivingEquipmentChangeEvent(LivingEntity entity, EquipmentSlot slot) {
        super(entity);
        // Only the slot is kept; NeoForge also gives the old and new stacks.
        this.slot = slot;
    }

    public EquipmentSlot getSlot() { return slot; }
}
