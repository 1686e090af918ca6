// Stand-in for Minecraft's KeyMapping: down state and queued clicks of a bound key.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.List;

public class KeyMapping {
    private static final List<KeyMapping> ALL = new ArrayList<>();
    private final String name;
    private final int key;
    private final String category;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, int key, String category) {
        this.name = name;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public String getName() { return name; }
    public String getCategory() { return category; }
    public int getKey() { return key; }
    public boolean isDown() { return down; }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** What the game does on a key press or release: every mapping bound to the key follows it. */
    public static void set(int key, boolean down) {
        for (KeyMapping m : ALL) {
            if (m.key != key) continue;
            // Counts the press here, while Minecraft counts clicks in a separate KeyMapping.click.
            if (down && !m.down) m.clickCount++;
            m.down = down;
        }
    }
}
