// Stand-in for playerAnimator's AnimationStack: the layers playing on one entity.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

public class AnimationStack {
    private final String owner;
    private final List<IAnimation> layers = new ArrayList<>();

    public AnimationStack(String owner) { this.owner = owner; }

    /**
     * Ignores priority, by which playerAnimator orders layers, and logs plays.
     */
    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(layer);
        if (layer instanceof KeyframeAnimationPlayer p) {
            System.out.println("[anim] " + owner + " plays " + p.getData().getName() + (p.isLoop() ? " (loop)" : ""));
        }
    }

    public boolean removeLayer(IAnimation layer) { return layers.remove(layer); }
}
