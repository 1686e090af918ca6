// Stand-in for Kamen Rider Craft's Shocker combatman (not a rider).
package com.kelco.kamenridercraft.entity.mobs;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ShockerCombatmanEntity extends RiderMob {
    public ShockerCombatmanEntity(EntityType<? extends ShockerCombatmanEntity> type, Level level) { super(type, level); }
}
