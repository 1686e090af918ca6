// Stand-in for Minecraft's ByteBufCodecs: the primitive codecs.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

public final class ByteBufCodecs {
    private ByteBufCodecs() {}

    public static final StreamCodec<ByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override public Boolean decode(ByteBuf buf) { return buf.readBoolean(); }
        @Override public void encode(ByteBuf buf, Boolean v) { buf.writeBoolean(v); }
    };

    public static final StreamCodec<ByteBuf, Integer> INT = new StreamCodec<>() {
        @Override public Integer decode(ByteBuf buf) { return buf.readInt(); }
        @Override public void encode(ByteBuf buf, Integer v) { buf.writeInt(v); }
    };

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(ByteBuf buf) {
            int value = 0;
            int shift = 0;
            byte b;
            do {
                b = buf.readByte();
                value |= (b & 0x7F) << shift;
                shift += 7;
                if (shift > 35) throw new IllegalStateException("VarInt too big");
            } while ((b & 0x80) != 0);
            return value;
        }

        @Override
        public void encode(ByteBuf buf, Integer v) {
            int value = v;
            while ((value & ~0x7F) != 0) {
                buf.writeByte((value & 0x7F) | 0x80);
                value >>>= 7;
            }
            buf.writeByte(value);
        }
    };

    /**
     * Minecraft caps this codec at 32767 characters and rejects longer or negative lengths; this
     * stub applies no limit on either side.
     */
    public static final StreamCodec<ByteBuf, String> STRING_UTF8 = new StreamCodec<>() {
        @Override
        public String decode(ByteBuf buf) {
            int len = VAR_INT.decode(buf);
            String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
            buf.skipBytes(len);
            return s;
        }

        @Override
        public void encode(ByteBuf buf, String v) {
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            VAR_INT.encode(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    };
}
