// Stand-in for Kamen Rider Craft's GenericRiderPunches: a hop, then a dash forward.
package com.kelco.kamenridercraft.abilities.punches;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class GenericRiderPunches {
    private GenericRiderPunches() {}

    public static void genericRiderPunch(LivingEntity entity) {
        int tick = entity.getData(AttachmentTypes.ABILITY_TICK);
        Vec3 look = entity.getLookAngle();
        if (tick == 1) {
            entity.setDeltaMovement(0, 0.4, 0);
        } else if (tick == 17) {
            entity.setDeltaMovement(look.x * 0.9, 0.1, look.z * 0.9);
        }
        entity.fallDistance = 0.0f;
        entity.hurtMarked = true;
    }
}
