// Stand-in for Kamen Rider Craft's AbilityHitProcessing: rider kick damage and knockback.
package com.kelco.kamenridercraft.abilities.hit_handling;

import com.kelco.kamenridercraft.world.damagesource.RiderDamageTypes;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class AbilityHitProcessing {
    private AbilityHitProcessing() {}

    /** Damage by kick type ("kabuto" 20, "normal" 12, "punch" 8) as RIDER_KICK from the caster, then knockback. */
    public static void kickHit(LivingEntity caster, LivingEntity target, String kickType) {
        float damage = switch (kickType) {
            case "kabuto" -> 20.0f;
            case "punch" -> 8.0f;
            default -> 12.0f;
        };
        DamageSource source = new DamageSource(caster.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE)
                .getOrThrow(RiderDamageTypes.RIDER_KICK), caster, caster);
        target.hurt(source, damage);
        Vec3 dir = caster.getLookAngle();
        target.knockback(1.5, -dir.x, -dir.z);
        if (caster.level() instanceof ServerLevel level) {
            level.sendParticles(ParticleTypes.EXPLOSION, target.getX(), target.getY() + 1.0, target.getZ(), 1, 0, 0, 0, 0);
        }
    }
}
