// Stand-in for Kamen Rider Craft's mirror rider mob.
package com.kelco.kamenridercraft.entity.mobs;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class MirrorRiderEntity extends RiderMob {
    public MirrorRiderEntity(EntityType<? extends MirrorRiderEntity> type, Level level) { super(type, level); }
}
