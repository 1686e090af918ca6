// Stand-in for Minecraft's chat Component.
package net.minecraft.network.chat;

public interface Component {
    ComponentContents getContents();

    /** The text as the player reads it: translated through the loaded lang files, arguments filled. */
    String getString();

    MutableComponent copy();

    static MutableComponent literal(String text) { return new MutableComponent(new net.minecraft.network.chat.contents.PlainTextContents(text)); }

    static MutableComponent translatable(String key, Object... args) {
        return new MutableComponent(new net.minecraft.network.chat.contents.TranslatableContents(key, null, args));
    }
}
