// Stand-in for Minecraft's ParticleTypes: the vanilla particles the mods send.
package net.minecraft.core.particles;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class ParticleTypes {
    public static final SimpleParticleType GLOW = register("glow");
    public static final SimpleParticleType SWEEP_ATTACK = register("sweep_attack");
    public static final SimpleParticleType EXPLOSION = register("explosion");
    public static final SimpleParticleType EXPLOSION_EMITTER = register("explosion_emitter");
    public static final SimpleParticleType FLAME = register("flame");
    public static final SimpleParticleType CRIT = register("crit");
    public static final SimpleParticleType CLOUD = register("cloud");
    public static final SimpleParticleType SNOWFLAKE = register("snowflake");
    public static final SimpleParticleType LAVA = register("lava");
    public static final SimpleParticleType LARGE_SMOKE = register("large_smoke");
    public static final SimpleParticleType FIREWORK = register("firework");
    public static final SimpleParticleType ELECTRIC_SPARK = register("electric_spark");

    private ParticleTypes() {}

    private static SimpleParticleType register(String id) {
        // Registers every type with overrideLimiter false, whereas Minecraft sets it true for
        // some, such as the explosion particles.
        return Registry.register(BuiltInRegistries.PARTICLE_TYPE, id, new SimpleParticleType(false));
    }
}
