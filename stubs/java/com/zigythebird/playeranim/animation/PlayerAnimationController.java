// Stand-in for PlayerAnimationLib's PlayerAnimationController: a layer that plays one triggered animation.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;

public class PlayerAnimationController implements IAnimation {
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, Object state, Object animationSetter);
    }

    private final AbstractClientPlayer player;
    /**
     * Never called in this stub; the library calls it to get the play state.
     */
    private final AnimationStateHandler handler;
    private ResourceLocation current;

    public PlayerAnimationController(AbstractClientPlayer player, AnimationStateHandler handler) {
        this.player = player;
        this.handler = handler;
    }

    /**
     * Empty here; the library's controller clears its modifiers.
     */
    public void removeAllModifiers() {}

    /** Starts the named animation if the resources have it; false (and nothing played) otherwise. */
    public boolean triggerAnimation(ResourceLocation id, float speed) {
        if (PlayerAnimResources.get(id) == null) return false;
        current = id;
        System.out.println("[anim] " + player.getName().getString() + " plays " + id);
        return true;
    }

    public boolean stopTriggeredAnimation() {
        if (current == null) return false;
        System.out.println("[anim] " + player.getName().getString() + " stops " + current);
        current = null;
        return true;
    }

}
