// Stand-in for Kamen Rider Craft's GenericRiderKicks: the jump-and-dive rider kick, by ability tick.
package com.kelco.kamenridercraft.abilities.kicks;

import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class GenericRiderKicks {
    private GenericRiderKicks() {}

    public static void genericRiderKick(LivingEntity entity) { kick(entity, 3, 23); }

    /** Jumps at jumpTick, dives along the look direction from diveTick on; no fall damage meanwhile. */
    static void kick(LivingEntity entity, int jumpTick, int diveTick) {
        int tick = entity.getData(AttachmentTypes.ABILITY_TICK);
        Vec3 look = entity.getLookAngle();
        if (tick == jumpTick) {
            entity.setDeltaMovement(look.x * 0.2, 0.9, look.z * 0.2);
        } else if (tick >= diveTick && tick < diveTick + 10) {
            entity.setDeltaMovement(look.x * 1.2, -0.4, look.z * 1.2);
        }
        entity.fallDistance = 0.0f;
        entity.hurtMarked = true;
    }
}
