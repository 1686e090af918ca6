// Stand-in for Minecraft's EntityType: a factory, base class, size and default attributes.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownExperienceBottle;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = register("player", new EntityType<>(null, Player.class, 0.6f, 1.8f).living(1.0, 0.1));
    public static final EntityType<ItemEntity> ITEM = register("item", new EntityType<>(ItemEntity::new, ItemEntity.class, 0.25f, 0.25f));
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", new EntityType<>(LightningBolt::new, LightningBolt.class, 0f, 0f));
    public static final EntityType<ThrownExperienceBottle> EXPERIENCE_BOTTLE = register("experience_bottle", new EntityType<>(ThrownExperienceBottle::new, ThrownExperienceBottle.class, 0.25f, 0.25f));
    public static final EntityType<Zombie> ZOMBIE = register("zombie", new EntityType<>(Zombie::new, Zombie.class, 0.6f, 1.95f).living(3.0, 0.23));

    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    private final EntityFactory<T> factory;
    private final Class<? extends T> baseClass;
    private final float width;
    private final float height;
    private final Map<Holder<Attribute>, Double> defaultAttributes = new LinkedHashMap<>();
    private String descriptionId;

    public EntityType(EntityFactory<T> factory, Class<? extends T> baseClass, float width, float height) {
        this.factory = factory;
        this.baseClass = baseClass;
        this.width = width;
        this.height = height;
    }

    /** Gives a living type the attributes every living entity has. */
    public EntityType<T> living(double attackDamage, double movementSpeed) {
        // Default attributes live on the type here; the game registers them separately per type
        // through attribute suppliers, which also hold armor and other base attributes.
        defaultAttributes.put(Attributes.MAX_HEALTH, 20.0);
        defaultAttributes.put(Attributes.ATTACK_DAMAGE, attackDamage);
        defaultAttributes.put(Attributes.MOVEMENT_SPEED, movementSpeed);
        defaultAttributes.put(Attributes.KNOCKBACK_RESISTANCE, 0.0);
        return this;
    }

    public EntityType<T> attribute(Holder<Attribute> attribute, double value) {
        defaultAttributes.put(attribute, value);
        return this;
    }

    public static <T extends Entity> EntityType<T> register(String id, EntityType<T> type) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, ResourceLocation.parse(id), type);
    }

    public T create(Level level) { return factory == null ? null : factory.create(this, level); }
    public Class<? extends T> getBaseClass() { return baseClass; }
    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public Map<Holder<Attribute>, Double> getDefaultAttributes() { return defaultAttributes; }

    public String getDescriptionId() {
        if (descriptionId == null) {
            ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
            descriptionId = "entity." + id.getNamespace() + "." + id.getPath();
        }
        return descriptionId;
    }

    @Override public String toString() { return String.valueOf(BuiltInRegistries.ENTITY_TYPE.getKey(this)); }
}
