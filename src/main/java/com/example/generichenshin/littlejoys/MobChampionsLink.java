/*
 * Links an optional champion mod to kamenridercraft monsters, and does nothing unless the
 * attachment class named in MC_ATTACHMENT loads. When it loads, init registers one setup listener
 * and two game-bus listeners. At common setup the belt and set IDs are resolved into VALID_BELTS
 * and VALID_SETS, the championWhitelist and armorList lists in the champion mod's TOML file are
 * rewritten, and the whitelist is loaded into CHAMPION_WHITELIST_CACHE. Server-side listed
 * monsters that the champion data marks as champions get a random cached belt and, by rank chance,
 * a full set, flagged in persistent NBT so it happens once. On death, champions may add rare items
 * from RARE_DROPS.
 */
package com.example.generichenshin.littlejoys;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 软关联 Mob Champions：
 *  1) 启动时自动注册 KRC mob 到 championWhitelist + armorList，读写 config 文件
 *  2) 每个已成型冠军装备带缓存的腰带 + 全套装甲
 *  3) 高掉落精英额外掉凭证物品
 */
public final class MobChampionsLink {

    private static final Logger LOGGER = LogManager.getLogger("GH-LJ-MC");
    /**
     * Reflection targets: the attachment class must offer a getData(Entity) that is invoked
     * statically and returns an Optional, and ConfigHandler must hold a static COMMON field whose
     * value is read through the nested Common class.
     */
    private static final String MC_ATTACHMENT = "mobchampions.attachments.MobChampionDataAttachment";
    private static final String MC_CONFIG = "mobchampions.config.ConfigHandler";
    private static final String MC_CONFIG_COMMON = "mobchampions.config.ConfigHandler$Common";
    /**
     * Persistent-NBT key set on a monster once it has been handled, so a saved entity that loads
     * again does not roll its gear again.
     */
    private static final String EQUIPPED_TAG = "gh_lj_mc_equipped";

    /**
     * Persistent-NBT key written true by onEntityJoinLevel only on monsters that received a full
     * set.
     */
    public static final String FULL_SET_TAG = "gh_lj_krc_full_set";

    // KRC mob registry ID — 同时用于 config 自动注册和运行时查找
    private static final String[] KRC_MOBS = {
        "kamenridercraft:anguis_masculus",
        "kamenridercraft:another_agito",
        "kamenridercraft:apollogeist",
        "kamenridercraft:bakeneko",
        "kamenridercraft:claydoll_dopant",
        "kamenridercraft:dark_ghost",
        "kamenridercraft:dark_necrom",
        "kamenridercraft:decade_violent",
        "kamenridercraft:destron_combatman",
        "kamenridercraft:el_of_the_water",
        "kamenridercraft:foundation_x_masquerade",
        "kamenridercraft:gamel_mob",
        "kamenridercraft:gamma_commandos",
        "kamenridercraft:gremlin_phantom",
        "kamenridercraft:kabuki",
        "kamenridercraft:kazari_mob",
        "kamenridercraft:kyoryu_greeed_mob",
        "kamenridercraft:mage_footsoldier",
        "kamenridercraft:masquerade",
        "kamenridercraft:medusa_phantom",
        "kamenridercraft:mezool_mob",
        "kamenridercraft:mirror_rider",
        "kamenridercraft:moose_fangire",
        "kamenridercraft:n_daguva_zeba",
        "kamenridercraft:n_daguza_zeba",
        "kamenridercraft:nazca_dopant",
        "kamenridercraft:necrom",
        "kamenridercraft:odin",
        "kamenridercraft:pantheras_luteus",
        "kamenridercraft:phoenix_phantom",
        "kamenridercraft:riotrooper",
        "kamenridercraft:shocker_combatman",
        "kamenridercraft:shocker_greeed_mob",
        "kamenridercraft:smilodon_dopant",
        "kamenridercraft:terror_dopant",
        "kamenridercraft:uva_mob",
        "kamenridercraft:weather_dopant",
        "kamenridercraft:wiseman",
        "kamenridercraft:yummy_mob",
        "kamenridercraft:zu_gumun_ba",
    };

