// Stand-in for Kamen Rider Craft's KeyBindings: the two ability keys (C and V).
package com.kelco.kamenridercraft.client;

import net.minecraft.client.KeyMapping;

public final class KeyBindings {
    public static final KeyBindings INSTANCE = new KeyBindings();

    public final KeyMapping AbilityKeyOne = new KeyMapping("key.kamenridercraft.ability_one", 67, "key.categories.kamenridercraft");
    public final KeyMapping AbilityKeyTwo = new KeyMapping("key.kamenridercraft.ability_two", 86, "key.categories.kamenridercraft");

    private KeyBindings() {}
}
