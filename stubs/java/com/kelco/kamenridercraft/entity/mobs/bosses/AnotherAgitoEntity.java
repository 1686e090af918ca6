// Stand-in for Kamen Rider Craft's Another Agito boss.
package com.kelco.kamenridercraft.entity.mobs.bosses;

import com.kelco.kamenridercraft.entity.mobs.RiderMob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class AnotherAgitoEntity extends RiderMob {
    public AnotherAgitoEntity(EntityType<? extends AnotherAgitoEntity> type, Level level) { super(type, level); }
}
