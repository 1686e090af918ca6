// Stand-in for Minecraft's Item.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Item {
    private final Properties properties;
    private String descriptionId;

    public Item(Properties properties) { this.properties = properties; }

    public static class Properties {
        int maxStackSize = 64;
        int useCooldown;

        public Properties stacksTo(int n) {
            maxStackSize = n;
            return this;
        }

        /** Stand-in only: ticks of cooldown the item's own use starts. */
        public Properties useCooldown(int ticks) {
            useCooldown = ticks;
            return this;
        }
    }

    public int getMaxStackSize() { return properties.maxStackSize; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    /** A plain item does nothing; one with a use cooldown is used up and cools down. */
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (properties.useCooldown <= 0) return InteractionResultHolder.pass(stack);
        // No projectile is thrown; vanilla's ender pearl and snowball classes spawn one besides
        // spending the item.
        player.getCooldowns().addCooldown(this, properties.useCooldown);
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResultHolder.success(stack);
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ITEM.getKey(this)); }
}
