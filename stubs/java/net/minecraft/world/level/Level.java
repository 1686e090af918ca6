// Stand-in for Minecraft's Level: a flat world (stone below y=64) holding entities.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final int GROUND_Y = 64;
    public final RandomSource random = RandomSource.create();
    protected final List<Entity> entities = new ArrayList<>();
    private long gameTime;

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT, TRIGGER }

    public abstract boolean isClientSide();
    public abstract MinecraftServer getServer();
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public long getGameTime() { return gameTime; }
    protected void advanceGameTime() { gameTime++; }

    public BlockState getBlockState(BlockPos pos) { return pos.getY() < GROUND_Y ? BlockState.STONE : BlockState.AIR; }
    public double getGroundHeight(double x, double z) { return GROUND_Y; }

    /** Adds the entity unless EntityJoinLevelEvent is cancelled. */
    public boolean addFreshEntity(Entity entity) {
        entity.setLevel(this);
        EntityJoinLevelEvent event = new EntityJoinLevelEvent(entity, this);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        entities.add(entity);
        return true;
    }

    /** Called by Entity.remove: takes it out and posts EntityLeaveLevelEvent. */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public List<Entity> getAllEntities() { return new ArrayList<>(entities); }

    public Entity getEntity(int id) {
        for (Entity e : entities) if (e.getId() == id) return e;
        return null;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (type.isInstance(e) && e.getBoundingBox().intersects(box)) {
                T t = type.cast(e);
                if (filter.test(t)) out.add(t);
            }
        }
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities) if (e instanceof Player p) out.add(p);
        return out;
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Prints the sound id and position instead of playing it; volume, pitch, source and except
        // are ignored, while Minecraft sends the sound to nearby players other than except.
        if (!isClientSide()) System.out.printf(java.util.Locale.ROOT, "[sound] %s at %.1f %.1f %.1f%n", sound.getLocation(), x, y, z);
    }

    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    /** An explosion: living entities within twice the radius, except its source, take damage that falls off with distance. */
    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
        // The fire flag is dropped, so no fire is ever placed, unlike Minecraft.
        explode(source, x, y, z, radius, interaction);
    }

    public void explode(Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) {
        if (isClientSide()) return;
        // Particles and sound are printed, and interaction is ignored, so no blocks break, unlike
        // Minecraft's BLOCK and TNT modes.
        System.out.printf(java.util.Locale.ROOT, "[particles] minecraft:explosion x1 at %.1f %.1f %.1f%n", x, y, z);
        System.out.printf(java.util.Locale.ROOT, "[sound] minecraft:entity.generic.explode at %.1f %.1f %.1f%n", x, y, z);
        double reach = radius * 2.0;
        if (reach <= 0) return;
        Vec3 center = new Vec3(x, y, z);
        DamageSource damage = source == null ? null : source.damageSources().explosion(source, source);
        for (LivingEntity e : getEntitiesOfClass(LivingEntity.class, new AABB(center, center).inflate(reach), e -> e != source)) {
            double dist = Math.sqrt(e.distanceToSqr(center)) / reach;
            if (dist > 1.0) continue;
            double impact = 1.0 - dist;
            // Minecraft's falloff, but blocks never shield an entity. For example, radius 3 at
            // distance 3 gives reach 6, dist 0.5 and impact 0.5, so (0.25 + 0.5) / 2 * 7 * 6 + 1 =
            // 16.75.
            float amount = (float) ((impact * impact + impact) / 2.0 * 7.0 * reach + 1.0);
            e.hurt(damage != null ? damage : e.damageSources().explosion(null, null), amount);
            Vec3 push = e.position().subtract(center).normalize().scale(impact);
            e.push(push);
        }
    }
}