    /** 冠军可装备的腰带候选 */
    private static final String[] POPULAR_BELTS = {
        "arcle", "alter_ring", "v_buckle_ryuki", "faiz_driver", "blay_buckle",
        "hibikidriver_belt", "kabuto_zecter", "den_o_belt", "kivadriver",
        "decadriver", "wdriver", "ooodriver", "fourze_driver", "wizardriver",
        "sengoku_driver_gaim", "drivedriver", "ghost_driver", "gamer_driver_ex_aid",
        "build_driver", "ziku_driver_zi_o", "hiden_zero_one_driver", "seiken_swordriver_saber",
        "revice_driver", "desire_driver_geats", "gotchardriver", "alchemisdriver",
    };

    /**
     * 装甲套装：belt, head, chest, legs
     * 每个套装含腰带+全套盔甲
     */
    private static final String[][] POPULAR_SETS = {
        {"arcle",             "kuugahead",         "kuugatroso",        "kuugalegs"},       // 空我
        {"alter_ring",        "agitohead",         "agitotroso",        "agitolegs"},       // 亚极陀
        {"v_buckle_ryuki",    "ryukihead",         "ryukitroso",        "ryukilegs"},       // 龙骑
        {"faiz_driver",       "faizhead",          "faiztroso",         "faizlegs"},        // 555
        {"blay_buckle",       "bladehead",         "bladetroso",        "bladelegs"},       // 剑
        {"hibikidriver_belt", "hibikihead",        "hibikitroso",       "hibikilegs"},      // 响鬼
        {"den_o_belt",        "den_ohead",         "den_otroso",        "den_olegs"},       // 电王
        {"kabuto_zecter",     "kabutohead",        "kabutotroso",       "kabutolegs"},      // Kabuto
        {"kivadriver",        "kivahead",          "kivatroso",         "kivalegs"},        // Kiva
        {"wdriver",           "whead",             "wtroso",            "wlegs"},           // W
        {"decadriver",        "decadehead",        "decadetroso",       "decadelegs"},      // Decade
        {"ooodriver",         "ooohead",           "oootroso",          "ooolegs"},         // OOO
        {"fourze_driver",     "fourze_head",       "fourze_troso",      "fourze_legs"},     // Fourze
        {"wizardriver",       "wizard_head",       "wizard_troso",      "wizard_legs"},     // Wizard
        {"sengoku_driver_gaim","gaimhead",         "gaimtroso",         "gaimlegs"},        // Gaim
        {"drivedriver",       "drive_head",        "drive_troso",       "drive_legs"},      // Drive
        {"ghost_driver",      "ghost_head",        "ghost_troso",       "ghost_legs"},      // Ghost
        {"gamer_driver_ex_aid","ex_aidhead",       "ex_aidtroso",       "ex_aidlegs"},      // Ex-Aid
        {"build_driver",      "buildhead",         "buildtroso",        "buildlegs"},       // Build
        {"ziku_driver_zi_o",  "zi_o_head",         "zi_o_troso",        "zi_o_legs"},       // Zi-O
    };

    /** 凭证/稀有物品掉落库 */
    private static final String[][] RARE_DROPS = {
        // 空我系
        {"kuuga_ultimate", "kuuga_rising_ultimate", "kuuga_super_rising_ultimate", "n_daguva_zeba_ultimate"},
        // 亚极陀系
        {"agito_shining", "agito_burning", "agito_miracle", "exceed_gills"},
        // W系
        {"xtreme_memory", "cyclone_cyclone_memory", "joker_joker_memory", "prism_memory"},
        // Decade系
        {"k_touch", "decade_complete_card", "decade_violent_emotion_card", "complete_card_decade_21"},
        // OOO系
        {"tajaspinner", "purple_medals_sealed", "medagaburyu", "goda_ooodriver"},
        // Ex-Aid系
        {"hyper_muteki_gashat", "maximum_mighty_x_gashat", "mighty_brothers_xx_gashat", "mighty_novel_x_gashat"},
        // Build系
        {"genius_full_bottle", "dragon_magma_full_bottle", "unfinished_genius_full_bottle", "evol_x_full_bottle"},
        // Zi-O系
        {"grand_zi_o_ridewatch", "ohma_zi_o_ridewatch", "zi_o_trinity_ridewatch", "geiz_majesty_ridewatch"},
    };

