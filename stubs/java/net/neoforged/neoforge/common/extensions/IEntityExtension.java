// Stand-in for NeoForge's IEntityExtension (persistent data only).
package net.neoforged.neoforge.common.extensions;

import net.minecraft.nbt.CompoundTag;

public interface IEntityExtension {
    CompoundTag getPersistentData();
}
