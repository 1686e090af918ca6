// Stand-in for playerAnimator's KeyframeAnimation: a named animation of some length.
package dev.kosmx.playerAnim.core.data;

public final class KeyframeAnimation {
    private final String name;
    private final int endTick;

    public KeyframeAnimation(String name, int endTick) {
        this.name = name;
        this.endTick = endTick;
    }

    public String getName() { return name; }
    public int getEndTick() { return endTick; }
}
