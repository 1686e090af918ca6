// Stand-in for Kamen Rider Craft's WizardRiderKicks.
package com.kelco.kamenridercraft.abilities.kicks;

import net.minecraft.world.entity.LivingEntity;

public final class WizardRiderKicks {
    private WizardRiderKicks() {}

    public static void flameWizardKick(LivingEntity entity) { GenericRiderKicks.kick(entity, 15, 57); }
}
