// Stand-in for Minecraft's ItemCooldowns: per-item end ticks against a counter.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, CooldownInstance> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(Item item) { return getCooldownPercent(item, 0.0f) > 0.0f; }

    public float getCooldownPercent(Item item, float partialTick) {
        CooldownInstance c = cooldowns.get(item);
        if (c == null) return 0.0f;
        float total = c.endTime - c.startTime;
        float left = c.endTime - (tickCount + partialTick);
        return Math.max(0.0f, Math.min(1.0f, left / total));
    }

    public void addCooldown(Item item, int ticks) { cooldowns.put(item, new CooldownInstance(tickCount, tickCount + ticks)); }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c.endTime <= tickCount);
    }

    static final class CooldownInstance {
        final int startTime;
        final int endTime;

        CooldownInstance(int startTime, int endTime) {
            this.startTime = startTime;
            this.endTime = endTime;
        }
    }
}
