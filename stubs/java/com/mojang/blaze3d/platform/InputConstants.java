// Stand-in for Blaze3D's InputConstants: key codes and the key state the console sets.
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final int KEY_V = 86;
    public static final int KEY_Z = 90;
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    public enum Type { KEYSYM, SCANCODE, MOUSE }

    public static boolean isKeyDown(long window, int key) { return DOWN.contains(key); }

    /** Set by the console's key and mouse lines. */
    public static void setKeyDown(int key, boolean down) {
        if (down) DOWN.add(key);
        else DOWN.remove(key);
    }
}
