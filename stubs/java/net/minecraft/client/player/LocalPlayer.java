// Stand-in for Minecraft's LocalPlayer: the client's own player, kept in step with the server's by the host.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.Component;

public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, String name, java.util.UUID uuid) {
        super(level, name);
        setUUID(uuid);
    }

    @Override
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println((overlay ? "[actionbar] " : "[chat] ") + message.getString());
    }
}
