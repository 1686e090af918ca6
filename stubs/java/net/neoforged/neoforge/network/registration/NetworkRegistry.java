// Stand-in for NeoForge's NetworkRegistry: sends a payload through its codec to the handler on the other side.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private record Entry(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler) {}

    private static final Map<String, Entry> ENTRIES = new HashMap<>();

    private NetworkRegistry() {}

    static void register(CustomPacketPayload.Type<?> type, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, IPayloadHandler<?> handler, PacketFlow flow) {
        String key = flow + " " + type.id();
        if (ENTRIES.containsKey(key)) throw new IllegalStateException("Payload " + type.id() + " registered twice for " + flow);
        ENTRIES.put(key, new Entry(codec, handler));
    }

    /** Encodes the payload, decodes it again as the receiver would, and hands it to the receiver's handler. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void deliver(CustomPacketPayload payload, PacketFlow flow, Player receiver) {
        // Runs the handler in-process with no connection or thread switch, whereas NeoForge sends
        // the encoded bytes over the connection and decodes them on the receiving side.
        Entry entry = ENTRIES.get(flow + " " + payload.type().id());
        if (entry == null) throw new IllegalStateException("Payload " + payload.type().id() + " is not registered for " + flow);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), RegistryAccess.INSTANCE);
        ((StreamCodec) entry.codec()).encode(buf, payload);
        RegistryFriendlyByteBuf in = new RegistryFriendlyByteBuf(buf, RegistryAccess.INSTANCE);
        Object decoded = ((StreamCodec) entry.codec()).decode(in);
        if (in.isReadable()) throw new IllegalStateException("Payload " + payload.type().id() + " was larger than expected: " + in.readableBytes() + " bytes extra");
        IPayloadContext context = new IPayloadContext() {
            @Override public Player player() { return receiver; }
            @Override public PacketFlow flow() { return flow; }
        };
        ((IPayloadHandler) entry.handler()).handle(decoded, context);
    }
}
