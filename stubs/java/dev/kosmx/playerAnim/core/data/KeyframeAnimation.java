// Stand-in for playerAnimator's KeyframeAnimation: a named animation.
package dev.kosmx.playerAnim.core.data;

public final class KeyframeAnimation {
    private final String name;

    public KeyframeAnimation(String name) {
        this.name = name;
    }

    public String getName() { return name; }
}
