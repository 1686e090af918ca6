// Stand-in for Minecraft's ClientPacketListener: sends the player's chat commands to the integrated server.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ClientPacketListener {
    public void sendCommand(String command) {
        Minecraft mc = Minecraft.getInstance();
        // Works only in singleplayer, while Minecraft sends a packet to whichever server is
        // connected.
        MinecraftServer server = mc.getSingleplayerServer();
        ServerPlayer player = server.getPlayerList().getPlayer(mc.player.getUUID());
        server.getCommands().performPrefixedCommand(new CommandSourceStack(server, player), command);
    }
}
