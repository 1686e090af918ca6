// Stand-in for Minecraft's DamageTypes: the vanilla damage types the world uses.
package net.minecraft.world.damagesource;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class DamageTypes {
    public static final ResourceKey<DamageType> GENERIC = register("generic");
    public static final ResourceKey<DamageType> PLAYER_ATTACK = register("player");
    public static final ResourceKey<DamageType> MOB_ATTACK = register("mob");
    public static final ResourceKey<DamageType> EXPLOSION = register("explosion");
    public static final ResourceKey<DamageType> PLAYER_EXPLOSION = register("player_explosion");
    public static final ResourceKey<DamageType> GENERIC_KILL = register("generic_kill");
    public static final ResourceKey<DamageType> FALL = register("fall");

    private DamageTypes() {}

    private static ResourceKey<DamageType> register(String id) {
        ResourceLocation loc = ResourceLocation.withDefaultNamespace(id);
        // Each type gets a fixed exhaustion of 0.1 in a built-in registry; the game loads damage
        // types from data packs.
        BuiltInRegistries.DAMAGE_TYPE.add(loc, new DamageType(id, 0.1f));
        return ResourceKey.create(Registries.DAMAGE_TYPE, loc);
    }
}
