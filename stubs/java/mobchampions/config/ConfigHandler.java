// Stand-in for Mob Champions' ConfigHandler: config/mobchampions-common.toml read through cached values.
package mobchampions.config;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.neoforged.fml.loading.FMLPaths;

public final class ConfigHandler {
    public static final Common COMMON = new Common();

    private ConfigHandler() {}

    public static Path file() { return FMLPaths.CONFIGDIR.get().resolve("mobchampions-common.toml"); }

    public static void writeDefaultIfMissing() {
        try {
            if (Files.exists(file())) return;
            Files.createDirectories(file().getParent());
            Files.writeString(file(), "[champions]\n"
                    + "\tchampionWhitelist = []\n"
                    + "\tarmorList = [\"minecraft:iron_helmet\", \"minecraft:iron_chestplate\"]\n"
                    + "\tweaponList = [\"minecraft:iron_sword\"]\n", StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot write " + file(), e);
        }
    }

    /** A list setting read from the file once and kept until its cache is cleared. */
    public static final class ConfigValue {
        private final String key;
        private List<String> cached;

        ConfigValue(String key) { this.key = key; }

        public List<String> get() {
            if (cached == null) cached = read(key);
            return cached;
        }

        public void clearCache() { cached = null; }
    }

    public static final class Common {
        public final ConfigValue championWhitelistMobs = new ConfigValue("championWhitelist");
        public final ConfigValue armors = new ConfigValue("armorList");
        public final ConfigValue weapons = new ConfigValue("weaponList");
    }

    private static List<String> read(String key) {
        List<String> out = new ArrayList<>();
        try {
            // Only a one-line array matches, and a comma inside quotes splits an entry; NeoForge
            // parses the file as full TOML.
            Matcher m = Pattern.compile("(?m)^\\s*" + key + "\\s*=\\s*\\[([^\\]]*)\\]").matcher(Files.readString(file(), StandardCharsets.UTF_8));
            // A missing key gives an empty list here, where NeoForge fills in the spec's default.
            if (m.find()) {
                for (String e : m.group(1).split(",")) {
                    e = e.trim().replace("\"", "");
                    if (!e.isEmpty()) out.add(e);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file(), e);
        }
        return out;
    }
}
