// Stand-in for Minecraft's DeltaTracker.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = partial -> 1.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
