// Stand-in for playerAnimator's KeyframeAnimationPlayer: plays one animation, once or looping.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.core.data.KeyframeAnimation;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation animation;
    private final boolean loop;

    /**
     * startTick is ignored; playerAnimator starts playback at that tick.
     */
    public KeyframeAnimationPlayer(KeyframeAnimation animation, int startTick, boolean loop) {
        this.animation = animation;
        this.loop = loop;
    }

    public KeyframeAnimation getData() { return animation; }
    public boolean isLoop() { return loop; }
}
