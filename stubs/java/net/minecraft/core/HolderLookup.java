// Stand-in for Minecraft's HolderLookup (only the Provider handed to codecs).
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
