// Stand-in for PlayerAnimationLib's PlayerAnimationFactory: layers created for each player.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    record Entry(int priority, Function<AbstractClientPlayer, IAnimation> factory) {}

    final Map<ResourceLocation, Entry> factories = new LinkedHashMap<>();

    private PlayerAnimationFactory() {}

    public void registerFactory(ResourceLocation id, int priority, Function<AbstractClientPlayer, IAnimation> factory) {
        factories.put(id, new Entry(priority, factory));
    }
}
