// Stand-in for Minecraft's ServerPlayer: the server's player, whose messages the console prints.
package net.minecraft.server.level;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;

public class ServerPlayer extends Player {
    public final MinecraftServer server;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, java.util.UUID uuid) {
        super(level, name);
        this.server = server;
        setUUID(uuid);
    }

    @Override public MinecraftServer getServer() { return server; }
    public ServerLevel serverLevel() { return (ServerLevel) level(); }
    public void setGameMode(GameType mode) { gameMode = mode; }

    @Override
    public void sendSystemMessage(Component message) {
        // Prints to standard output instead of sending a chat packet to the player's client as
        // Minecraft does.
        System.out.println("[chat] " + message.getString());
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
