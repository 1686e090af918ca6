// Stand-in for Minecraft's Util: the platform's file opener prints what it would open.
package net.minecraft;

import java.io.File;

public final class Util {
    private static final OS PLATFORM = new OS();

    private Util() {}

    public static OS getPlatform() { return PLATFORM; }

    public static class OS {
        public void openFile(File file) { System.out.println("[open] " + file.getAbsolutePath()); }
    }
}
