/*
 * Registers nothing itself; it is a neutral mob effect with a dark red colour, adding no behaviour
 * beyond MobEffect.
 */
package com.example.generichenshin.effect;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

/**
 * 排热冷却 Debuff（中性效果）。
 */
public final class PenaltyCooldownEffect extends MobEffect {

	public PenaltyCooldownEffect() {
		super(MobEffectCategory.NEUTRAL, 0x8B0000);
	}
}
