/*
 * Loot function that, on a server level, may spawn entities near the loot origin without changing
 * the dropped stack. A data-driven codec builds it from an optional single id or a pool of ids,
 * plus chance, count and radius. apply rolls the chance and picks how many to spawn. For each
 * spawn it draws an id from the pool and hands registered types to spawnOne, which finds a
 * standing spot, places the entity, clears its persistence flag by reflection and registers it
 * with LittleJoysAddonMod. Spawning stops once LittleJoysAddonMod.LINKED_MOBS reaches
 * LittleJoysAddonMod.MAX_LINKED_MOBS.
 */
package com.example.generichenshin.littlejoys;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.functions.LootItemFunction;
import net.minecraft.world.level.storage.loot.functions.LootItemFunctionType;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 自定义掉落函数：在掉落点（ORIGIN）附近按概率生成实体，并登记为联动实体。
 *
 * <p>字段：
 * <ul>
 *   <li>{@code mob} : 生成实体的 ResourceLocation。单一类型用法时填这个</li>
 *   <li>{@code mobs} : 可选，多实体随机挑选池（盖过 mob）</li>
 *   <li>{@code chance} : 0.0-1.0 触发概率，默认 1.0</li>
 *   <li>{@code count} : 单次触发最多生成几只（随机 1~count），默认 1</li>
 *   <li>{@code radius} : 以事件点为中心的水平随机半径（格），默认 3</li>
 * </ul>
 *
 * <p>函数本身不改动物品 —— 实体会直接 {@code addFreshEntity} 到世界，物品照常掉落。
 */
public class SpawnRiderMobFunction implements LootItemFunction {
    private static final Logger LOGGER = LoggerFactory.getLogger("generic_henshin_littlejoys");

    /**
     * Missing keys take the listed defaults, and the getter wraps the nullable mob back into an
     * Optional so a decoded function encodes back to the same fields.
     */
    public static final MapCodec<SpawnRiderMobFunction> CODEC = RecordCodecBuilder.mapCodec(inst -> inst.group(
            ResourceLocation.CODEC.optionalFieldOf("mob").forGetter(f -> Optional.ofNullable(f.mob)),
            ResourceLocation.CODEC.listOf().optionalFieldOf("mobs", List.of()).forGetter(f -> f.mobs),
            Codec.FLOAT.optionalFieldOf("chance", 1.0f).forGetter(f -> f.chance),
            Codec.INT.optionalFieldOf("count", 1).forGetter(f -> f.count),
            Codec.FLOAT.optionalFieldOf("radius", 3.0f).forGetter(f -> f.radius)
    ).apply(inst, SpawnRiderMobFunction::new));

    /**
     * Null when the "mob" key is absent, and only consulted when mobs is empty.
     */
    private final ResourceLocation mob;
    private final List<ResourceLocation> mobs;
    private final float chance;
    private final int count;
    private final float radius;

    public SpawnRiderMobFunction(Optional<ResourceLocation> mob, List<ResourceLocation> mobs,
                                 float chance, int count, float radius) {
        this.mob = mob.orElse(null);
        this.mobs = mobs;
        this.chance = chance;
        this.count = count;
        this.radius = radius;
    }

    @Override
    public ItemStack apply(ItemStack stack, LootContext context) {
        // Non-server levels get the stack back untouched, since spawning needs a ServerLevel.
        if (!(context.getLevel() instanceof ServerLevel level)) return stack;
        Vec3 origin = context.getParamOrNull(LootContextParams.ORIGIN);
        if (origin == null) {
            LOGGER.warn("spawn_rider_mob: LootContext 无 ORIGIN 参数，无法定位刷怪点，跳过（物品仍正常掉落）");
            return stack;
        }
        // nextFloat lies in [0, 1), so chance 1.0 always passes, 0 never does, and 0.25 passes
        // about one roll in four.
        if (level.random.nextFloat() >= chance) return stack;

        // 决定候选 pool：优先用 mobs 列表，否则用单个 mob
        List<ResourceLocation> choices = !mobs.isEmpty() ? mobs
                : (mob != null ? List.of(mob) : List.of());
        if (choices.isEmpty()) {
            LOGGER.warn("spawn_rider_mob: 既没有 mob 也没有 mobs，跳过");
            return stack;
        }

        // Example: count 3 gives nextInt(3) in 0..2, so 1 to 3 spawns, while count 0 or negative
        // is clamped to nextInt(1), giving exactly 1. The loop rechecks the linked-mob cap before
        // each spawn, so a roll can produce fewer than actualCount.
        int actualCount = Math.max(1, 1 + level.random.nextInt(Math.max(1, count)));
        // 联动实体总数达到 5 只后不再生成
        for (int i = 0; i < actualCount && LittleJoysAddonMod.LINKED_MOBS.size() < LittleJoysAddonMod.MAX_LINKED_MOBS; i++) {
            // Each iteration draws independently, so the same id can be picked more than once.
            ResourceLocation pick = choices.get(level.random.nextInt(choices.size()));
            // 实体没注册就跳（防 KRC 没装但 JSON 误用）
            if (!BuiltInRegistries.ENTITY_TYPE.containsKey(pick)) {
                LOGGER.warn("spawn_rider_mob: 实体类型 '{}' 未注册（KRC 未装或 ID 错误），跳过", pick);
                continue;
            }
            // The containsKey check above means get is only reached for ids present in the
            // registry.
            spawnOne(level, origin, BuiltInRegistries.ENTITY_TYPE.get(pick), radius);
        }
        return stack;
    }

