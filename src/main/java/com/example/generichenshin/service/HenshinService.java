/*
 * Server-side coordinator for belt-driven transformation: it reacts to ticks, effect application,
 * item use, login, logout and death, and offers the transform, toggle, form-switch, form-cycle,
 * weapon-save and form-list entry points. Per-player state lives in four UUID-keyed maps here,
 * while remembered forms, last forms and settings go through HenshinConfig and weapon bookkeeping
 * goes through WeaponService. The tick handler compares the current feet item and full-armor state
 * against the previous processed tick, capturing or handing out form weapons on each transition.
 * Form changes resolve the target form, summon armor, rewrite the belt, swap weapons, record the
 * last form and resync the client's form list through FormListSyncPacket. Public methods return
 * null when there is nothing to report, or a translatable Component for the caller to show.
 */
package com.example.generichenshin.service;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.agito.AgitoHenshinController;
import com.example.generichenshin.blade.BladeHenshinController;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.FlightReplaceConfig;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.decade.DecadeHenshinController;
import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.faiz.FaizHenshinController;
import com.example.generichenshin.kabuto.KabutoHenshinController;
import com.example.generichenshin.kuuga.KuugaHenshinController;
import com.example.generichenshin.network.FormListSyncPacket;
import com.example.generichenshin.network.FormSwitchResultPacket;
import com.example.generichenshin.network.KickModeSyncPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.example.generichenshin.ryuki.RyukiHenshinController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.AirItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class HenshinService {
    // Guards against re-entering the effect handler while the glide replacement is being applied
    private static boolean replacingFlight = false;
    /**
     * Full-armor state seen on the previous processed tick for each player, so the tick handler
     * can act only on the transitions between wearing and not wearing. A missing entry counts as
     * not wearing.
     */
    private static final Map<UUID, Boolean> lastArmorWorn = new ConcurrentHashMap<>();
    /**
     * Game time of each player's last successful switchToForm; only switchCooldownCheck reads it,
     * so the cooldown limits cycleForm alone.
     */
    private static final Map<UUID, Long> lastSwitchTick = new ConcurrentHashMap<>();

    /**
     * Registry key of the feet item from the previous processed tick, or "" when the slot was
     * empty, used to detect belt swaps.
     */
    private static final Map<UUID, String> lastBeltKey = new ConcurrentHashMap<>();
    /**
     * Serial of the belt last seen on the feet, set only when the feet item is a belt, so weapons
     * can be captured under the old belt's serial after it is removed or swapped.
     */
    private static final Map<UUID, String> lastBeltSerial = new ConcurrentHashMap<>();

    private HenshinService() {
    }

    @SubscribeEvent
    public static void onServerStarting(ServerStartingEvent event) {
        // The world root is set before the settings, migration and data loads run, and
        // WeaponService is emptied at the end, so this server start begins without weapon state
        // held from earlier in the process.
        HenshinConfig.setWorldDir(event.getServer().getWorldPath(LevelResource.ROOT));
        HenshinConfig.loadSettings();
        HenshinConfig.migrateWorldDataOnce();
        HenshinConfig.loadWeaponMappings();
        HenshinConfig.loadRememberedForms();
        HenshinConfig.loadFormWeapons();
        WeaponService.clearAll();
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // The handler does its work only on even ticks, halving the per-player cost; every
        // interval below is therefore sampled at even ticks only.
        if (player.tickCount % 2 != 0) return;
        UUID playerId = player.getUUID();

        // Every controller is ticked first, on every processed tick, whatever the player is
        // wearing.
        KuugaHenshinController.tick(player);
        AgitoHenshinController.tick(player);
        DecadeHenshinController.tick(player);
        BladeHenshinController.tick(player);
        FaizHenshinController.tick(player);
        KabutoHenshinController.tick(player);
        RyukiHenshinController.tick(player);
        DecadeKickController.tick(player);

        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // An empty slot becomes "" rather than null, so currentBeltKey is never null and can be
        // compared with equals.
        String currentBeltKey = feet.isEmpty() ? "" : BuiltInRegistries.ITEM.getKey(feet.getItem()).toString();
        String prevBeltKey = lastBeltKey.get(playerId);
        // Because currentBeltKey is never null, a player with no stored key always counts as
        // changed. Example: on the first processed tick after login prevBeltKey is null,
        // beltChanged is true, and the form list is sent; later ticks with the same item give
        // false.
        boolean beltChanged = prevBeltKey == null ? (currentBeltKey != null) : !prevBeltKey.equals(currentBeltKey);

        if (beltChanged) {
            // The old serial is removed before anything else so that weapons held under the
            // previous belt are captured against that belt, with a null form id, before the new
            // belt is recorded.
            String oldSerial = lastBeltSerial.remove(playerId);
            if (oldSerial != null) {
                WeaponService.captureWeapon(player, oldSerial, null);
            }

            lastBeltKey.put(playerId, currentBeltKey);
            // A serial is stored only for belts; taking off a belt or putting on a non-belt leaves
            // lastBeltSerial empty for this player, so the next change captures nothing.
            if (!feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
                String newSerial = KrcCompat.ensureBeltSerial(feet);
                lastBeltSerial.put(playerId, newSerial);
            }
            // The client list is refreshed on every feet change, including removal, where
            // sendFormList sends an empty list.
            sendFormList(player);
        }

        // Wearing means a belt on the feet together with the full armor set that ArmorService ties
        // to that belt item.
        boolean wearing = !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())
                && ArmorService.isWearingFullArmor(player, feet.getItem());

        Boolean prev = lastArmorWorn.get(playerId);
        // Transition from wearing to not wearing: the current form's weapons are captured under
        // the belt's serial. This branch runs after the belt-change block, so a belt that was just
        // swapped is already the one recorded.
        if (prev != null && prev && !wearing) {
            String fid = currentFormId(player, feet);
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(feet), fid);
        } else if (wearing && (prev == null || !prev)) {
            String fid = currentFormId(player, feet);
            WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(feet), fid);
        }

        lastArmorWorn.put(playerId, wearing);
        // Form locks are cleared periodically while a belt is worn. Because only even ticks reach
        // this point, an interval of 5 fires only when tickCount is a multiple of 10, for example
        // at ticks 10, 20 and 30.
        if (player.tickCount % HenshinConfig.getRemoveFormLockClearIntervalTicks() == 0
                && HenshinConfig.isRemoveFormLockEnabled() && !feet.isEmpty()
                && KrcCompat.isBelt(feet.getItem())) {
            KrcCompat.removeFormLock(player);
        }
    }

    @SubscribeEvent
    public static void onMobEffectApplicable(MobEffectEvent.Applicable event) {
        // Runs for every player entity on whichever side fires the event; the two checks below are
        // independent and can both veto the same effect.
        if (!(event.getEntity() instanceof Player player)) return;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);

        // Form-lock and timeout effects are refused outright while a belt is worn and the option
        // is on. This check comes before the replacingFlight return, so it still applies to
        // effects added during a replacement.
        if (HenshinConfig.isRemoveFormLockEnabled() && !feet.isEmpty() && KrcCompat.isBelt(feet.getItem())) {
            MobEffectInstance eff = event.getEffectInstance();
            if (KrcCompat.isFormLockOrTimeout(eff)) {
                event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            }
        }

        // addEffect below fires this event again for the glide effect; while the flag is set that
        // nested call skips the replacement, so one flight effect yields exactly one glide effect.
        if (replacingFlight) return;
        // Replace the flying effect with a glide effect of the same duration and strength
        if (FlightReplaceConfig.isEnabled() && KrcCompat.isFlyingEffect(event.getEffectInstance())) {
            // The flight effect is refused even when no glide effect can be found, so with the
            // option on the player never gains flight through this event.
            event.setResult(MobEffectEvent.Applicable.Result.DO_NOT_APPLY);
            Holder<MobEffect> glideEffect = KrcCompat.getGlideEffect();
            if (glideEffect != null) {
                MobEffectInstance original = event.getEffectInstance();
                replacingFlight = true;
                try {
                    player.addEffect(new MobEffectInstance(
                            glideEffect,
                            original.getDuration(),
                            original.getAmplifier(),
                            original.isAmbient(),
                            original.isVisible(),
                            original.showIcon()
                    ));
                } finally {
                    // Reset in finally so that an exception thrown by addEffect cannot leave
                    // replacement switched off for every later event.
                    replacingFlight = false;
                }
            }
        }
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (event.getLevel().isClientSide()) return;
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        // ensureInit must succeed before the other KrcCompat queries; empty stacks and items that
        // are not form-change items are left to default handling.
        if (!KrcCompat.ensureInit() || event.getItemStack().isEmpty()) return;
        if (!KrcCompat.isFormChangeItem(event.getItemStack().getItem())) return;
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) return;
        // The clicked form item must belong to the worn belt; otherwise the event is not cancelled
        // and the use proceeds normally.
        if (!KrcCompat.isCompatibleForm(event.getItemStack().getItem(), feet.getItem())) return;
        ResourceLocation formKey = BuiltInRegistries.ITEM.getKey(event.getItemStack().getItem());
        if (formKey == null) return;
        String formId = formKey.toString();
        int targetSlot = KrcCompat.getFormSlot(event.getItemStack().getItem());
        // The belt's form in the target slot is read before the item is used, so it can be
        // compared afterwards to decide whether the weapon should change.
        String oldFormId = KrcCompat.getFormItemId(feet, targetSlot);
        // Cancelling stops the default use, and the item's use is then invoked once directly so
        // the resulting belt state can be inspected within this handler. Form locks are cleared
        // both before and after the call.
        event.setCanceled(true);
        if (HenshinConfig.isRemoveFormLockEnabled()) {
            KrcCompat.removeFormLock(player);
        }
        try {
            event.getItemStack().use(event.getLevel(), player, event.getHand());
        } catch (Throwable t) {
            // A failing native use is only logged; the code continues, and then the form read from
            // the belt usually still equals the old one.
            GenericHenshinMod.LOGGER.warn("Failed to execute KRC native form item use for {}: {}", formId, t.toString());
        }
        // The native use may have set a different form than the clicked item
        String actualFormId = KrcCompat.getFormItemId(feet, targetSlot);
        // When the slot holds no form id after the use, the clicked item's id is used in its
        // place.
        if (actualFormId == null) {
            actualFormId = formId;
        }
        // Computed before rememberForm runs so that the message goes out only when something new
        // is learned. Example: clicked form A is already remembered but the belt ended on an
        // unremembered B, so this is false, both ids are stored, and the message names B.
        boolean alreadyRemembered = HenshinConfig.rememberedForms(player.getUUID()).contains(formId)
                && (actualFormId.equals(formId) || HenshinConfig.rememberedForms(player.getUUID()).contains(actualFormId));
        HenshinConfig.rememberForm(player.getUUID(), formId);
        if (!actualFormId.equals(formId)) {
            HenshinConfig.rememberForm(player.getUUID(), actualFormId);
        }
        String beltSerial = KrcCompat.ensureBeltSerial(feet);
        // The last form is keyed by player and belt serial, so each belt keeps its own last form
        // for currentFormId to return.
        HenshinConfig.setLastForm(player.getUUID(), beltSerial, actualFormId);
        if (HenshinConfig.isRemoveFormLockEnabled()) {
            KrcCompat.removeFormLock(player);
        }
        // A weapon is handed out only when the slot's form actually changed, so re-using the
        // current form item gives no weapon.
        if (oldFormId == null || !oldFormId.equals(actualFormId)) {
            WeaponService.giveFormWeapon(player, beltSerial, actualFormId);
        }
        if (!alreadyRemembered) {
            player.sendSystemMessage(Component.translatable("message.generic_henshin.remembered", formName(actualFormId)));
        }
        sendFormList(player);
    }

    @SubscribeEvent
    public static void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendFormList(player);
            // Besides the form list, the player's stored kick mode is pushed to the client at
            // login.
            PacketDistributor.sendToPlayer(player, new KickModeSyncPacket(HenshinConfig.kickMode(player.getUUID())));
        }
    }

    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID playerId = player.getUUID();

        // Logout drops this player's state from HenshinConfig and WeaponService as well as from
        // every map here.
        HenshinConfig.clearPlayer(playerId);

        WeaponService.clearPlayer(playerId);

        lastArmorWorn.remove(playerId);
        lastBeltKey.remove(playerId);
        lastBeltSerial.remove(playerId);
        lastSwitchTick.remove(playerId);

        // Main hands are restored through the four controllers that offer it before any controller
        // state is cleared, the same order as in onLivingDeath.
        DecadeHenshinController.restoreMainHand(player);
        BladeHenshinController.restoreMainHand(player);
        FaizHenshinController.restoreMainHand(player);
        KabutoHenshinController.restoreMainHand(player);
        KuugaHenshinController.clear(playerId);
        AgitoHenshinController.clear(playerId);
        DecadeHenshinController.clear(playerId);
        BladeHenshinController.clear(playerId);
        FaizHenshinController.clear(playerId);
        KabutoHenshinController.clear(playerId);
        RyukiHenshinController.clear(playerId);
        DecadeKickController.clear(playerId);
        MightyCombatService.clear(playerId);
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        try {
            // Death cleanup resets the controllers and MightyCombatService but leaves this class's
            // maps, DecadeKickController, HenshinConfig and WeaponService untouched, so the tick
            // handler keeps comparing against the state from before the death.
            if (!(event.getEntity() instanceof ServerPlayer player)) return;

            UUID playerId = player.getUUID();

            DecadeHenshinController.restoreMainHand(player);
            BladeHenshinController.restoreMainHand(player);
            FaizHenshinController.restoreMainHand(player);
            KabutoHenshinController.restoreMainHand(player);
            KuugaHenshinController.clear(playerId);
            AgitoHenshinController.clear(playerId);
            DecadeHenshinController.clear(playerId);
            BladeHenshinController.clear(playerId);
            FaizHenshinController.clear(playerId);
            KabutoHenshinController.clear(playerId);
            RyukiHenshinController.clear(playerId);
            MightyCombatService.clear(playerId);

            if (player.level() instanceof ServerLevel serverLevel) {
                // Every player in the dying player's dimension is told to stop that player's
                // animation, keyed by entity id.
                PacketDistributor.sendToPlayersInDimension(
                        serverLevel,
                        new StopPlayerAnimationPacket(player.getId())
                );
            }
        } catch (Throwable t) {
            // Any failure is caught and logged so that cleanup errors do not propagate out of the
            // death event.
            GenericHenshinMod.LOGGER.warn("HenshinService death cleanup failed: {}", t.toString());
        }
    }

    /**
     * Returns null both on success and when equipment is locked, so a locked player gets no
     * message; any other non-null result is an error to show.
     */
    public static Component transform(ServerPlayer player) {
        if (PenaltyService.isEquipLocked(player)) {
            return null;
        }
        if (!KrcCompat.ensureInit()) {
            return Component.translatable("message.generic_henshin.no_krc");
        }
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        String beltSerial = KrcCompat.ensureBeltSerial(feet);

        // A belt that has been used before toggles the armor on or off instead of summoning it
        // again.
        if (KrcCompat.isBeltUsed(feet)) {
            return toggleArmor(player, feet);
        }

        // Henshin sequences are started first; if any controller then reports an active sequence,
        // nothing more is done here and armor and weapons are left to that sequence.
        playHenshinIfNeeded(player, true);
        // A running henshin sequence takes over the armor summoning
        if (KuugaHenshinController.isActive(player.getUUID()) || AgitoHenshinController.isActive(player.getUUID())
                || DecadeHenshinController.isActive(player.getUUID()) || BladeHenshinController.isActive(player.getUUID())
                || FaizHenshinController.isActive(player.getUUID()) || KabutoHenshinController.isActive(player.getUUID())
                || RyukiHenshinController.isActive(player.getUUID())) {
            return null;
        }
        // The form id is resolved before summonArmor, from the last form stored for this belt or
        // else the belt's first base form.
        String fallbackFormId = currentFormId(player, feet);
        Component armorError = ArmorService.summonArmor(player, feet.getItem());
        if (armorError != null) {
            return armorError;
        }
        // The belt is marked used only after the armor summon succeeded, so a failed summon leaves
        // the next call on this first-transform path.
        KrcCompat.markBeltUsed(feet);
        WeaponService.giveFormWeapon(player, beltSerial, fallbackFormId);
        PenaltyService.maybePlayTransformLine(player);
        return null;
    }

    private static Component toggleArmor(ServerPlayer player, ItemStack feet) {
        if (PenaltyService.isEquipLocked(player)) {
            return null;
        }

        // With the armor on it is stored to the inventory and the current form's weapons captured;
        // otherwise it is put back on from the inventory, unless a henshin sequence has taken
        // over.
        boolean wearingArmor = ArmorService.isWearingFullArmor(player, feet.getItem());
        if (wearingArmor) {
            ArmorService.unequipArmorToInventory(player, feet.getItem());
            String currentFormId = currentFormId(player, feet);
            WeaponService.captureWeapon(player, KrcCompat.ensureBeltSerial(feet), currentFormId);
            return null;
        } else {
            // isTransform is false here, which separates re-equipping from a first transform for
            // the controllers.
            playHenshinIfNeeded(player, false);
            if (KuugaHenshinController.isActive(player.getUUID()) || AgitoHenshinController.isActive(player.getUUID())
                    || DecadeHenshinController.isActive(player.getUUID()) || BladeHenshinController.isActive(player.getUUID())
                    || FaizHenshinController.isActive(player.getUUID()) || KabutoHenshinController.isActive(player.getUUID())
                    || RyukiHenshinController.isActive(player.getUUID())) {
                return null;
            }
            // On an equip error the method returns before any weapon is handed out, so nothing is
            // given for armor that was not equipped.
            Component armorError = ArmorService.equipFromInventory(player, feet.getItem());
            if (armorError != null) {
                return armorError;
            }
            String fallbackFormId = currentFormId(player, feet);
            WeaponService.giveFormWeapon(player, KrcCompat.ensureBeltSerial(feet), fallbackFormId);
            PenaltyService.maybePlayTransformLine(player);
            return null;
        }
    }

    public static Component switchToForm(ServerPlayer player, ItemStack feet, String formItemId) {
        if (PenaltyService.isEquipLocked(player)) {
            return null;
        }
        // ResourceLocation.parse throws on a malformed id. The vanilla item registry resolves
        // unknown ids to air instead of null, so the isFormChangeItem check is what actually
        // rejects them.
        Item formItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formItemId));
        if (formItem == null || !KrcCompat.isFormChangeItem(formItem)) {
            GenericHenshinMod.LOGGER.warn("Cannot switch: form item not found/valid: {}", formItemId);
            return Component.translatable("message.generic_henshin.no_forms");
        }

        // The old form is read before the belt is rewritten; swapWeaponsForForm needs both the old
        // and the new id.
        String oldFormId = currentFormId(player, feet);

        // Armor is summoned before the belt is touched, so an armor error leaves the belt and
        // weapons as they were.
        Component armorError = ArmorService.summonArmor(player, feet.getItem());
        if (armorError != null) {
            return armorError;
        }

        // The form is written into the slot that the form item belongs to, after which the belt is
        // flagged to update its form and any form lock is cleared.
        KrcCompat.setFormItem(feet, formItem, KrcCompat.getFormSlot(formItem));
        KrcCompat.setUpdateForm(feet);
        KrcCompat.removeFormLock(player);

        WeaponService.swapWeaponsForForm(player, KrcCompat.ensureBeltSerial(feet), oldFormId, formItemId);
        HenshinConfig.setLastForm(player.getUUID(), KrcCompat.ensureBeltSerial(feet), formItemId);
        // Only a completed switch starts the cooldown, stamped with the level's game time.
        lastSwitchTick.put(player.getUUID(), player.level().getGameTime());
        sendFormList(player);
        return null;
    }

    public static Component cycleForm(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) {
            return Component.translatable("message.generic_henshin.no_krc");
        }
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        Component cooldownResult = switchCooldownCheck(player);
        if (cooldownResult != null) {
            return cooldownResult;
        }
        // Form locks are cleared once the cooldown check has passed, even when no forms turn out
        // to be available.
        KrcCompat.removeFormLock(player);
        List<String> forms = availableForms(player, feet);
        if (forms.isEmpty()) {
            return Component.translatable("message.generic_henshin.no_forms");
        }
        // A current form missing from the list is treated as index 0, so cycling then selects the
        // second entry. Example: forms [A, B, C] with current C gives (2 + 1) % 3 = 0, which is A;
        // with an unknown current the result is B; a one-form list switches to that same form.
        int current = forms.indexOf(currentFormId(player, feet));
        if (current < 0) {
            current = 0;
        }
        String nextForm = forms.get((current + 1) % forms.size());
        return switchToForm(player, feet, nextForm);
    }

    public static void sendFormList(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) {
            return;
        }
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            // With no belt an empty list and a null current form are sent, so the client's list is
            // emptied instead of left stale.
            FormListSyncPacket emptyPacket = new FormListSyncPacket(new ArrayList<>(), null);
            PacketDistributor.sendToPlayer(player, emptyPacket);
            return;
        }
        List<String> forms = availableForms(player, feet);
        String currentFormId = currentFormId(player, feet);
        FormListSyncPacket packet = new FormListSyncPacket(forms, currentFormId);
        PacketDistributor.sendToPlayer(player, packet);
    }

    public static void handleSwitchRequest(ServerPlayer player, String targetFormId) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // Requests made without a belt, or before init succeeds, are dropped with no reply packet.
        if (!KrcCompat.ensureInit() || feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return;
        }
        List<String> available = availableForms(player, feet);
        // The target must appear in the server's own available list, so a client cannot switch to
        // a form it is not shown. A lock and an unavailable target both get the same failure
        // packet.
        if (!available.contains(targetFormId) || PenaltyService.isEquipLocked(player)) {
            FormSwitchResultPacket fail = new FormSwitchResultPacket(false, "切换失败，保持原状");
            PacketDistributor.sendToPlayer(player, fail);
            return;
        }
        // This path runs switchToForm directly and does not check or apply the switch cooldown.
        Component err = switchToForm(player, feet, targetFormId);
        if (err == null) {
            FormSwitchResultPacket ok = new FormSwitchResultPacket(true, "");
            PacketDistributor.sendToPlayer(player, ok);
        } else {
            FormSwitchResultPacket fail = new FormSwitchResultPacket(false, "切换失败，保持原状");
            PacketDistributor.sendToPlayer(player, fail);
        }
    }

    private static Component switchCooldownCheck(ServerPlayer player) {
        long now = player.level().getGameTime();
        Long last = lastSwitchTick.get(player.getUUID());
        long cooldown = HenshinConfig.getSwitchCooldownTicks();
        // No stored time means no cooldown. Example: cooldown 20, last switch at 100; at 115 the
        // difference of 15 is below 20 and the switch is blocked, while at 120 it is allowed.
        if (last != null && now - last < cooldown) {
            return Component.translatable("message.generic_henshin.switch_cooldown");
        }
        return null;
    }

    public static Component saveWeapons(ServerPlayer player) {
        if (!KrcCompat.ensureInit()) {
            return Component.translatable("message.generic_henshin.no_krc");
        }
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        if (feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())) {
            return Component.translatable("message.generic_henshin.no_belt");
        }
        String formId = currentFormId(player, feet);
        // Three outcomes: the CLEARED_MARK sentinel, a non-empty description of what was saved, or
        // an empty string when nothing was held to save.
        String result = WeaponService.saveCurrentFormWeapons(player, KrcCompat.ensureBeltSerial(feet), formId);
        // Sentinel returned when the saved mapping for this form was removed
        if (WeaponService.CLEARED_MARK.equals(result)) {
            return Component.translatable("message.generic_henshin.weapon_cleared", formName(formId));
        }
        if (!result.isEmpty()) {
            return Component.translatable("message.generic_henshin.weapon_saved", formName(formId), result);
        }
        return Component.translatable("message.generic_henshin.no_weapon_held");
    }

    public static Component listForms(ServerPlayer player) {
        ItemStack feet = player.getItemBySlot(EquipmentSlot.FEET);
        // Without a belt every remembered form is listed, with no compatibility filter; with a
        // belt only the forms available for it are listed.
        List<String> forms = feet.isEmpty() || !KrcCompat.isBelt(feet.getItem())
                ? new ArrayList<>(HenshinConfig.rememberedForms(player.getUUID()))
                : availableForms(player, feet);
        if (forms.isEmpty()) {
            return Component.translatable("message.generic_henshin.no_forms");
        }
        MutableComponent lines = Component.translatable("message.generic_henshin.form_list_header", forms.size());
        for (String form : forms) {
            // Each entry goes on its own line under a header that carries the count.
            lines = lines.copy().append("\n").append(Component.translatable("message.generic_henshin.form_list_entry", formName(form)));
        }
        return lines;
    }

    private static List<String> availableForms(ServerPlayer player, ItemStack feet) {
        LinkedHashSet<String> forms = new LinkedHashSet<>();
        // The belt's base forms go in first, in the order it reports them; the LinkedHashSet then
        // appends remembered forms in their stored order and drops duplicates, so a base form that
        // is also remembered shows once, in its base position.
        if (!(feet.getItem() instanceof AirItem)) {
            forms.addAll(KrcCompat.getBeltBaseFormIds(feet.getItem()));
        }
        for (String remembered : HenshinConfig.rememberedForms(player.getUUID())) {
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(remembered));
            // Remembered forms are kept only when they fit the belt being worn, so forms learned
            // on other belts stay hidden here.
            if (item != null && KrcCompat.isCompatibleForm(item, feet.getItem())) {
                forms.add(remembered);
            }
        }
        return new ArrayList<>(forms);
    }

    private static String currentFormId(ServerPlayer player, ItemStack feet) {
        // The last form stored for this player and belt serial wins while its id still resolves to
        // a form-change item; otherwise the belt's first base form is used, or null when it has
        // none.
        String remembered = HenshinConfig.lastForm(player.getUUID(), KrcCompat.ensureBeltSerial(feet));
        if (remembered != null) {
            Item rememberedItem = BuiltInRegistries.ITEM.get(ResourceLocation.parse(remembered));
            if (rememberedItem != null && KrcCompat.isFormChangeItem(rememberedItem)) {
                return remembered;
            }
        }
        List<String> base = feet.getItem() instanceof AirItem
                ? Collections.emptyList()
                : KrcCompat.getBeltBaseFormIds(feet.getItem());
        return base.isEmpty() ? null : base.get(0);
    }

    private static Component formName(String formItemId) {
        // Null appears when currentFormId found no form; "?" stands in for it in messages.
        if (formItemId == null) {
            return Component.literal("?");
        }
        Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formItemId));
        // Normally this is the translated item name; the raw id is shown only if the lookup
        // returns null.
        return item == null ? Component.literal(formItemId) : Component.translatable(item.getDescriptionId());
    }

    private static void playHenshinIfNeeded(ServerPlayer player, boolean isTransform) {
        // Each controller is tried in its own try block so that one failing does not stop the
        // others; they are always attempted in the same fixed order.
        try {
            KuugaHenshinController.tryHenshin(player, isTransform);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kuuga) failed: {}", t.toString());
        }
        try {
            AgitoHenshinController.tryHenshin(player, isTransform);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(agito) failed: {}", t.toString());
        }
        try {
            DecadeHenshinController.tryHenshin(player, isTransform);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(decade) failed: {}", t.toString());
        }
        try {
            BladeHenshinController.tryHenshin(player, isTransform);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(blade) failed: {}", t.toString());
        }
        try {
            FaizHenshinController.tryHenshin(player, isTransform);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(faiz) failed: {}", t.toString());
        }
        try {
            KabutoHenshinController.tryHenshin(player, isTransform);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(kabuto) failed: {}", t.toString());
        }
        try {
            RyukiHenshinController.tryHenshin(player, isTransform);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("playHenshinIfNeeded(ryuki) failed: {}", t.toString());
        }
    }

}
