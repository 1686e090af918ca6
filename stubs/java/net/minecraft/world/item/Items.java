// Stand-in for Minecraft's Items: air, the barrier and a few plain vanilla items for the console.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class Items {
    public static final Item AIR = register("air", new AirItem(new Item.Properties()));
    public static final Item BARRIER = register("barrier", new Item(new Item.Properties()));
    /**
     * Plain items: vanilla's sword has damage and durability, its apple is edible.
     */
    public static final Item DIAMOND_SWORD = register("diamond_sword", new Item(new Item.Properties().stacksTo(1)));
    public static final Item STICK = register("stick", new Item(new Item.Properties()));
    public static final Item APPLE = register("apple", new Item(new Item.Properties()));
    public static final Item ENDER_PEARL = register("ender_pearl", new Item(new Item.Properties().stacksTo(16).useCooldown(20)));
    public static final Item SNOWBALL = register("snowball", new Item(new Item.Properties().stacksTo(16).useCooldown(4)));

    private Items() {}

    private static Item register(String id, Item item) { return Registry.register(BuiltInRegistries.ITEM, id, item); }
}
