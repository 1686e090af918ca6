/*
 * Looks up KRC's attachment types, its kickHit method and its electric spark particle by
 * reflection and caches them. The wrappers below log failures and return default values instead of
 * throwing. The other methods depend on the fields that ensureInit fills, so callers check its
 * result or isAvailable first.
 */
package com.example.generichenshin.kabuto;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Method;
import java.util.function.Supplier;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.entity.LivingEntity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KRC 甲斗资源访问 ——【反射】层。
 *
 * <p>本类集中管理反射缓存，由 {@code ensureInit()} 只初始化一次。</p>
 *
 * <p>覆盖的 KRC 资源：</p>
 * <ul>
 *   <li>{@code AttachmentTypes.USED_ABILITY} / {@code AttachmentTypes.ABILITY_TICK}（public field）
 *       —— 通过 IAttachmentHolder#getData / #setData 读写。</li>
 *   <li>{@code AbilityHitProcessing.kickHit(attacker, target, kickType)}</li>
 *   <li>{@code ModParticles.ELECTRIC_SPARK_PARTICLES.get()}</li>
 * </ul>
 */
public final class KrcKabutoCompat {
    private KrcKabutoCompat() {}

    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_kabuto");

    /**
     * tried makes the setup run at most once whatever the outcome. available is true only when
     * both attachments, the handle and the particle were all found.
     */
    private static boolean tried = false;
    private static boolean available = false;

    /** AttachmentTypes.USED_ABILITY。 */
    private static Supplier<?> USED_ABILITY = null;
    /** AttachmentTypes.ABILITY_TICK。 */
    private static Supplier<?> ABILITY_TICK = null;

    /** AbilityHitProcessing.kickHit(caster, target, kickType) 的 MethodHandle。 */
    private static MethodHandle KICK_HIT_HANDLE = null;

    /** ModParticles.ELECTRIC_SPARK_PARTICLES 的 get() 结果。 */
    private static SimpleParticleType ELECTRIC_SPARK = null;

    /** 幂等初始化：一次定位 → 反射绑定 + 粒子缓存。 */
    public static boolean ensureInit() {
        if (tried) return available;
        tried = true;
        try {
            Class<?> at = Class.forName("com.kelco.kamenridercraft.attachments.AttachmentTypes");
            java.lang.reflect.Field f1 = at.getField("USED_ABILITY");
            java.lang.reflect.Field f2 = at.getField("ABILITY_TICK");
            // The fields are static, hence get(null). A value that is not a Supplier throws here
            // and ends in the catch.
            USED_ABILITY = (Supplier<?>) f1.get(null);
            ABILITY_TICK = (Supplier<?>) f2.get(null);

            Class<?> ahp = Class.forName("com.kelco.kamenridercraft.abilities.hit_handling.AbilityHitProcessing");
            Method kickHitMethod = ahp.getMethod("kickHit",
                    LivingEntity.class,
                    LivingEntity.class,
                    String.class
            );
            // unreflect on the static method yields a handle taking (LivingEntity, LivingEntity,
            // String), which matches the call in applyKabutoKickHit.
            KICK_HIT_HANDLE = MethodHandles.lookup()
                    .unreflect(kickHitMethod);

            // 取粒子注册项，并通过其 get() 得到粒子类型
            Class<?> mp = Class.forName("com.kelco.kamenridercraft.particle.ModParticles");
            java.lang.reflect.Field rf = mp.getField("ELECTRIC_SPARK_PARTICLES");
            Object raw = rf.get(null);
            if (raw != null) {
                // The registry entry's get() is called reflectively because its class is only
                // known at run time. A result that is not a SimpleParticleType leaves
                // ELECTRIC_SPARK null, which makes available false.
                Object particle = raw.getClass().getMethod("get").invoke(raw);
                if (particle instanceof SimpleParticleType spt) ELECTRIC_SPARK = spt;
            }
            available = USED_ABILITY != null && ABILITY_TICK != null
                    && KICK_HIT_HANDLE != null && ELECTRIC_SPARK != null;
            if (available) {
                LOGGER.info("甲斗增强兼容层初始化成功（骑士踢扩展 + 电粒子 + 时停钩子）。");
            } else {
                LOGGER.warn("甲斗增强兼容层初始化不完整：粒子钩子缺失，踢击电粒子将不可用。");
            }
        } catch (Throwable t) {
            LOGGER.warn("甲斗增强兼容层初始化失败，本附属甲斗增强功能停用：{}", t.toString());
            available = false;
        }
        return available;
    }

    public static boolean isAvailable() { return available; }

    /** 读取实体的 USED_ABILITY；失败返回空串。 */
    public static String getUsedAbility(LivingEntity holder) {
        try {
            // The raw Supplier cast lets the untyped field reach getData. A non-String value or
            // any exception yields an empty string.
            Object v = holder.getData((Supplier) USED_ABILITY);
            return v instanceof String s ? s : "";
        } catch (Throwable e) {
            LOGGER.warn("读取 USED_ABILITY 失败（甲斗增强检测停用）：{}", e.toString());
            return "";
        }
    }

    public static boolean isKabutoKickActive(LivingEntity holder) {
        return "kabuto_kick".equals(getUsedAbility(holder));
    }

    public static boolean isClockUpActive(LivingEntity holder) {
        return "clock_up".equals(getUsedAbility(holder));
    }

    /** 写入 ABILITY_TICK，用于快进。 */
    public static boolean setAbilityTick(LivingEntity holder, int value) {
        try {
            holder.setData((Supplier) ABILITY_TICK, Integer.valueOf(value));
            return true;
        } catch (Throwable e) {
            LOGGER.warn("写入 ABILITY_TICK 失败：{}", e.toString());
            return false;
        }
    }

    /**
     * 经反射调用 KRC 的 {@code AbilityHitProcessing.kickHit(caster, target, kickType)}。
     * <p>{@code kickType} 取 {@code "kabuto"} 或 {@code "normal"}。</p>
     */
    public static boolean applyKabutoKickHit(LivingEntity caster, LivingEntity target, String kickType) {
        try {
            // Exceptions thrown inside kickHit are caught too and reported as false.
            KICK_HIT_HANDLE.invoke(caster, target, kickType);
            return true;
        } catch (Throwable e) {
            LOGGER.warn("踢击补伤害调用失败：{}", e.toString());
            return false;
        }
    }

    /**
     * 电磁粒子：KRC 的 {@code ELECTRIC_SPARK_PARTICLES}，未取到时返回 null。
     */
    public static SimpleParticleType getElectricSparkParticle() {
        // This is non-null whenever available is true, since available requires the particle.
        return ELECTRIC_SPARK;
    }
}
