// Stand-in for Minecraft's Entity: position, motion, simple physics, attachments and removal.
package net.minecraft.world.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.attachment.IAttachmentHolder;
import net.neoforged.neoforge.common.extensions.IEntityExtension;

public abstract class Entity implements IAttachmentHolder, IEntityExtension {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid = UUID.randomUUID();
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean onGround;
    private boolean invulnerable;
    private RemovalReason removalReason;
    private final CompoundTag persistentData = new CompoundTag();
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();
    protected final RandomSource random = RandomSource.create();
    public int tickCount;
    public boolean hurtMarked;
    public float fallDistance;
    public boolean noPhysics;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
    }

    public enum RemovalReason { KILLED, DISCARDED, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION }

    public EntityType<?> getType() { return type; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public MinecraftServer getServer() { return level == null ? null : level.getServer(); }
    /**
     * Both return shared singletons here; the game takes them from the entity's level.
     */
    public RegistryAccess registryAccess() { return RegistryAccess.INSTANCE; }
    public DamageSources damageSources() { return DamageSources.INSTANCE; }
    public RandomSource getRandom() { return random; }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 position() { return new Vec3(x, y, z); }
    public net.minecraft.core.BlockPos blockPosition() { return net.minecraft.core.BlockPos.containing(x, y, z); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public void moveTo(double x, double y, double z) { setPos(x, y, z); }
    public void moveTo(Vec3 pos) { setPos(pos.x, pos.y, pos.z); }
    public void teleportTo(double x, double y, double z) { setPos(x, y, z); }

    public Vec3 getDeltaMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void push(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double dx, double dy, double dz) { deltaMovement = deltaMovement.add(dx, dy, dz); }
    public boolean onGround() { return onGround; }
    public void resetFallDistance() { fallDistance = 0.0f; }
    /**
     * Fixed answers: this stub has no fluids, spectator mode, vehicles or no-gravity flag, all of
     * which the game tracks.
     */
    public boolean isInWater() { return false; }
    public boolean isSpectator() { return false; }
    public Entity getVehicle() { return null; }
    public boolean isNoGravity() { return false; }

    public float getBbWidth() { return type.getWidth(); }
    public float getBbHeight() { return type.getHeight(); }
    /**
     * Applies 0.85 of height to every type, players included, whose eye height in the game is
     * 1.62.
     */
    public float getEyeHeight() { return getBbHeight() * 0.85f; }
    public Vec3 getEyePosition() { return new Vec3(x, y + getEyeHeight(), z); }
    public Vec3 getLookAngle() { return Vec3.directionFromRotation(xRot, yRot); }

    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }

    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor.apply(this);
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        double h = Math.sqrt(dx * dx + dz * dz);
        xRot = (float) -Math.toDegrees(Math.atan2(dy, h));
        yRot = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0f;
    }

    public Component getName() { return Component.translatable(type.getDescriptionId()); }
    public void sendSystemMessage(Component message) {}

    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    public boolean hurt(DamageSource source, float amount) { return false; }

    public boolean isAlive() { return removalReason == null; }
    public boolean isRemoved() { return removalReason != null; }

    public void remove(RemovalReason reason) {
        if (removalReason != null) return;
        removalReason = reason;
        if (level != null) level.removeEntity(this);
    }

    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill() { remove(RemovalReason.KILLED); }

    @Override public CompoundTag getPersistentData() { return persistentData; }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) { return (T) attachments.computeIfAbsent(type, t -> t.createDefault()); }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T setData(AttachmentType<T> type, T data) { return (T) attachments.put(type, data); }

    @Override public boolean hasData(AttachmentType<?> type) { return attachments.containsKey(type); }

    /** All attachments, for the host's copy of a player to its client. */
    public Map<AttachmentType<?>, Object> attachmentsView() { return attachments; }

    /** One game tick: motion with gravity, landing on the ground and fall distance. */
    public void tick() {
        tickCount++;
        if (noPhysics) return;
        // The game's Entity.tick moves nothing; here every entity gets gravity and drag and lands
        // on the level's ground height, with no block collision.
        Vec3 v = deltaMovement;
        if (!isNoGravity() && !onGround) v = v.add(0, -0.08, 0);
        double nx = x + v.x, ny = y + v.y, nz = z + v.z;
        double ground = level.getGroundHeight(nx, nz);
        if (ny <= ground && v.y <= 0) {
            ny = ground;
            if (!onGround) checkFallDamage(fallDistance);
            fallDistance = 0;
            onGround = true;
            v = new Vec3(v.x * 0.6, 0, v.z * 0.6);
        } else {
            onGround = false;
            if (v.y < 0) fallDistance -= (float) v.y;
            v = new Vec3(v.x * 0.91, v.y * 0.98, v.z * 0.91);
        }
        setPos(nx, ny, nz);
        if (v.lengthSqr() < 1.0E-6) v = Vec3.ZERO;
        deltaMovement = v;
    }

    protected void checkFallDamage(float distance) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + String.format(java.util.Locale.ROOT, "[%.1f, %.1f, %.1f]", x, y, z);
    }
}
