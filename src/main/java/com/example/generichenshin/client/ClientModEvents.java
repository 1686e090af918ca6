/*
 * Holds the client key bindings for the henshin controls, each built from a translation key, a
 * GLFW default key and the shared category. The class only exposes constants and cannot be
 * instantiated.
 */
package com.example.generichenshin.client;

import net.minecraft.client.KeyMapping;

import org.lwjgl.glfw.GLFW;

public final class ClientModEvents {
    public static final String CATEGORY = "key.categories.generic_henshin";

    public static final KeyMapping HENSHIN = new KeyMapping("key.generic_henshin.henshin", GLFW.GLFW_KEY_H, CATEGORY);
    public static final KeyMapping SAVE_WEAPON = new KeyMapping("key.generic_henshin.save_weapon", GLFW.GLFW_KEY_O, CATEGORY);
    public static final KeyMapping NEXT_FORM = new KeyMapping("key.generic_henshin.next_form", GLFW.GLFW_KEY_V, CATEGORY);
    public static final KeyMapping KICK_TOGGLE = new KeyMapping("key.generic_henshin.kick_toggle", GLFW.GLFW_KEY_C, CATEGORY);
    /**
     * PUNCH and KICK default to C and V, the same keys as KICK_TOGGLE and NEXT_FORM.
     */
    public static final KeyMapping PUNCH = new KeyMapping("key.generic_henshin.punch", GLFW.GLFW_KEY_C, CATEGORY);
    public static final KeyMapping KICK = new KeyMapping("key.generic_henshin.kick", GLFW.GLFW_KEY_V, CATEGORY);

    private ClientModEvents() {
    }
}
