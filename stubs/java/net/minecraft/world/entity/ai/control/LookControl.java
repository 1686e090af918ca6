// Stand-in for Minecraft's LookControl: turns the mob to face a target.
package net.minecraft.world.entity.ai.control;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;

    public LookControl(Mob mob) { this.mob = mob; }

    public void setLookAt(Entity entity, float maxYawChange, float maxPitchChange) {
        mob.lookAt(EntityAnchorArgument.Anchor.EYES, entity.getEyePosition());
    }
}
