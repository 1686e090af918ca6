// Stand-in for Kamen Rider Craft's EffectCore: the effects the mods look up.
package com.kelco.kamenridercraft.effects;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class EffectCore {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(Registries.MOB_EFFECT, "kamenridercraft");

    public static final DeferredHolder<MobEffect, MobEffect> FORM_LOCK = EFFECTS.register("form_lock", () -> new Marker(MobEffectCategory.NEUTRAL, 0x555555));
    public static final DeferredHolder<MobEffect, MobEffect> FORM_TIMEOUT = EFFECTS.register("form_timeout", () -> new Marker(MobEffectCategory.NEUTRAL, 0x777777));
    public static final DeferredHolder<MobEffect, MobEffect> FLYING = EFFECTS.register("flying", () -> new Marker(MobEffectCategory.BENEFICIAL, 0xFFFFFF));
    public static final DeferredHolder<MobEffect, MobEffect> GLIDE = EFFECTS.register("glide", () -> new Marker(MobEffectCategory.BENEFICIAL, 0xDDDDFF));
    public static final DeferredHolder<MobEffect, MobEffect> PUNCH = EFFECTS.register("punch", () -> new Marker(MobEffectCategory.BENEFICIAL, 0xAA0000));
    public static final DeferredHolder<MobEffect, MobEffect> EXPLODE = EFFECTS.register("explode", Explode::new);

    private EffectCore() {}

    /** An effect whose work is done by whoever checks for it. */
    static final class Marker extends MobEffect {
        Marker(MobEffectCategory category, int color) { super(category, color); }
    }

    /** Blows the entity up when it runs out; stronger with the amplifier. */
    static final class Explode extends MobEffect {
        Explode() { super(MobEffectCategory.HARMFUL, 0xFF5500); }

        @Override
        public void onEffectEnded(LivingEntity entity, int amplifier) {
            entity.level().explode(null, entity.getX(), entity.getY(), entity.getZ(), 1.0f + amplifier, Level.ExplosionInteraction.NONE);
        }
    }
}
