// Stand-in for FML's FMLPaths: folders under the game directory.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("run").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) { this.relative = relative; }

    /** Set by the launcher before the mods load. */
    public static void setGameDir(Path dir) { gameDir = dir.toAbsolutePath(); }

    public Path get() { return gameDir.resolve(relative); }
}
