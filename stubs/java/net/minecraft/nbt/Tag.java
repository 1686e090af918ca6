// Stand-in for Minecraft's NBT Tag, with the binary layout NbtIo writes.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface Tag {
    byte TAG_BYTE = 1;
    byte TAG_INT = 3;
    byte TAG_LONG = 4;
    byte TAG_DOUBLE = 6;
    byte TAG_STRING = 8;
    byte TAG_COMPOUND = 10;

    byte getId();

    void write(DataOutput out) throws IOException;

    Tag copy();

    static Tag read(byte id, DataInput in, NbtAccounter accounter) throws IOException {
        // Every tag is charged 8 bytes here, whereas Minecraft accounts a different size for each
        // tag type.
        accounter.accountBytes(8);
        return switch (id) {
            case TAG_BYTE -> new NumericTag(id, in.readByte());
            case TAG_INT -> new NumericTag(id, in.readInt());
            case TAG_LONG -> new NumericTag(id, in.readLong());
            case TAG_DOUBLE -> new NumericTag(id, in.readDouble());
            case TAG_STRING -> new StringTag(in.readUTF());
            case TAG_COMPOUND -> CompoundTag.readBody(in, accounter);
            default -> throw new IOException("Unknown tag type " + id);
        };
    }
}
