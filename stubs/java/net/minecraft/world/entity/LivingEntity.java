// Stand-in for Minecraft's LivingEntity: health, attributes, effects, equipment, hurt and death.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected boolean dead;
    public int invulnerableTime;
    protected float lastHurt;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(type.getDefaultAttributes());
        health = getMaxHealth();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.EMPTY);
            lastEquipment.put(slot, ItemStack.EMPTY);
        }
    }

    public AttributeMap getAttributes() { return attributes; }
    public AttributeInstance getAttribute(Holder<Attribute> attribute) { return attributes.getInstance(attribute); }
    public double getAttributeValue(Holder<Attribute> attribute) { return attributes.getValue(attribute); }

    public float getHealth() { return health; }
    public void setHealth(float health) { this.health = Math.max(0.0f, Math.min(health, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    @Override public boolean isAlive() { return !isRemoved() && health > 0.0f; }
    public boolean isDeadOrDying() { return health <= 0.0f; }
    public boolean isFallFlying() { return false; }
    public boolean isSleeping() { return false; }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.get(slot); }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
        detectEquipmentUpdates();
    }

    /** Posts LivingEquipmentChangeEvent for each slot that no longer matches what it last held. */
    public void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack last = lastEquipment.get(slot);
            ItemStack now = getItemBySlot(slot);
            if (!ItemStack.matches(last, now)) {
                lastEquipment.put(slot, now.copy());
                NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot));
            }
        }
    }

    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) { return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND); }
    public void setItemInHand(InteractionHand hand, ItemStack stack) { setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack); }

    // ---- effects ----

    /** Adds the effect unless MobEffectEvent.Applicable says DO_NOT_APPLY; merges with one already active. */
    public boolean addEffect(MobEffectInstance effect) {
        MobEffectEvent.Applicable event = new MobEffectEvent.Applicable(this, effect);
        NeoForge.EVENT_BUS.post(event);
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY) return false;
        // Posts no MobEffectEvent.Added, which NeoForge's addEffect does.
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            return true;
        }
        return old.update(effect);
    }

    /**
     * Posts no MobEffectEvent.Remove, unlike NeoForge.
     */
    public boolean removeEffect(Holder<MobEffect> effect) { return activeEffects.remove(effect) != null; }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return activeEffects.values(); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    /** Counts every active effect down by one tick and removes those that ran out. */
    public void tickEffects() {
        Iterator<MobEffectInstance> it = new ArrayList<>(activeEffects.values()).iterator();
        while (it.hasNext()) {
            MobEffectInstance e = it.next();
            if (!e.tick(this) && activeEffects.get(e.getEffect()) == e) {
                activeEffects.remove(e.getEffect());
                e.getEffect().value().onEffectEnded(this, e.getAmplifier());
            }
        }
    }

    // ---- damage ----

    public boolean isInvulnerableTo(DamageSource source) { return isInvulnerable(); }

    /**
     * Applies damage as the game does: invulnerability, the hurt cool-off (only a bigger hit
     * counts within it), resistance; then LivingDamageEvent.Post, and death at zero health.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (level().isClientSide() || isInvulnerableTo(source) || isDeadOrDying()) return false;
        float applied = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            applied = amount - lastHurt;
        } else {
            invulnerableTime = 20;
        }
        lastHurt = amount;
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        // Only generic_kill skips resistance here; the game uses the bypasses_resistance damage
        // type tag and also applies armor, enchantments and absorption, which this stub skips.
        if (resistance != null && !"generic_kill".equals(source.getMsgId())) applied = applied * Math.max(0, 5 - (resistance.getAmplifier() + 1)) / 5.0f;
        float before = health;
        setHealth(health - applied);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, source));
        if (before > 0 && health <= 0) die(source);
        return true;
    }

    /** Dies unless LivingDeathEvent is cancelled; drops go through LivingDropsEvent. */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        LivingDeathEvent event = new LivingDeathEvent(this, source);
        NeoForge.EVENT_BUS.post(event);
        // Cancelling leaves the entity at 1 health here; the game's die returns without touching
        // health.
        if (event.isCanceled()) {
            if (health <= 0) setHealth(1.0f);
            return;
        }
        dead = true;
        List<ItemEntity> drops = new ArrayList<>();
        dropEquipment(drops);
        LivingDropsEvent dropsEvent = new LivingDropsEvent(this, drops);
        NeoForge.EVENT_BUS.post(dropsEvent);
        // Only equipment drops; no loot table or experience.
        if (!dropsEvent.isCanceled()) drops.forEach(d -> level().addFreshEntity(d));
        afterDeath();
    }

    /** The equipment a dead entity leaves behind. */
    protected void dropEquipment(List<ItemEntity> drops) {}

    /**
     * Removes at once; the game removes a dead entity only after its death animation ticks run
     * out.
     */
    protected void afterDeath() { remove(RemovalReason.KILLED); }

    public void knockback(double strength, double dx, double dz) {
        double resist = getAttributes().hasAttribute(Attributes.KNOCKBACK_RESISTANCE) ? getAttributeValue(Attributes.KNOCKBACK_RESISTANCE) : 0;
        strength *= 1.0 - resist;
        if (strength <= 0) return;
        Vec3 dir = new Vec3(dx, 0, dz).normalize().scale(strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - dir.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - dir.z);
        hurtMarked = true;
    }

    @Override
    protected void checkFallDamage(float distance) {
        int damage = (int) Math.ceil(distance - 3.0f);
        if (damage > 0) hurt(damageSources().fall(), damage);
    }

    public boolean hasLineOfSight(Entity other) {
        // Checks only level and distance; the game also ray-traces blocks between the eyes.
        return other.level() == level() && distanceToSqr(other) < 128 * 128;
    }

    @Override
    public void tick() {
        super.tick();
        if (invulnerableTime > 0) invulnerableTime--;
        if (!level().isClientSide()) tickEffects();
        detectEquipmentUpdates();
    }

    /** Movement speed per tick: the attribute, lowered by slowness. */
    public double getSpeed() {
        double speed = getAttributes().hasAttribute(Attributes.MOVEMENT_SPEED) ? getAttributeValue(Attributes.MOVEMENT_SPEED) : 0.1;
        MobEffectInstance slow = getEffect(MobEffects.MOVEMENT_SLOWDOWN);
        // The game applies slowness as a movement speed attribute modifier, so the attribute value
        // already includes it; here it is applied only in this method.
        return slow == null ? speed : speed * Math.max(0.0, 1.0 - 0.15 * (slow.getAmplifier() + 1));
    }
}
