// Stand-in for Minecraft's ClientLevel: the client's view; entities it has no copy of are looked up on the server.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) { this.serverLevel = serverLevel; }

    @Override public boolean isClientSide() { return true; }
    @Override public MinecraftServer getServer() { return null; }

    public void addPlayer(Entity player) {
        player.setLevel(this);
        entities.add(player);
    }

    @Override
    public Entity getEntity(int id) {
        Entity own = super.getEntity(id);
        return own != null ? own : serverLevel.getEntity(id);
    }
}
