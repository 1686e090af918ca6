// Stand-in for NeoForge's InputEvent (interaction key presses and the mouse wheel).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class InputEvent extends Event {
    /** An attack, use or pick-block key press, before the game acts on it. */
    public static class InteractionKeyMappingTriggered extends InputEvent implements ICancellableEvent {
        private final int button;
        private final net.minecraft.world.InteractionHand hand;
        private boolean swingHand = true;

        /**
         * The key mapping is dropped and swingHand is never read, while NeoForge offers
         * getKeyMapping and shouldSwingHand.
         */
        public InteractionKeyMappingTriggered(int button, net.minecraft.client.KeyMapping keyMapping, net.minecraft.world.InteractionHand hand) {
            this.button = button;
            this.hand = hand;
        }

        public boolean isAttack() { return button == 0; }
        public boolean isUseItem() { return button == 1; }
        public net.minecraft.world.InteractionHand getHand() { return hand; }
        public void setSwingHand(boolean swingHand) { this.swingHand = swingHand; }
    }

    public static class MouseScrollingEvent extends InputEvent implements ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaX, double scrollDeltaY) {
            this.scrollDeltaY = scrollDeltaY;
        }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
