// Stand-in for NeoForge's PacketDistributor: payloads between the integrated server and the one client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** To the client of that player, when it is the one connected. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || !mc.player.getUUID().equals(player.getUUID())) return;
        NetworkRegistry.deliver(payload, PacketFlow.CLIENTBOUND, mc.player);
        for (CustomPacketPayload p : more) NetworkRegistry.deliver(p, PacketFlow.CLIENTBOUND, mc.player);
    }

    public static void sendToPlayersInDimension(ServerLevel level, CustomPacketPayload payload, CustomPacketPayload... more) {
        for (ServerPlayer p : level.players()) sendToPlayer(p, payload, more);
    }

    /** From the client to the integrated server, as the client's player. */
    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... more) {
        Minecraft mc = Minecraft.getInstance();
        MinecraftServer server = mc.getSingleplayerServer();
        if (server == null || mc.player == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(mc.player.getUUID());
        if (sender == null) return;
        NetworkRegistry.deliver(payload, PacketFlow.SERVERBOUND, sender);
        for (CustomPacketPayload p : more) NetworkRegistry.deliver(p, PacketFlow.SERVERBOUND, sender);
    }
}
