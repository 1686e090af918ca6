// Stand-in for Kamen Rider Craft's AbilityHitDetection: what is in front of a striking rider gets hit once.
package com.kelco.kamenridercraft.abilities.hit_handling;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.attachments.AttachmentTypes;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

public final class AbilityHitDetection {
    private static final Map<UUID, Set<UUID>> HIT = new ConcurrentHashMap<>();

    private AbilityHitDetection() {}

    public static void resetHits(LivingEntity caster) { HIT.remove(caster.getUUID()); }

    /** From the ability's striking tick on (17 for punches, 23 for rider kicks), hits each entity in front once per ability. */
    public static void detectHit(LivingEntity caster) {
        AbilityUtil.Ability ability = AbilityUtil.ability(caster.getData(AttachmentTypes.USED_ABILITY));
        if (ability == null || ability.hitFrom() <= 0 || caster.getData(AttachmentTypes.ABILITY_TICK) < ability.hitFrom()) return;
        AABB box = caster.getBoundingBox().expandTowards(caster.getLookAngle().scale(1.5)).inflate(0.5);
        Set<UUID> done = HIT.computeIfAbsent(caster.getUUID(), k -> ConcurrentHashMap.newKeySet());
        for (LivingEntity target : caster.level().getEntitiesOfClass(LivingEntity.class, box, e -> e != caster && e.isAlive())) {
            if (done.add(target.getUUID())) AbilityHitProcessing.kickHit(caster, target, ability.hitType());
        }
    }
}
