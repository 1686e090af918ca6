// Stand-in for Minecraft's BuiltInRegistries (damage types kept here too, as the one world's registry).
package net.minecraft.core.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class BuiltInRegistries {
    /**
     * A plain mutable map, where Minecraft holds its registries in a registry of registries that
     * is frozen after bootstrap.
     */
    public static final Map<ResourceKey<?>, Registry<?>> REGISTRY = new LinkedHashMap<>();
    public static final Registry<net.minecraft.world.item.Item> ITEM = make(Registries.ITEM, "air");
    public static final Registry<net.minecraft.world.entity.EntityType<?>> ENTITY_TYPE = make(Registries.ENTITY_TYPE, "pig");
    public static final Registry<net.minecraft.world.effect.MobEffect> MOB_EFFECT = make(Registries.MOB_EFFECT, null);
    public static final Registry<net.minecraft.world.entity.ai.attributes.Attribute> ATTRIBUTE = make(Registries.ATTRIBUTE, null);
    public static final Registry<net.minecraft.sounds.SoundEvent> SOUND_EVENT = make(Registries.SOUND_EVENT, null);
    public static final Registry<net.minecraft.core.particles.ParticleType<?>> PARTICLE_TYPE = make(Registries.PARTICLE_TYPE, null);
    public static final Registry<net.minecraft.world.damagesource.DamageType> DAMAGE_TYPE = make(Registries.DAMAGE_TYPE, null);
    public static final Registry<net.minecraft.world.level.storage.loot.functions.LootItemFunctionType<?>> LOOT_FUNCTION_TYPE = make(Registries.LOOT_FUNCTION_TYPE, null);

    private BuiltInRegistries() {}

    private static <T> Registry<T> make(ResourceKey<Registry<T>> key, String defaultKey) {
        Registry<T> registry = new Registry<>(key, defaultKey == null ? null : ResourceLocation.withDefaultNamespace(defaultKey));
        REGISTRY.put(key, registry);
        return registry;
    }

    @SuppressWarnings("unchecked")
    public static <T> Registry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (Registry<T>) REGISTRY.get(key);
    }
}
