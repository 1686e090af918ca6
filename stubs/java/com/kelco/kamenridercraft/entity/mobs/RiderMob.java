// Stand-in for Kamen Rider Craft's mobs: a melee monster, the base of the few mob types kept here.
package com.kelco.kamenridercraft.entity.mobs;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

public class RiderMob extends Monster {
    public RiderMob(EntityType<? extends RiderMob> type, Level level) { super(type, level); }
}
