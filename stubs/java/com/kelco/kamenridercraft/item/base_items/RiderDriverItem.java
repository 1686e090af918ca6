// Stand-in for Kamen Rider Craft's RiderDriverItem: a belt with its armour, base forms and per-slot form items.
package com.kelco.kamenridercraft.item.base_items;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public class RiderDriverItem extends Item {
    public final String riderName;
    public Item helmet;
    public Item chestplate;
    public Item leggings;
    public Item baseFormItem;
    public Item armorFormItem;
    private final List<Item> extraBaseFormItem = new ArrayList<>();
    public int numBaseFormItems = 1;

    public RiderDriverItem(String riderName, Properties properties) {
        super(properties.stacksTo(1));
        this.riderName = riderName;
    }

    public RiderDriverItem armor(Item helmet, Item chestplate, Item leggings) {
        this.helmet = helmet;
        this.chestplate = chestplate;
        this.leggings = leggings;
        return this;
    }

    public RiderDriverItem baseForms(Item base, Item... extras) {
        baseFormItem = base;
        extraBaseFormItem.addAll(List.of(extras));
        numBaseFormItems = 1 + extras.length;
        return this;
    }

    private static String slotKey(int slot) { return "slot_tex" + slot; }

    /** The form item in that slot: the one set on this stack, else the belt's base item for the slot. */
    public static Item getFormItem(ItemStack belt, int slot) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.getUnsafe().contains(slotKey(slot))) {
            return BuiltInRegistries.ITEM.get(ResourceLocation.parse(data.getUnsafe().getString(slotKey(slot))));
        }
        if (!(belt.getItem() instanceof RiderDriverItem driver)) return null;
        if (slot == 1) return driver.baseFormItem;
        int extra = slot - 2;
        return extra >= 0 && extra < driver.extraBaseFormItem.size() ? driver.extraBaseFormItem.get(extra) : null;
    }

    public static void setFormItem(ItemStack belt, Item formItem, int slot) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putString(slotKey(slot), BuiltInRegistries.ITEM.getKey(formItem).toString());
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Marks the belt so the worn armour takes the new form's look. */
    public static void setUpdateForm(ItemStack belt) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = data == null ? new CompoundTag() : data.copyTag();
        tag.putBoolean("Update_form", true);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /** Back to the base forms: every slot set on this stack is cleared. */
    public static void resetFormItem(ItemStack belt) {
        CustomData data = belt.get(DataComponents.CUSTOM_DATA);
        if (data == null) return;
        CompoundTag tag = data.copyTag();
        for (String key : new ArrayList<>(tag.getAllKeys())) if (key.startsWith("slot_tex")) tag.remove(key);
        belt.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }
}
