// Stand-in for Kamen Rider Craft's RiderFormChangeItem: a form item for a slot of compatible belts.
package com.kelco.kamenridercraft.item.base_items;

import com.kelco.kamenridercraft.effects.EffectCore;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class RiderFormChangeItem extends Item {
    private final int slot;
    private final List<Item> compatibleBelts = new ArrayList<>();
    private final String slotOneAbility;
    private final String slotTwoAbility;

    public RiderFormChangeItem(Properties properties, int slot, String slotOneAbility, String slotTwoAbility) {
        super(properties.stacksTo(1));
        this.slot = slot;
        this.slotOneAbility = slotOneAbility;
        this.slotTwoAbility = slotTwoAbility;
    }

    public RiderFormChangeItem addBelt(Item belt) {
        compatibleBelts.add(belt);
        return this;
    }

    public boolean isCompatible(RiderDriverItem belt) { return compatibleBelts.contains(belt); }
    public String getSlotOneAbility() { return slotOneAbility; }
    public String getSlotTwoAbility() { return slotTwoAbility; }

    /** Sets this form on the compatible belt worn on the feet; the change locks the form for a moment. */
    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (!(belt.getItem() instanceof RiderDriverItem driver) || !isCompatible(driver)) return InteractionResultHolder.fail(stack);
        RiderDriverItem.setFormItem(belt, this, slot);
        RiderDriverItem.setUpdateForm(belt);
        player.addEffect(new MobEffectInstance(EffectCore.FORM_TIMEOUT, 40, 0, false, false));
        return InteractionResultHolder.success(stack);
    }
}