    /** 缓存 */
    private static final List<Item> VALID_BELTS = new ArrayList<>();
    /**
     * Holds only sets whose four items all resolved. Index 0 goes to FEET, 1 to HEAD, 2 to CHEST
     * and 3 to LEGS when equipped.
     */
    private static final List<Item[]> VALID_SETS = new ArrayList<>(); // each: {belt, head, chest, legs}
    /** 缓存的 championWhitelist 集合（含 config 中已有的 + 本次自动添加的） */
    private static final Set<String> CHAMPION_WHITELIST_CACHE = ConcurrentHashMap.newKeySet();

    /** 缓存的 KRC mob registry ID 集合，供快速查询 */
    private static final Set<String> KRC_MOB_IDS = Set.of(KRC_MOBS);
    /**
     * Exact match on the full registry ID string with its namespace, e.g. "kamenridercraft:odin".
     */
    public static boolean isKrcMobTypeId(String typeId) { return KRC_MOB_IDS.contains(typeId); }

    /**
     * init runs its body at most once. active stays false when the attachment class is missing,
     * which makes championOf return null in every case.
     */
    private static boolean initialized = false;
    private static boolean active;
    /**
     * Resolved once in init and left null when detection fails.
     */
    private static Method GET_DATA;

    private MobChampionsLink() {}

