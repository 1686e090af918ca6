/*
 * Starts a named special ability on a living entity by writing its id into an attachment, after
 * checking the entity's state and spending ability meter. trigger resolves the attachment type by
 * reflection once, checks that the entity can act, charges the meter unless shouldCostMeter
 * exempts it, and then stores the id.
 */
package com.example.generichenshin.compat;

import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.attachment.AttachmentType;

public final class FormAbilitySpecial {

    private static final double KICK_COST = 150.0;
    /**
     * Set by initUsedAbility and reused afterwards; while it is null, each trigger tries the
     * lookup again.
     */
    private static AttachmentType<String> usedAbilityType;

    private FormAbilitySpecial() {
    }

    public static boolean trigger(Object livingEntity, String specialValue) {
        if (!(livingEntity instanceof LivingEntity living)) return false;
        if (!KrcCompat.ensureInit() || !initUsedAbility()) return false;
        // Only the server side charges the meter and sets the attachment, so client calls return
        // false.
        if (living.level().isClientSide()) return false;
        // The entity must be standing on the ground, and neither gliding, in water nor asleep.
        if (living.isFallFlying() || !living.onGround() || living.isInWater() || living.isSleeping()) return false;
        if (!KrcCompat.ensureAbilityMeter(living)) return false;

        // Example: a meter of 200 drops to 50, while a meter of 120 is below 150, so false is
        // returned with the meter unchanged.
        if (shouldCostMeter(living)) {
            double meter = KrcCompat.getAbilityMeter(living);
            if (meter < KICK_COST) return false;
            AttributeInstance attr = living.getAttribute(KrcCompat.getAbilityMeterAttribute());
            // Without an attribute instance the meter check still passes, but nothing is deducted.
            if (attr != null) attr.setBaseValue(meter - KICK_COST);
        }

        try {
            living.setData(usedAbilityType, specialValue);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean initUsedAbility() {
        if (usedAbilityType != null) return true;
        try {
            // USED_ABILITY holds a supplier whose get yields the attachment type, which is cast
            // unchecked to a String-valued type.
            Class<?> types = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            Object holder = types.getField("USED_ABILITY").get(null);
            usedAbilityType = (AttachmentType<String>) ((Supplier<?>) holder).get();
            return usedAbilityType != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Creative players and Ohma belts use abilities for free.
    private static boolean shouldCostMeter(LivingEntity living) {
        if (living instanceof Player player && player.isCreative()) {
            return false;
        }

        // The Ohma exemption matches any worn belt whose rider name contains ohma, ignoring case.
        ItemStack feet = living.getItemBySlot(EquipmentSlot.FEET);
        if (!feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
            String name = KrcCompat.getRiderName(feet.getItem());
            if (name != null && name.toLowerCase().contains("ohma")) {
                return false;
            }
        }
        return true;
    }
}
