// Stand-in for Minecraft's MutableComponent: contents plus appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike Minecraft's MutableComponent, this stub holds no style, so colour and formatting are
 * dropped.
 */
public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings = new ArrayList<>();

    public MutableComponent(ComponentContents contents) { this.contents = contents; }

    @Override public ComponentContents getContents() { return contents; }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    @Override
    public String getString() {
        StringBuilder sb = new StringBuilder(contents.text());
        for (Component c : siblings) sb.append(c.getString());
        return sb.toString();
    }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(contents);
        c.siblings.addAll(siblings);
        return c;
    }

    @Override public String toString() { return getString(); }
}
