// Stand-in for Minecraft's player Inventory: 36 item slots, 4 armour slots, the off hand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final List<ItemStack> items = new ArrayList<>();
    public final List<ItemStack> armor = new ArrayList<>();
    public final List<ItemStack> offhand = new ArrayList<>();
    public final Player player;
    public int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < INVENTORY_SIZE; i++) items.add(ItemStack.EMPTY);
        for (int i = 0; i < 4; i++) armor.add(ItemStack.EMPTY);
        offhand.add(ItemStack.EMPTY);
    }

    public int getContainerSize() { return items.size() + armor.size() + offhand.size(); }

    public ItemStack getItem(int slot) {
        if (slot < 36) return items.get(slot);
        if (slot < 40) return armor.get(slot - 36);
        return offhand.get(0);
    }

    /** Puts a stack in a slot; equipment slots go through the player so equipment changes are seen. */
    public void setItem(int slot, ItemStack stack) {
        if (slot == selected) player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        else if (slot < 36) items.set(slot, stack);
        else if (slot < 40) player.setItemSlot(armorSlot(slot - 36), stack);
        else player.setItemSlot(EquipmentSlot.OFFHAND, stack);
    }

    private static EquipmentSlot armorSlot(int index) {
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.isArmor() && s.getIndex() == index) return s;
        throw new IllegalArgumentException("armor index " + index);
    }

    public ItemStack getSelected() { return items.get(selected); }

    public int getFreeSlot() {
        for (int i = 0; i < items.size(); i++) if (items.get(i).isEmpty()) return i;
        return -1;
    }

    /**
     * Adds the stack to the main inventory: first onto stacks of the same item and data, then
     * into free slots. The added count is taken from the given stack; true when all of it fit.
     */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        for (int i = 0; i < items.size() && !stack.isEmpty(); i++) {
            ItemStack there = items.get(i);
            if (!there.isEmpty() && ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < there.getMaxStackSize()) {
                int moved = Math.min(stack.getCount(), there.getMaxStackSize() - there.getCount());
                there.grow(moved);
                stack.shrink(moved);
            }
        }
        while (!stack.isEmpty()) {
            int free = getFreeSlot();
            if (free < 0) return false;
            int moved = Math.min(stack.getCount(), stack.getMaxStackSize());
            setItem(free, stack.copyWithCount(moved));
            stack.shrink(moved);
        }
        return true;
    }

    public void removeItem(ItemStack stack) {
        for (int i = 0; i < getContainerSize(); i++) {
            if (getItem(i) == stack) {
                setItem(i, ItemStack.EMPTY);
                return;
            }
        }
    }

    public void setChanged() {}
}
