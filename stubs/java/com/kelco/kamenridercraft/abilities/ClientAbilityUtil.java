// Stand-in for Kamen Rider Craft's ClientAbilityUtil: the HUD icon of a known ability.
package com.kelco.kamenridercraft.abilities;

import net.minecraft.resources.ResourceLocation;

public final class ClientAbilityUtil {
    private ClientAbilityUtil() {}

    public static ResourceLocation returnAbilityIcon(String ability) {
        return AbilityUtil.isKnown(ability) ? ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/ability/" + ability + ".png") : null;
    }
}
