// Stand-in for Minecraft's integrated server: one level, its players, the tick loop and tick tasks.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public class MinecraftServer {
    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final List<TickTask> pending = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
    }

    public int getTickCount() { return tickCount; }
    public ServerLevel overworld() { return overworld; }
    /**
     * Only the overworld exists here; Minecraft's server also has the Nether and the End.
     */
    public Iterable<ServerLevel> getAllLevels() { return List.of(overworld); }
    public PlayerList getPlayerList() { return playerList; }
    public Commands getCommands() { return commands; }
    public Path getWorldPath(LevelResource resource) { return worldDir.resolve(resource.id()).normalize(); }

    public void tell(TickTask task) { pending.add(task); }
    public void execute(Runnable r) { tell(new TickTask(tickCount, r)); }

    /** One server tick: the level, then ServerTickEvent.Post, then the tick tasks that are due. */
    public void tickServer() {
        tickCount++;
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(this));
        overworld.tick();
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
        runDueTasks();
    }

    /**
     * Due tasks run in one batch right after each tick, while Minecraft runs them from its task
     * queue between ticks as time allows.
     */
    public void runDueTasks() {
        List<TickTask> due = new ArrayList<>();
        for (Iterator<TickTask> it = pending.iterator(); it.hasNext(); ) {
            TickTask t = it.next();
            if (t.getTick() <= tickCount) {
                due.add(t);
                it.remove();
            }
        }
        due.forEach(TickTask::run);
    }
}
