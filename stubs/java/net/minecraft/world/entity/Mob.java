// Stand-in for Minecraft's Mob: a target, navigation, persistence and equipment drop chances.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private final PathNavigation navigation = new PathNavigation(this);
    private final LookControl lookControl = new LookControl(this);
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private LivingEntity target;
    private boolean persistenceRequired;
    private int attackCooldown;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        for (EquipmentSlot slot : EquipmentSlot.values()) dropChances.put(slot, 0.085f);
    }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
    public PathNavigation getNavigation() { return navigation; }
    public LookControl getLookControl() { return lookControl; }
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }

    @Override
    protected void dropEquipment(List<ItemEntity> drops) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = getItemBySlot(slot);
            if (!stack.isEmpty() && getRandom().nextFloat() < dropChances.get(slot)) {
                drops.add(new ItemEntity(level(), getX(), getY(), getZ(), stack.copy()));
            }
        }
    }

    /** Melee AI: walk to the target and hit it once a second when within reach. */
    protected void serverAiStep() {
        if (target != null && (!target.isAlive() || target.level() != level())) target = null;
        if (target == null) return;
        lookAt(EntityAnchorArgument.Anchor.EYES, target.getEyePosition());
        double reach = getBbWidth() * 2.0 + target.getBbWidth();
        if (distanceToSqr(target) > reach * reach) {
            navigation.moveTo(target, 1.0);
        } else if (attackCooldown <= 0) {
            attackCooldown = 20;
            doHurtTarget(target);
        }
    }

    public boolean doHurtTarget(Entity entity) {
        // Only attack damage; the game also adds weapon enchantment damage, attack knockback and
        // fire aspect.
        float damage = getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE) ? (float) getAttributeValue(Attributes.ATTACK_DAMAGE) : 2.0f;
        return entity.hurt(damageSources().mobAttack(this), damage);
    }

    @Override
    public void tick() {
        if (!level().isClientSide() && isAlive()) {
            if (attackCooldown > 0) attackCooldown--;
            serverAiStep();
            navigation.tick();
        }
        super.tick();
    }
}
