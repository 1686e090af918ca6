// Stand-in for Minecraft's BlockState: air or solid.
package net.minecraft.world.level.block.state;

public final class BlockState {
    public static final BlockState AIR = new BlockState("minecraft:air", true);
    public static final BlockState STONE = new BlockState("minecraft:stone", false);
    private final String id;
    private final boolean air;

    private BlockState(String id, boolean air) {
        this.id = id;
        this.air = air;
    }

    public boolean isAir() { return air; }
    @Override public String toString() { return id; }
}
