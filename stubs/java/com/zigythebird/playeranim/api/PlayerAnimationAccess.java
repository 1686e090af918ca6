// Stand-in for PlayerAnimationLib's PlayerAnimationAccess: each player's layers.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public final class PlayerAnimationAccess {
    private static final Map<AbstractClientPlayer, Manager> MANAGERS = new WeakHashMap<>();

    private PlayerAnimationAccess() {}

    /** A player's layer stack; layers from registered factories are made when it is first asked for. */
    public static final class Manager {
        private final Map<Integer, IAnimation> byPriority = new TreeMap<>();
        private final Map<ResourceLocation, IAnimation> byId = new java.util.HashMap<>();

        public void addAnimLayer(int priority, IAnimation layer) { byPriority.put(priority, layer); }
    }

    public static synchronized Manager getPlayerAnimManager(AbstractClientPlayer player) {
        return MANAGERS.computeIfAbsent(player, p -> {
            Manager m = new Manager();
            PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories.forEach((id, e) -> {
                IAnimation layer = e.factory().apply(p);
                m.byId.put(id, layer);
                m.addAnimLayer(e.priority(), layer);
            });
            return m;
        });
    }

    /** The layer the factory with that id made for this player (made now if the factory came later); null if none. */
    public static synchronized IAnimation getPlayerAnimationLayer(AbstractClientPlayer player, ResourceLocation id) {
        Manager m = getPlayerAnimManager(player);
        PlayerAnimationFactory.Entry e = PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories.get(id);
        if (!m.byId.containsKey(id) && e != null) {
            IAnimation layer = e.factory().apply(player);
            m.byId.put(id, layer);
            m.addAnimLayer(e.priority(), layer);
        }
        return m.byId.get(id);
    }
}
