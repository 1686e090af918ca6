/*
 * Starts the host console in a class loader whose class path lacks the mobchampions package, so
 * the game boots as if that mod were absent. It then checks that the link logs its skip message,
 * that the player still joins, and that no Mob Champions config file is written. Console output is
 * captured by swapping System.out for the duration of the start call.
 */
package com.example.generichenshin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/** J31 without Mob Champions installed: the console start with its classes not on the class path, the link skips. */
class MobChampionsAbsentTest {
    @Test
    void linkSkipsWithoutMobChampions() throws Exception {
        // the class path as it is, but the stand-in's classes left out, as when its jar is not installed
        List<URL> path = new ArrayList<>();
        // Each class path entry that holds a mobchampions directory is replaced by a temporary
        // copy without it; every other entry is used unchanged.
        for (String p : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path entry = Path.of(p);
            if (Files.isDirectory(entry.resolve("mobchampions"))) {
                Path copy = Files.createTempDirectory("classes-without-mobchampions");
                try (Stream<Path> files = Files.walk(entry)) {
                    // Files.walk lists each directory before its contents, so a directory exists
                    // before files are copied into it; the root entry is skipped because the
                    // target directory already exists.
                    for (Path f : (Iterable<Path>) files.filter(f -> !entry.relativize(f).startsWith("mobchampions"))::iterator) {
                        if (!f.equals(entry)) Files.copy(f, copy.resolve(entry.relativize(f).toString()));
                    }
                }
                path.add(copy.toUri().toURL());
            } else {
                path.add(entry.toUri().toURL());
            }
        }
        // The parent is the platform loader, not the application loader, so application classes
        // come only from the filtered path and the mobchampions classes cannot be reached through
        // delegation.
        ClassLoader withoutMobChampions = new URLClassLoader(path.toArray(URL[]::new), ClassLoader.getPlatformClassLoader());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream original = System.out;
        Path dir = Files.createTempDirectory("generic-henshin-no-mc");
        // The context loader is set as well, so code that loads classes through it also sees the
        // filtered path.
        Thread.currentThread().setContextClassLoader(withoutMobChampions);
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            // Reflection is needed because HostConsole must come from the new loader, not from the
            // one that loaded this test.
            withoutMobChampions.loadClass("host.HostConsole").getMethod("start", Path.class).invoke(null, dir);
        } finally {
            // Restored in finally so the test's own output returns even if start throws.
            System.setOut(original);
        }
        String log = out.toString(StandardCharsets.UTF_8);
        assertTrue(log.contains("[GH-LJ-MC] Mob Champions not installed, skip link.") && log.contains("[login] Player joined the world"), log);
        assertFalse(Files.exists(dir.resolve("config/mobchampions-common.toml")));
    }
}
