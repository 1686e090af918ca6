// Stand-in for FML's ModLoadingContext: the mod being constructed right now.
package net.neoforged.fml;

import java.util.function.Supplier;

public final class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private ModContainer active;

    public static ModLoadingContext get() { return INSTANCE; }

    public void setActiveContainer(ModContainer container) { active = container; }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<? extends T> supplier) { active.registerExtensionPoint(point, supplier); }
}
