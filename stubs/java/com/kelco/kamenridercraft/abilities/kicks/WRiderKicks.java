// Stand-in for Kamen Rider Craft's WRiderKicks.
package com.kelco.kamenridercraft.abilities.kicks;

import net.minecraft.world.entity.LivingEntity;

public final class WRiderKicks {
    private WRiderKicks() {}

    public static void jokerMemoryKick(LivingEntity entity) { GenericRiderKicks.kick(entity, 10, 49); }
}
