// Stand-in for Kamen Rider Craft's Odin mob.
package com.kelco.kamenridercraft.entity.mobs;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class OdinEntity extends RiderMob {
    public OdinEntity(EntityType<? extends OdinEntity> type, Level level) { super(type, level); }
}
