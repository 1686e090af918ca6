// Stand-in for Minecraft's ServerLevel: ticks its entities and posts the tick events.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server) { this.server = server; }

    @Override public boolean isClientSide() { return false; }
    @Override public MinecraftServer getServer() { return server; }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    public Entity getEntity(UUID uuid) {
        for (Entity e : entities) if (e.getUUID().equals(uuid)) return e;
        return null;
    }

    public <T extends ParticleOptions> int sendParticles(T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        // Only prints and returns count; the game sends particle packets to players in range and
        // returns how many it reached.
        System.out.printf(java.util.Locale.ROOT, "[particles] %s x%d at %.1f %.1f %.1f%n", BuiltInRegistries.PARTICLE_TYPE.getKey(type.getType()), count, x, y, z);
        return count;
    }

    /** One tick of every entity, with EntityTickEvent (and PlayerTickEvent for players) around it. */
    public void tick() {
        // Unlike the game's tick, this skips weather, chunks and block ticks and takes no time
        // budget.
        advanceGameTime();
        for (Entity e : new ArrayList<>(entities)) {
            if (e.isRemoved()) continue;
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Pre(e));
            if (e instanceof Player p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(p));
            e.tick();
            if (e instanceof Player p) NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(p));
            NeoForge.EVENT_BUS.post(new EntityTickEvent.Post(e));
        }
    }
}
