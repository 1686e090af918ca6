// Stand-in for Minecraft's LootItemFunction: changes a dropped stack in a loot context.
package net.minecraft.world.level.storage.loot.functions;

import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    LootItemFunctionType<? extends LootItemFunction> getType();

    List<LootItemCondition> getConditions();
}
