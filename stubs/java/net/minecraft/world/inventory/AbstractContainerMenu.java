// Stand-in for Minecraft's AbstractContainerMenu: the host sends the inventory to the client each tick.
package net.minecraft.world.inventory;

public class AbstractContainerMenu {
    public void broadcastChanges() {}
}
