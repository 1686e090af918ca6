// Stand-in for Kamen Rider Craft's ModParticles.
package com.kelco.kamenridercraft.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.Registries;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModParticles {
    public static final DeferredRegister<ParticleType<?>> PARTICLES = DeferredRegister.create(Registries.PARTICLE_TYPE, "kamenridercraft");
    public static final DeferredHolder<ParticleType<?>, SimpleParticleType> ELECTRIC_SPARK_PARTICLES =
            PARTICLES.register("electric_spark_particles", () -> new SimpleParticleType(true));

    private ModParticles() {}
}
