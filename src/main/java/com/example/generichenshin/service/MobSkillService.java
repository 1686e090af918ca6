/*
 * Decides whether a simple class name marks a Rider Mob, by exact match against a fixed name set
 * or else by the name ending in SummonEntity.
 */
package com.example.generichenshin.service;

import java.util.Set;

/**
 * 判断一个生物是否属于相关 mod 的"Rider Mob"（含变身形态、召唤体等）。
 */
public final class MobSkillService {

    private MobSkillService() {}

    /**
     * Takes a simple name without the package, so a class of that name from any package matches,
     * and null returns false instead of throwing. For example, "FooSummonEntity" is not in the set
     * but passes the suffix check, while "SummonEntities" fails both tests.
     */
    public static boolean isRiderMobClassName(String simpleClassName) {
        if (simpleClassName == null) return false;
        if (RIDER_MOB_CLASS_NAMES.contains(simpleClassName)) return true;
        // 字符串后缀兜底：所有 *SummonEntity 都视为 Rider Mob
        return simpleClassName.endsWith("SummonEntity");
    }

    /**
     * Lookups are exact and case-sensitive, and Set.of throws at class load if any name appears
     * twice. Entries such as RiderSummonEntity and ZeinSummonEntity would already match the suffix
     * rule.
     */
    private static final java.util.Set<String> RIDER_MOB_CLASS_NAMES = java.util.Set.of(
        "AbaddonCommanderEntity",
        "AbaddonEntity",
        "ArcEntity",
        "ArkZeroEntity",
        "BarlckxsEntity",
        "BitterGavvEntity",
        "BuildEntity",
        "CaliburEntity",
        "CariesEntity",
        "CaucasusEntity",
        "CoreEntity",
        "CronusEntity",
        "DarkDriveEntity",
        "DarkGhostEntity",
        "DarkNecromEntity",
        "DecadeViolentEntity",
        "DoradoEntity",
        "DreadEntity",
        "DukeEntity",
        "DurendalEntity",
        "EdenEntity",
        "EldEntity",
        "EndRiderEntity",
        "EnemySummonEntity",
        "EvilEntity",
        "EvolEntity",
        "FaizEntity",
        "FalchionEntity",
        "GaohEntity",
        "GazerEntity",
        "GingaEntity",
        "Glare2Entity",
        "GlareEntity",
        "GodaEntity",
        "GreaseEntity",
        "HorobiEntity",
        "IkazuchiEntity",
        "JinEntity",
        "KabukiEntity",
        "KillbusEntity",
        "MadRogueEntity",
        "MarikaEntity",
        "MirrorRiderEntity",
        "MuezEntity",
        "NakiEntity",
        "NecromEntity",
        "OdinEntity",
        "OrgaEntity",
        "ParaDxEntity",
        "PoweredUpCoreEntity",
        "RideplayerEntity",
        "SabelaEntity",
        "ShinNo0Entity",
        "ShockerRidersEntity",
        "SigurdEntity",
        "SolomonEntity",
        "SorcererEntity",
        "StoriousRiderEntity",
        "WisemanEntity",
        "WozEntity",
        "ZaiaEntity",
        "ZamonasEntity",
        "ZangetsuShinEntity",
        "ZeinEntity",
        "ZonjisEntity",
        "JyamatoRiderEntity",
        "GmRiderEntity",
        "KnightSoldierEntity",
        "RiderSummonEntity",
        "LegendarySummonEntity",
        "CompleteSummonEntity",
        "GrandSummonEntity",
        "DecadeArmorExAidEntity",
        "ParaDXSummonEntity",
        "ZeinSummonEntity");
}
