// Stand-in for Minecraft's Player: inventory-backed equipment, cooldowns, game mode and attack.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final Inventory inventory = new Inventory(this);
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final String name;
    public final AbstractContainerMenu containerMenu = new AbstractContainerMenu();
    protected GameType gameMode = GameType.SURVIVAL;

    protected Player(Level level, String name) {
        super(EntityType.PLAYER, level);
        this.name = name;
    }

    public Inventory getInventory() { return inventory; }
    public ItemCooldowns getCooldowns() { return cooldowns; }
    public GameType gameMode() { return gameMode; }
    public boolean isCreative() { return gameMode == GameType.CREATIVE; }
    @Override public boolean isSpectator() { return gameMode == GameType.SPECTATOR; }
    @Override public Component getName() { return Component.literal(name); }

    /** Shows a message to this player: on the action bar when overlay is true, else in chat. */
    public void displayClientMessage(Component message, boolean overlay) {}

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
        detectEquipmentUpdates();
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        if ("generic_kill".equals(source.getMsgId())) return false;
        return super.isInvulnerableTo(source) || isCreative() || isSpectator();
    }

    /** Attacks with the hand: AttackEntityEvent first, then the vanilla hit unless it was cancelled. */
    public void attack(Entity target) {
        AttackEntityEvent event = new AttackEntityEvent(this, target);
        NeoForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return;
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurt(damageSources().playerAttack(this), damage) && target instanceof LivingEntity living) {
            living.knockback(0.4, Math.sin(Math.toRadians(getYRot())), -Math.cos(Math.toRadians(getYRot())));
        }
    }

    /** Throws the stack in front of the player. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        if (stack.isEmpty()) return null;
        Vec3 look = getLookAngle();
        ItemEntity item = new ItemEntity(level(), getX() + look.x, getEyePosition().y - 0.3, getZ() + look.z, stack.copy());
        item.setDeltaMovement(look.scale(0.3));
        stack.setCount(0);
        level().addFreshEntity(item);
        return item;
    }

    /** The world keeps inventories on death (keepInventory): nothing is dropped. */
    @Override
    protected void dropEquipment(List<ItemEntity> drops) {}

    /** A dead player stays in the world until the host respawns it. */
    @Override
    protected void afterDeath() {}

    /** Back to life at the given spot with full health, no effects and no hurt cool-off, as a new player. */
    public void respawn(double x, double y, double z) {
        dead = false;
        invulnerableTime = 0;
        lastHurt = 0;
        getActiveEffectsMap().clear();
        setHealth(getMaxHealth());
        setDeltaMovement(Vec3.ZERO);
        fallDistance = 0;
        setPos(x, y, z);
    }

    @Override
    public void tick() {
        cooldowns.tick();
        super.tick();
    }
}
