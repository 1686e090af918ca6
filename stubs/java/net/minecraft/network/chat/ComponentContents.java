// Stand-in for Minecraft's ComponentContents: what one component part shows.
package net.minecraft.network.chat;

public interface ComponentContents {
    String text();
}
