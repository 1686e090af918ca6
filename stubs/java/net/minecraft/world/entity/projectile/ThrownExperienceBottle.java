// Stand-in for Minecraft's ThrownExperienceBottle.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ThrownExperienceBottle extends Projectile {
    /**
     * Unlike vanilla's, this bottle does nothing on impact.
     */
    public ThrownExperienceBottle(EntityType<? extends ThrownExperienceBottle> type, Level level) { super(type, level); }
}
