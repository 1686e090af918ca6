// Stand-in for Minecraft's FriendlyByteBuf: a ByteBuf view with NBT helpers.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.UncheckedIOException;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

@SuppressWarnings("deprecation")
public class FriendlyByteBuf extends io.netty.buffer.DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) { super(source); }

    /**
     * Minecraft writes the tag uncompressed with no length, but this stub writes an int length
     * followed by NbtIo's compressed form.
     */
    public void writeNbt(CompoundTag tag) {
        try {
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            NbtIo.writeCompressed(tag, bytes);
            writeInt(bytes.size());
            new ByteBufOutputStream(this).write(bytes.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public CompoundTag readNbt() {
        try {
            int len = readInt();
            return NbtIo.readCompressed(new ByteBufInputStream(this, len), NbtAccounter.create(2097152L));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
