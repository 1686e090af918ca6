// Stand-in for Minecraft's PathNavigation: walks straight to a point on flat ground.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.Vec3;

public class PathNavigation {
    private final Mob mob;
    private Vec3 target;
    private double speedModifier;

    public PathNavigation(Mob mob) { this.mob = mob; }

    public boolean moveTo(Entity entity, double speed) { return moveTo(entity.getX(), entity.getY(), entity.getZ(), speed); }

    public boolean moveTo(double x, double y, double z, double speed) {
        target = new Vec3(x, y, z);
        speedModifier = speed;
        return true;
    }

    public void stop() { target = null; }

    /** Steps the mob toward the target; done once within a block of it. */
    public void tick() {
        if (target == null) return;
        Vec3 d = new Vec3(target.x - mob.getX(), 0, target.z - mob.getZ());
        if (d.length() < 1.0) {
            stop();
            return;
        }
        Vec3 step = d.normalize().scale(mob.getSpeed() * speedModifier * 0.3);
        Vec3 v = mob.getDeltaMovement();
        mob.setDeltaMovement(step.x, v.y, step.z);
    }
}