    /**
     * Listeners are added only after the class lookup succeeds, so without the champion mod no
     * handler runs and the config file is never touched. The setup listener goes on the mod bus;
     * spawn and drop listeners go on NeoForge.EVENT_BUS.
     */
    public static void init(IEventBus modBus) {
        if (initialized) return;
        initialized = true;

        try {
            Class.forName(MC_ATTACHMENT);
            GET_DATA = Class.forName(MC_ATTACHMENT).getMethod("getData", Entity.class);
            active = true;
        } catch (Throwable t) {
            LOGGER.info("[GH-LJ-MC] Mob Champions not installed, skip link.");
            return;
        }

        modBus.addListener(MobChampionsLink::onCommonSetup);
        NeoForge.EVENT_BUS.addListener(MobChampionsLink::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(MobChampionsLink::onLivingDrops);
        LOGGER.info("[GH-LJ-MC] Mob Champions detected, config + runtime equipment link active.");
    }

    // ==================== 启动时缓存物品 + 修改 config 文件 ====================

    private static void onCommonSetup(FMLCommonSetupEvent event) {
        // Deferred with enqueueWork so registry lookups and file edits run on the main thread
        // after setup. Item IDs must already be registered for item() to resolve them.
        event.enqueueWork(() -> {
            // 缓存腰带
            for (String name : POPULAR_BELTS) {
                Item item = item(name);
                // The item registry returns AIR for an unknown ID rather than null, so both are
                // filtered. A missing belt is skipped without logging.
                if (item != null && item != Items.AIR) VALID_BELTS.add(item);
            }

            // 缓存套装
            for (String[] ids : POPULAR_SETS) {
                Item belt = item(ids[0]);
                Item head = item(ids[1]);
                Item chest = item(ids[2]);
                Item legs = item(ids[3]);
                // A set is kept only if all four pieces resolve. A single missing piece drops the
                // whole set and logs which piece failed.
                if (belt != null && belt != Items.AIR
                        && head != null && head != Items.AIR
                        && chest != null && chest != Items.AIR
                        && legs != null && legs != Items.AIR) {
                    VALID_SETS.add(new Item[]{belt, head, chest, legs});
                } else {
                    LOGGER.warn("[GH-LJ-MC] Full set skipped ({}): belt={}, head={}, chest={}, legs={}",
                        ids[0],
                        belt == null ? "null" : (belt == Items.AIR ? "AIR" : "ok"),
                        head == null ? "null" : (head == Items.AIR ? "AIR" : "ok"),
                        chest == null ? "null" : (chest == Items.AIR ? "AIR" : "ok"),
                        legs == null ? "null" : (legs == Items.AIR ? "AIR" : "ok"));
                }
            }

            LOGGER.info("[GH-LJ-MC] Cached {} belts, {} full sets.", VALID_BELTS.size(), VALID_SETS.size());

            // ====== 直接修改 Mob Champions config 文件 ======
            try {
                Path configPath = FMLPaths.CONFIGDIR.get().resolve("mobchampions-common.toml");
                // Without the file nothing is written and CHAMPION_WHITELIST_CACHE keeps its
                // previous contents (empty at first setup), so only KRC_MOB_IDS gates runtime
                // equipping.
                if (!Files.exists(configPath)) {
                    LOGGER.warn("[GH-LJ-MC] Config file not found: " + configPath);
                    return;
                }

                String content = Files.readString(configPath, StandardCharsets.UTF_8);
                boolean modified = false;

                // 1) 添加 KRC mob 到 championWhitelist
                String newContent = appendToListField(content, "championWhitelist", KRC_MOBS);
                if (newContent != null) {
                    content = newContent;
                    modified = true;
                }

                // 2) 移除 armorList 中的 KRC 装甲条目
                String newArmor = mergeKrcArmorEntries(content, "armorList", new String[]{});
                // Called with an empty array, so this merge only strips existing kamenridercraft
                // entries from armorList and adds nothing.
                if (newArmor != null) {
                    content = newArmor;
                    modified = true;
                }

                // The file is rewritten only when a list actually changed. A later launch that
                // already has every mob listed and no kamenridercraft armor leaves it untouched.
                if (modified) {
                    Files.writeString(configPath, content, StandardCharsets.UTF_8);
                    LOGGER.info("[GH-LJ-MC] Config file updated: KRC mobs + armor written to mobchampions-common.toml");

                    // 清除 Mob Champions 的 ConfigValue 缓存，确保下次访问重新读文件
                    clearConfigCaches();
                } else {
                    LOGGER.info("[GH-LJ-MC] Config already contains KRC entries, no change needed.");
                }

                // 读取 championWhitelist，缓存到内存（用于运行时 fallback 判断）
                CHAMPION_WHITELIST_CACHE.clear();
                // Parsed from the in-memory content after the edits above, so auto-added mob IDs
                // are included. Only double quotes are stripped from entries.
                Matcher wMatch = Pattern.compile(
                    "(?m)^\\s*championWhitelist\\s*=\\s*\\[([^\\]]*)\\]").matcher(content);
                if (wMatch.find()) {
                    for (String entry : wMatch.group(1).split(",")) {
                        entry = entry.trim().replace("\"", "");
                        if (!entry.isEmpty()) CHAMPION_WHITELIST_CACHE.add(entry);
                    }
                }
                LOGGER.info("[GH-LJ-MC] Cached {} champion whitelist entries.", CHAMPION_WHITELIST_CACHE.size());
            } catch (Throwable t) {
                // Any failure in the file steps is logged and swallowed. The item caches filled
                // earlier stay usable.
                LOGGER.error("[GH-LJ-MC] Failed to update config file", t);
            }
        });
    }

    /** 向 TOML 中现有的 list 字段追加缺少的值 */
    private static String appendToListField(String content, String fieldName, String[] values) {
        // 格式: \s*fieldName\s*=\s*\[ 内容 \]
        // 多行模式避免替换注释中的同名字段
        String pattern = "(?m)^(\\s*" + fieldName + "\\s*=\\s*)\\[([^\\]]*)\\]";
        // Only the first matching line start is edited. The bracket group runs to the first ']',
        // so a list spread over several lines still matches as one.
        Matcher m = Pattern.compile(pattern).matcher(content);
        if (!m.find()) return null;

        String prefix = m.group(1);
        String innerContent = m.group(2);

        // 解析已有 entries
        List<String> entries = new ArrayList<>();
        // Entries keep their quotes, so membership is an exact text compare: a value is added as
        // "\"ns:id\"" only if that exact quoted form is absent.
        for (String entry : innerContent.split(",")) {
            entry = entry.trim();
            if (!entry.isEmpty()) entries.add(entry);
        }

        boolean added = false;
        for (String value : values) {
            String quoted = "\"" + value + "\"";
            if (!entries.contains(quoted)) {
                entries.add(quoted);
                added = true;
            }
        }

        // null means unchanged, which the caller uses to decide whether to rewrite the file.
        if (!added) return null;

        // Example: `championWhitelist = ["minecraft:zombie"]` with values {"minecraft:zombie",
        // "kamenridercraft:odin"} becomes `championWhitelist = ["minecraft:zombie",
        // "kamenridercraft:odin"]`. Text before and after the match is kept as is.
        String newList = prefix + "[" + String.join(", ", entries) + "]";
        return content.substring(0, m.start()) + newList + content.substring(m.end());
    }

    /**
     * 合并 KRC 装甲到 armorList：
     * 移除旧的 kamenridercraft 条目，保留其他 mod 的装甲，再加入传入的装甲条目。
     */
    private static String mergeKrcArmorEntries(String content, String fieldName, String[] krcArmors) {
        String pattern = "(?m)^(\\s*" + fieldName + "\\s*=\\s*)\\[([^\\]]*)\\]";
        Matcher m = Pattern.compile(pattern).matcher(content);
        if (!m.find()) return null;

        String prefix = m.group(1);
        String innerContent = m.group(2);

        // 解析现有条目，过滤掉所有 kamenridercraft 条目
        List<String> entries = new ArrayList<>();
        boolean hadKrc = false;
        for (String entry : innerContent.split(",")) {
            entry = entry.trim();
            if (entry.isEmpty()) continue;
            // Any entry containing the namespace prefix is dropped, whatever else it holds. hadKrc
            // records that a removal happened so the caller still rewrites the file.
            if (entry.contains("kamenridercraft:")) { hadKrc = true; continue; }
            entries.add(entry);
        }

        // 添加最终 KRC 装甲条目
        boolean added = false;
        for (String armor : krcArmors) {
            String quoted = "\"" + armor + "\"";
            if (!entries.contains(quoted)) { entries.add(quoted); added = true; }
        }

        // Returns null only when nothing was removed and nothing was added. For example, ["a:x",
        // "kamenridercraft:y"] with no armors becomes ["a:x"].
        if (!hadKrc && !added) return null;

        String newList = prefix + "[" + String.join(", ", entries) + "]";
        return content.substring(0, m.start()) + newList + content.substring(m.end());
    }

    // ==================== 清除 ConfigValue 缓存 ====================

    private static void clearConfigCaches() {
        try {
            Class<?> commonClass = Class.forName(MC_CONFIG_COMMON);
            Field commonField = Class.forName(MC_CONFIG).getDeclaredField("COMMON");
            commonField.setAccessible(true);
            // COMMON is read as a static field through a null receiver. A null value means nothing
            // is cleared.
            Object common = commonField.get(null);
            if (common == null) return;

            // 清除白名单/装甲/武器的 ConfigValue 缓存
            String[] cacheFields = {"championWhitelistMobs", "armors", "weapons"};
            for (String fieldName : cacheFields) {
                // Each field is tried on its own, so a missing field or missing clearCache method
                // skips only that field.
                try {
                    Field f = commonClass.getDeclaredField(fieldName);
                    f.setAccessible(true);
                    Object cv = f.get(common);
                    if (cv != null) {
                        // clearCache is looked up on the value's runtime class with getMethod, so
                        // it must be public there.
                        cv.getClass().getMethod("clearCache").invoke(cv);
                    }
                } catch (Throwable ignored) {}
            }
            LOGGER.info("[GH-LJ-MC] ConfigValue caches cleared.");
        } catch (Throwable t) {
            LOGGER.warn("[GH-LJ-MC] Could not clear config caches: " + t.getMessage());
        }
    }

    // ==================== Reflection helpers ====================

    private static Object championOf(LivingEntity entity) {
        if (!active || GET_DATA == null) return null;
        try {
            // getData is invoked with a null receiver. An empty Optional, any reflection failure
            // or an inactive link all map to null, which callers read as "not a champion".
            Optional<?> opt = (Optional<?>) GET_DATA.invoke(null, entity);
            return opt.isPresent() ? opt.get() : null;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String rankName(Object data) {
        try {
            // The rank's enum constant name serves as the rank string. A non-enum result or any
            // failure falls back to "COMMON", which takes the default branch in both chance
            // tables.
            Object rank = data.getClass().getMethod("getRank").invoke(data);
            if (rank instanceof Enum<?> e) return e.name();
        } catch (Throwable ignored) {}
        return "COMMON";
    }

    private static Item item(String path) {
        return BuiltInRegistries.ITEM.get(
            ResourceLocation.fromNamespaceAndPath("kamenridercraft", path));
    }

    private static <T> T pick(List<T> list) {
        // Callers check that the list is non-empty first, since an empty list would make nextInt
        // throw.
        return list.get(ThreadLocalRandom.current().nextInt(list.size()));
    }

    private static void equipCached(LivingEntity entity, EquipmentSlot slot, Item item) {
        entity.setItemSlot(slot, new ItemStack(item));
        // A drop chance of 0 keeps this gear out of the death loot. Only Mob subclasses expose
        // drop chances.
        if (entity instanceof Mob mob) mob.setDropChance(slot, 0.0f);
    }

    // ==================== Runtime equipment ====================

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only server-side Monster instances are considered. typeId is the registry key string,
        // such as "kamenridercraft:odin".
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof Monster monster)) return;
        CompoundTag pData = monster.getPersistentData();
        String typeId = BuiltInRegistries.ENTITY_TYPE
            .getKey(monster.getType()).toString();

        // KRC mob 或已在 championWhitelist 中的 mob 走检测路径
        if (!KRC_MOB_IDS.contains(typeId) && !CHAMPION_WHITELIST_CACHE.contains(typeId)) return;
        // The flag is saved with the entity, so a monster joining a level again after a reload is
        // not equipped twice.
        if (pData.getBoolean(EQUIPPED_TAG)) return;

        Object data = championOf(monster);
        if (data == null) return;

        // The flag is set before equipping, so a champion is handled once even when both caches
        // are empty and nothing is given.
        pData.putBoolean(EQUIPPED_TAG, true);
        String rank = rankName(data);

        // 腰带
        if (!VALID_BELTS.isEmpty()) {
            Item belt = pick(VALID_BELTS);
            equipCached(monster, EquipmentSlot.FEET, belt);
            LOGGER.info("[GH-LJ-MC] Champion {} ({}) equipped belt: {}",
                typeId, rank, BuiltInRegistries.ITEM.getKey(belt));
        }

        // 全套装甲，概率由稀有度决定
        if (!VALID_SETS.isEmpty() && ThreadLocalRandom.current().nextFloat() < fullSetChance(rank)) {
            Item[] set = pick(VALID_SETS);
            // The set's own belt overwrites the random belt already placed in FEET, so a full-set
            // champion always wears the matching belt.
            equipCached(monster, EquipmentSlot.FEET, set[0]);
            equipCached(monster, EquipmentSlot.HEAD, set[1]);
            equipCached(monster, EquipmentSlot.CHEST, set[2]);
            equipCached(monster, EquipmentSlot.LEGS, set[3]);
            pData.putBoolean(FULL_SET_TAG, true);
            LOGGER.info("[GH-LJ-MC] Champion {} ({}) equipped FULL SET: {} ({} + {} + {})",
                typeId, rank, set[0],
                set[1], set[2], set[3]);
        }
    }