    /**
     * 在 origin 水平半径 radius 内随机取一列，向上找到空气格和有落脚点的站立位后
     * 生成一个 type 实体，并登记为联动实体。
     */
    private static void spawnOne(ServerLevel level, Vec3 origin, EntityType<?> type, float radius) {
        // The float radius is truncated before doubling: radius 3 gives nextInt(7) minus 3, an
        // offset of -3..3 blocks, and radius 2.7 gives -2..2.
        int x = Mth.floor(origin.x) + level.random.nextInt((int) radius * 2 + 1) - (int) radius;
        int z = Mth.floor(origin.z) + level.random.nextInt((int) radius * 2 + 1) - (int) radius;
        // The search starts at the origin's block height and only moves upward, never down.
        int y = Mth.floor(origin.y);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, y, z);
        // 向上找最多 24 格找到一个空气位
        boolean foundAir = false;
        for (int i = 0; i < 24; i++) {
            if (level.getBlockState(pos).isAir()) { foundAir = true; break; }
            pos.move(Direction.UP);
        }
        if (!foundAir) {
            LOGGER.warn("spawn_rider_mob: 事件点 {} 附近 24 格内找不到空气位，跳过刷怪", origin);
            return;
        }
        // 再往上找直到找到"当前格空气 + 下方非空气"的站立位（保证脚下有落脚点）
        for (int i = 0; i < 24; i++) {
            // Continues from the first air block, and if no air-over-non-air spot appears within
            // 24 more steps, the entity is still placed at the last position reached.
            BlockState here = level.getBlockState(pos);
            BlockState below = level.getBlockState(pos.below());
            if (here.isAir() && !below.isAir()) break;
            pos.move(Direction.UP);
        }
        // create may return null for a type, in which case the spawn is skipped and nothing is
        // registered.
        Entity entity = type.create(level);
        if (entity == null) {
            LOGGER.warn("spawn_rider_mob: 无法创建实体 '{}'", type.getDescriptionId());
            return;
        }
        // Centres the entity on the block with a random yaw and zero pitch before it enters the
        // world.
        entity.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                level.random.nextFloat() * 360f, 0f);
        level.addFreshEntity(entity);
        // 标记为 persistenceRequired = false，允许 MC 自然 despawn
        if (entity instanceof Mob mob) {
            // The field is private on Mob, so it is opened with setAccessible, and any error from
            // the lookup or the write falls to the catch below.
            try {
                Field f = Mob.class
                        .getDeclaredField("persistenceRequired");
                f.setAccessible(true);
                f.setBoolean(mob, false);
            } catch (Throwable ignored) {
                // 反射失败时忽略，保持实体默认状态
            }
        }
        // 加入联动登记表
        LittleJoysAddonMod.registerLinkedMob(entity);
        LOGGER.debug("spawn_rider_mob: 已在 {} 生成 '{}'", pos, type.getDescriptionId());
    }

    @Override
    public LootItemFunctionType<? extends LootItemFunction> getType() {
        // Ties this function to the type registered in LittleJoysLootFunctions.
        return LittleJoysLootFunctions.SPAWN_RIDER_MOB.get();
    }

    @Override
    public List<LootItemCondition> getConditions() {
        // No conditions are attached, so apply's chance roll is the only gate.
        return List.of();
    }
}
