// Stand-in for Minecraft's client: its level, player, screen, window, font and the integrated server.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public ClientLevel level;
    public LocalPlayer player;
    public Screen screen;
    public final Font font = new Font();
    private final Window window = new Window();
    private final ResourceManager resourceManager = new ResourceManager();
    private ClientPacketListener connection;
    private MinecraftServer singleplayerServer;

    public static Minecraft getInstance() { return INSTANCE; }

    public Window getWindow() { return window; }
    public ResourceManager getResourceManager() { return resourceManager; }
    public ClientPacketListener getConnection() { return connection; }
    public MinecraftServer getSingleplayerServer() { return singleplayerServer; }

    /** Joins (or, with nulls, leaves) the integrated server's world. */
    public void connect(MinecraftServer server, ClientLevel level, LocalPlayer player) {
        this.singleplayerServer = server;
        this.level = level;
        this.player = player;
        this.connection = server == null ? null : new ClientPacketListener();
    }

    /**
     * Unlike Minecraft, this stub does not call removed() on the old screen and, given null with
     * no level loaded, closes the screen instead of opening the title screen; it also prints the
     * new title.
     */
    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) screen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        System.out.println("[screen] " + (screen == null ? "closed" : screen.getTitle().getString()));
    }
}
