package com.example.generichenshin.service;

import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

/**
 * Zi-O Time Stop: while a Zi-O belt is worn (or a Decade belt in a Zi-O-family form),
 * the ability input freezes nearby non-player mobs with extreme slowness, weakness
 * and mining fatigue.
 *
 * Players are never affected.
 */
public final class ZioTimeStopService {

    /** Ability-meter cost and refund; cooldown and effect duration in ticks; radius in blocks. */
    public static final int ENERGY_COST = 150;
    /**
     * Net cost per use is 150 - 100 = 50, but the meter must hold the full 150. The 100-tick
     * cooldown is 5 s at 20 ticks per second, and 140 ticks is 7 s, so effects outlast the
     * cooldown.
     */
    public static final int ENERGY_REFUND = 100;
    public static final int COOLDOWN_TICKS = 100;
    public static final int STOP_DURATION = 140;
    public static final double STOP_RADIUS = 8.0;

    /** Effect amplifiers applied to frozen mobs. */
    public static final int SLOWNESS_AMP = 254;
    public static final int WEAKNESS_AMP = 254;
    public static final int DIG_SLOWDOWN_AMP = 4;

    private ZioTimeStopService() {}

    /** Zi-O belts this service recognises, matched by KRC item path prefix. */
    public static boolean isZioBelt(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            ResourceLocation id = BuiltInRegistries.ITEM.getKey(stack.getItem());
            // Only items from the kamenridercraft namespace qualify.
            if (id == null || !"kamenridercraft".equals(id.getNamespace())) return false;
            String p = id.getPath();
            // Prefix matching also accepts suffixed variants of each belt.
            return p.startsWith("ziku_driver")
                    || p.startsWith("ohma_zi_o_driver")
                    || p.startsWith("unfinished_ohma_zi_o_driver")
                    || p.startsWith("beyondriver")
                    || p.startsWith("shinobidriver")
                    || p.startsWith("hattaridriver")
                    || p.startsWith("quizdriver")
                    || p.startsWith("kikaidriver")
                    || p.startsWith("gingadriver")
                    || p.startsWith("another_ziku_driver")
                    || p.startsWith("another_zi_o");
        } catch (Throwable t) { return false; }
    }

    /**
     * Whether the worn belt enables Time Stop. Only reads state; it does not
     * touch the ability meter or cooldown.
     */
    public static boolean isTimeStopActive(Player player) {
        if (player == null) return false;
        // The belt is read from the FEET equipment slot.
        ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
        if (isZioBelt(belt)) return true;
        // A Decade belt counts only while a Zi-O-family form is the current one.
        if (isDecadeBelt(belt)) return isZioForm(currentFormId(player, belt));
        return false;
    }

    public static boolean isDecadeBelt(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        try {
            String rider = KrcCompat.getRiderName(stack.getItem());
            return rider != null && rider.toLowerCase().contains("decade");
        } catch (Throwable t) { return false; }
    }

    public static boolean isZioForm(String form) {
        if (form == null || form.isEmpty()) return false;
        String f = form.toLowerCase();
        // Case-insensitive substring match, so any form id containing one of these fragments
        // counts.
        return f.contains("zi_o") || f.contains("zio") || f.contains("ohma")
                || f.contains("geiz") || f.contains("tsukuyomi") || f.contains("zamonas")
                || f.contains("barlckxs") || f.contains("zonjis")
                || f.contains("quiz") || f.contains("shinobi") || f.contains("hattari")
                || f.contains("kikai") || f.contains("ginga")
                || f.contains("another_zi_o") || f.contains("another_ziku");
    }

    public static String currentFormId(Player player, ItemStack stack) {
        try {
            if (stack == null || stack.isEmpty() || !KrcCompat.ensureInit()) return null;
            List<String> baseFormIds = KrcCompat.getBeltBaseFormIds(stack.getItem());
            // Checks the first six form slots. The first id that is not one of the belt's base
            // forms wins, and a slot that throws is skipped.
            for (int i = 0; i < 6; i++) {
                try {
                    String id = KrcCompat.getFormItemId(stack, i);
                    if (id == null || id.isEmpty() || baseFormIds.contains(id)) continue;
                    return id;
                } catch (Throwable ignored) {}
            }
            String serial = KrcCompat.ensureBeltSerial(stack);
            // Falls back to the last form remembered for this belt serial, then to the first base
            // form.
            String remembered = serial == null ? null : HenshinConfig.lastForm(player.getUUID(), serial);
            if (remembered != null && !remembered.isEmpty()) return remembered;
            return baseFormIds.isEmpty() ? null : baseFormIds.get(0);
        } catch (Throwable t) { return null; }
    }

    /**
     * Attempts a Time Stop for this player. Uses KrcCompat's ability meter and
     * ability cooldown and only works while transformed. Returns true if it consumed
     * the keypress (stopped time OR was on cooldown/out of energy) so the form's own
     * ability is suppressed.
     */
    public static boolean tryTimeStop(ServerPlayer player) {
        try {
            if (!isTimeStopActive(player)) return false;
            if (!KrcCompat.ensureInit() || !KrcCompat.isTransformed(player)) return false;

            int cooldown = KrcCompat.getAbilityCooldown(player);
            // On cooldown the keypress is still consumed, with no effect.
            if (cooldown > 0) return true;

            double meter = KrcCompat.getAbilityMeter(player);
            // Creative players skip the meter check but still get the cooldown.
            boolean consume = !player.isCreative();
            if (consume && meter < ENERGY_COST) return true;

            // For example, a meter of 200 becomes 200 - 150 + 100 = 150.
            if (consume) setAbilityMeter(player, meter - ENERGY_COST + ENERGY_REFUND);
            KrcCompat.setAbilityCooldown(player, COOLDOWN_TICKS);

            if (player.level() instanceof ServerLevel sl) {
                // Grows the player's box by 8 blocks on every axis, so the area is a box, not a
                // sphere.
                AABB box = player.getBoundingBox().inflate(STOP_RADIUS);
                List<LivingEntity> targets = sl.getEntitiesOfClass(LivingEntity.class, box,
                        e -> !(e instanceof Player));
                for (LivingEntity t : targets) {
                    // Ambient is true and visible is false, so the effects show no particles.
                    t.addEffect(new MobEffectInstance(MobEffects.MOVEMENT_SLOWDOWN, STOP_DURATION, SLOWNESS_AMP, true, false));
                    t.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, STOP_DURATION, WEAKNESS_AMP, true, false));
                    t.addEffect(new MobEffectInstance(MobEffects.DIG_SLOWDOWN, STOP_DURATION, DIG_SLOWDOWN_AMP, true, false));
                }
            }
            // Returns true even outside a ServerLevel, where no mob is affected.
            return true;
        } catch (Throwable t) { return false; }
    }

    private static void setAbilityMeter(LivingEntity living, double value) {
        AttributeInstance inst = living.getAttribute(KrcCompat.getAbilityMeterAttribute());
        // Writes the base value directly. Does nothing if the entity lacks the attribute.
        if (inst != null) inst.setBaseValue(value);
    }
}
