package com.example.generichenshin;

import host.HostConsole;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;

/** The console start of the README, booted once per test JVM in a fresh game folder; typed lines return what they printed. */
public final class Game {
    private static Game instance;
    public final HostConsole host;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    private Game() {
        PrintStream original = System.out;
        // Every byte goes to the real console and to the buffer, so the tests can read what was
        // printed.
        System.setOut(new PrintStream(new OutputStream() {
            @Override public void write(int b) {
                original.write(b);
                captured.write(b);
            }
        }, true, StandardCharsets.UTF_8));
        try {
            // A new temporary folder per JVM keeps files from earlier runs out.
            host = HostConsole.start(Files.createTempDirectory("generic-henshin-test"));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Synchronized so only one game boots if tests run in parallel.
     */
    public static synchronized Game get() {
        if (instance == null) instance = new Game();
        return instance;
    }

    /** Everything printed since the last call. */
    public String output() {
        String s = captured.toString(StandardCharsets.UTF_8);
        captured.reset();
        return s;
    }

    /** Types the lines and returns what they printed. */
    public String run(String... lines) {
        // Drops anything printed earlier, so the result holds only these lines.
        output();
        Arrays.stream(lines).forEach(host::run);
        return output();
    }

    public ServerPlayer player() { return host.player(); }

    /** A clean player: nothing worn or carried, no effects, full health, survival, no mobs around. */
    public Game fresh() {
        ServerPlayer p = player();
        List<Entity> others = host.server().overworld().getAllEntities();
        // Players stay; every other entity is discarded.
        others.stream().filter(e -> !(e instanceof Player)).forEach(Entity::discard);
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        p.getActiveEffectsMap().clear();
        p.setHealth(p.getMaxHealth());
        p.setGameMode(GameType.SURVIVAL);
        p.setInvulnerable(false);
        // Two ticks let the game react to the cleared state before the test goes on.
        run("tick 2");
        return this;
    }
}
