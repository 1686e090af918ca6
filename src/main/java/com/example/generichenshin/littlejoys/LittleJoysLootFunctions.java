/*
 * Registers the spawn_rider_mob loot function type, built from SpawnRiderMobFunction's codec, in a
 * deferred register under the generic_henshin namespace; register must be given the mod event bus
 * to create the entry.
 */
package com.example.generichenshin.littlejoys;

import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * 注册"生成骑士技能怪"战利品函数类型，命名空间为 "generic_henshin"。
 */
public final class LittleJoysLootFunctions {

    public static final String MODID = "generic_henshin";

    /**
     * Entries are only queued here; they reach the loot function registry once this register is
     * attached to the bus.
     */
    public static final DeferredRegister<LootItemFunctionType<?>> LOOT_FUNCTION_TYPES =
            DeferredRegister.create(Registries.LOOT_FUNCTION_TYPE, MODID);

    /** 通过 "function": "generic_henshin:spawn_rider_mob" 引用 */
    public static final Supplier<LootItemFunctionType<SpawnRiderMobFunction>> SPAWN_RIDER_MOB =
            LOOT_FUNCTION_TYPES.register("spawn_rider_mob", () -> new LootItemFunctionType<>(SpawnRiderMobFunction.CODEC));

    private LittleJoysLootFunctions() {}

    /**
     * Call once with the mod bus during mod setup, before SPAWN_RIDER_MOB is read.
     */
    public static void register(IEventBus modEventBus) {
        LOOT_FUNCTION_TYPES.register(modEventBus);
    }
}
