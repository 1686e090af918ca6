// Stand-in for Minecraft's numeric NBT tags (byte, int, long, double).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record NumericTag(byte getId, Number value) implements Tag {
    @Override
    public void write(DataOutput out) throws IOException {
        switch (getId) {
            case TAG_BYTE -> out.writeByte(value.byteValue());
            case TAG_INT -> out.writeInt(value.intValue());
            case TAG_LONG -> out.writeLong(value.longValue());
            // Every other id is written as a double, so there is no short or float tag.
            default -> out.writeDouble(value.doubleValue());
        }
    }

    @Override public Tag copy() { return this; }
    @Override public String toString() { return String.valueOf(value); }
}
