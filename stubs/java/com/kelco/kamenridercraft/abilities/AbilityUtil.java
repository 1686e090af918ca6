// Stand-in for Kamen Rider Craft's AbilityUtil: starts abilities and runs them each tick until they end.
package com.kelco.kamenridercraft.abilities;

import com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitDetection;
import com.kelco.kamenridercraft.abilities.kicks.GenericRiderKicks;
import com.kelco.kamenridercraft.abilities.kicks.WRiderKicks;
import com.kelco.kamenridercraft.abilities.kicks.WizardRiderKicks;
import com.kelco.kamenridercraft.abilities.punches.GenericRiderPunches;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;
import com.kelco.kamenridercraft.world.attribute.Attributes;

import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.player.Player;

public final class AbilityUtil {
    /** Length in ticks, meter cost, the tick its strike starts hitting from (0: it never hits), KRC's hit type, and the step run each tick. */
    public record Ability(int length, int cost, int hitFrom, String hitType, Consumer<LivingEntity> step) {}

    static final Map<String, Ability> ABILITIES = Map.of(
            "rider_kick", new Ability(60, 150, 23, "normal", GenericRiderKicks::genericRiderKick),
            "flipped_rider_kick", new Ability(60, 150, 23, "normal", GenericRiderKicks::genericRiderKick),
            "rider_punch", new Ability(30, 100, 17, "punch", GenericRiderPunches::genericRiderPunch),
            "ground_rider_punch", new Ability(30, 100, 17, "punch", GenericRiderPunches::genericRiderPunch),
            // Kabuto's kick is a standing turn kick that lands late; Clock Up strikes nothing itself.
            "kabuto_kick", new Ability(90, 150, 60, "kabuto", e -> e.setDeltaMovement(0, e.getDeltaMovement().y, 0)),
            "clock_up", new Ability(300, 150, 0, "", e -> {}),
            "joker_memory_kick", new Ability(70, 150, 49, "normal", WRiderKicks::jokerMemoryKick),
            "wizard_kick_flame", new Ability(80, 150, 57, "normal", WizardRiderKicks::flameWizardKick));
    public static final int COOLDOWN_AFTER = 100;

    private AbilityUtil() {}

    public static boolean isKnown(String ability) { return ABILITIES.containsKey(ability); }

    public static Ability ability(String name) { return ABILITIES.get(name); }

    /** Starts the ability if it is known, none is running, none is cooling down and the meter pays for it. */
    public static void calculateAbility(LivingEntity entity, String name) {
        Ability ability = ABILITIES.get(name);
        if (ability == null || entity.getData(AttachmentTypes.ABILITY_TICK) > 0 || entity.getData(AttachmentTypes.ABILITY_COOLDOWN) > 0) return;
        if (!(entity instanceof Player p && p.isCreative())) {
            AttributeInstance meter = entity.getAttribute(Attributes.ABILITY_METER);
            if (meter == null || meter.getValue() < ability.cost()) return;
            meter.setBaseValue(meter.getBaseValue() - ability.cost());
        }
        AbilityHitDetection.resetHits(entity);
        entity.setData(AttachmentTypes.USED_ABILITY, name);
        entity.setData(AttachmentTypes.ABILITY_TICK, 1);
    }

    /**
     * KRC's own tick for an entity: the cooldown counts down, the meter refills slowly, and a used ability
     * steps, hits, counts up and, past its length, ends with its cooldown set (a longer one already set stays).
     */
    public static void tickAbility(LivingEntity entity) {
        int cooldown = entity.getData(AttachmentTypes.ABILITY_COOLDOWN);
        if (cooldown > 0) entity.setData(AttachmentTypes.ABILITY_COOLDOWN, cooldown - 1);
        AttributeInstance meter = entity.getAttribute(Attributes.ABILITY_METER);
        AttributeInstance max = entity.getAttribute(Attributes.MAX_ABILITY_METER);
        if (meter != null && entity.tickCount % 10 == 0 && meter.getBaseValue() < (max == null ? 300 : max.getValue())) {
            meter.setBaseValue(meter.getBaseValue() + 1);
        }
        String used = entity.getData(AttachmentTypes.USED_ABILITY);
        Ability ability = used.isEmpty() ? null : ABILITIES.get(used);
        if (ability == null) return;
        int tick = entity.getData(AttachmentTypes.ABILITY_TICK);
        if (tick <= 0) AbilityHitDetection.resetHits(entity); // an ability set straight on USED_ABILITY starts here
        tick = Math.max(1, tick);
        entity.setData(AttachmentTypes.ABILITY_TICK, tick);
        ability.step().accept(entity);
        AbilityHitDetection.detectHit(entity);
        if (tick >= ability.length()) {
            entity.setData(AttachmentTypes.ABILITY_TICK, 0);
            entity.setData(AttachmentTypes.USED_ABILITY, "");
            entity.setData(AttachmentTypes.ABILITY_COOLDOWN, Math.max(COOLDOWN_AFTER, entity.getData(AttachmentTypes.ABILITY_COOLDOWN)));
            if (!(entity instanceof Player p && p.isCreative())) entity.setInvulnerable(false);
        } else {
            entity.setData(AttachmentTypes.ABILITY_TICK, tick + 1);
        }
    }
}