    private static float fullSetChance(String rank) {
        return switch (rank) {
            case "UNCOMMON" -> 0.35f;
            case "RARE", "EPIC", "LEGENDARY" -> 0;  // 高稀有度不装备全套
            default -> 0.30f;
        };
    }

    // ==================== Rare drops ====================

    @SubscribeEvent
    public static void onLivingDrops(LivingDropsEvent event) {
        LivingEntity entity = event.getEntity();
        Object data = championOf(entity);
        if (data == null) return;

        String rank = rankName(data);
        Random random;
        try {
            // The champion data's own Random is used when getRandom exists and returns a
            // java.util.Random. Any failure, including a failed cast, falls back to a fresh
            // Random.
            random = (Random) data.getClass().getMethod("getRandom").invoke(data);
        } catch (Throwable t) {
            random = new Random();
        }

        double chance = switch (rank) {
            case "UNCOMMON" -> 0.10;
            case "RARE" -> 0.25;
            case "EPIC" -> 0.60;
            case "LEGENDARY" -> 1.00;
            default -> 0.05;
        };

        // Drops happen when nextDouble is below chance. A RARE champion rolling 0.20 drops and one
        // rolling 0.30 does not. LEGENDARY at 1.00 always passes because nextDouble is below 1.
        if (random.nextDouble() >= chance) return;

        // LEGENDARY gives 1 or 2 items, other ranks exactly 1. One series pool is chosen per death
        // and each item is drawn from it independently, so the same item can repeat.
        int count = "LEGENDARY".equals(rank) ? 1 + random.nextInt(2) : 1;
        String[] pool = RARE_DROPS[ThreadLocalRandom.current().nextInt(RARE_DROPS.length)];
        for (int i = 0; i < count; i++) {
            Item drop = item(pool[ThreadLocalRandom.current().nextInt(pool.length)]);
            // Unresolved IDs come back as AIR and are skipped, so a death may add fewer items than
            // count. Each drop spawns at the entity's position.
            if (drop != null && drop != Items.AIR) {
                event.getDrops().add(new ItemEntity(
                    entity.level(), entity.getX(), entity.getY(), entity.getZ(), new ItemStack(drop)));
            }
        }
    }
}
