/*
 * Draws a HUD layer that sits above every other layer. It shows punch and kick ability slots only
 * while kick mode is on and the player is transformed. Once the config check passes, every path
 * also draws the form-switch preview. Checking the transform state, the hide flags and the slot
 * icons costs lookups, so render redoes them only every configured number of ticks. Between
 * checks, render reads the results from static cache fields, and onEquipmentChange clears
 * lastCheckTick so the next frame redoes them. Rider logos and preview item stacks are looked up
 * once per key and kept in maps that nothing here clears.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.compat.FormAbilityHelper;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.ZioTimeStopService;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;

public final class ClientHudOverlay {
    /**
     * Frame texture drawn at 18x18 behind each 14x14 slot icon.
     */
    private static final ResourceLocation HOLDER =
        ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/gui/hud/ability_overlay.png");

    private static final ResourceLocation PUNCH_ICON =
        ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/punch.png");
    private static final ResourceLocation KICK_ICON =
        ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/mob_effect/rider_kick.png");
    private static final ResourceLocation ZIO_WATCH_ICON =
        ResourceLocation.fromNamespaceAndPath("kamenridercraft", "textures/item/zi_o_ridewatch.png");

    /**
     * Maps a lowercased rider name to its logo texture, or to KICK_ICON when no logo resource
     * exists. Because the fallback is stored too, a missing logo is not looked up again.
     */
    private static final Map<String, ResourceLocation> RIDER_ICON_CACHE = new HashMap<>();

    /**
     * Maps a form id to its preview stack. Ids that do not resolve get a barrier stack, so a
     * failed lookup is never retried.
     */
    private static final Map<String, ItemStack> PREVIEW_ITEM_CACHE = new HashMap<>();

    // Throttle state
    private static boolean transformedCache;
    private static boolean hidePunchCache;
    private static boolean hideKickCache;
    private static ResourceLocation punchIconCache;
    private static ResourceLocation kickIconCache;
    /**
     * A negative value means no check has run yet or a refresh was forced. render treats any value
     * below zero as due.
     */
    private static long lastCheckTick = -1L;

    private ClientHudOverlay() {
    }

    public static void onRegisterGuiLayers(RegisterGuiLayersEvent event) {
        event.registerAboveAll(ResourceLocation.fromNamespaceAndPath("generic_henshin", "henshin_hud"),
            ClientHudOverlay::render);
    }

    /**
     * Triggered when the local player's equipment changes; resets the throttle
     * so the cached HUD state is refreshed on the next frame.
     */
    @SubscribeEvent
    public static void onEquipmentChange(LivingEquipmentChangeEvent event) {
        if (event.getEntity() instanceof LocalPlayer) {
            // Forces the throttled block in render to run on the next frame, so new boots or belts
            // show their icon at once.
            lastCheckTick = -1L;
        }
    }

    private static void render(GuiGraphics graphics, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }

        if (!HenshinConfig.isHudEnabled()) {
            return;
        }
        // Only show the ability slots when kick mode is active
        if (!ClientGameEvents.isKickModeLocal()) {
            renderSwitchPreview(graphics, mc);
            return;
        }

        LocalPlayer player = mc.player;
        // tickCount can drop below lastCheckTick if the player entity is replaced. That makes
        // elapsed negative, which also forces a recheck.
        long tick = player.tickCount;
        long elapsed = tick - lastCheckTick;

        // Throttled block: only runs every N ticks or after a reset
        if (lastCheckTick < 0 || elapsed < 0 || elapsed >= HenshinConfig.getHudTransformCheckInterval()) {
            lastCheckTick = tick;

            // If compat init fails, isTransformed is skipped and the slots stay hidden until a
            // later check succeeds.
            transformedCache = KrcCompat.ensureInit() && KrcCompat.isTransformed(player);

            // Generic ability keybind visibility
            hidePunchCache = FormAbilityHelper.shouldHidePunch();
            hideKickCache  = FormAbilityHelper.shouldHideKick();

            // Cache icons
            ResourceLocation punchIcon = getFormAbilityIcon(2, PUNCH_ICON);
            if (ZioTimeStopService.isTimeStopActive(player)) {
                punchIcon = ZIO_WATCH_ICON;
            }
            punchIconCache = punchIcon;
            // Order of precedence for the kick icon: the form ability icon, then the rider logo
            // for the worn belt, then the default kick icon.
            kickIconCache  = getFormAbilityIcon(1, getRiderKickIcon(player));
        }

        if (!transformedCache) {
            renderSwitchPreview(graphics, mc);
            return;
        }

        int width = graphics.guiWidth();
        int height = graphics.guiHeight();
        // Slots at 22% of the width and 87.5% of the height
        int centerX = (int) (width * 0.22) - 7;
        int centerY = (int) (height * 0.875) - 7;

        if (!hidePunchCache) {
            drawSlot(graphics, centerX, centerY, punchIconCache, ClientGameEvents.punchCooldown);
        }
        if (!hideKickCache) {
            drawSlot(graphics, centerX + 41, centerY, kickIconCache, ClientGameEvents.kickCooldown);
        }
        renderSwitchPreview(graphics, mc);
    }

    /**
     * Falls back to KICK_ICON for empty boots, a non-belt item, or a blank rider name. Otherwise
     * it checks the resource manager once per name for that rider's logo texture.
     */
    private static ResourceLocation getRiderKickIcon(LocalPlayer player) {
        ItemStack boots = player.getItemBySlot(EquipmentSlot.FEET);
        if (boots.isEmpty()) {
            return KICK_ICON;
        }
        if (!KrcCompat.isBelt(boots.getItem())) {
            return KICK_ICON;
        }
        String riderName = KrcCompat.getRiderName(boots.getItem());
        if (riderName == null || riderName.isEmpty()) {
            return KICK_ICON;
        }
        // A rider name "Foo" becomes key "foo" and resource path textures/item/foo_logo.png.
        String key = riderName.toLowerCase();
        ResourceLocation cached = RIDER_ICON_CACHE.get(key);
        if (cached != null) {
            return cached;
        }
        ResourceLocation logo = ResourceLocation.fromNamespaceAndPath(
            "kamenridercraft", "textures/item/" + key + "_logo.png");
        boolean exists = Minecraft.getInstance().getResourceManager().getResource(logo).isPresent();
        ResourceLocation icon = exists ? logo : KICK_ICON;
        RIDER_ICON_CACHE.put(key, icon);
        return icon;
    }

    // Icon of the form ability bound to the given slot, or the fallback if none
    private static ResourceLocation getFormAbilityIcon(int slot, ResourceLocation fallback) {
        // The ability icon is cast without a type check, so getAbilityIcon must return a
        // ResourceLocation for any non-null result.
        String ability = FormAbilityHelper.getClientAbility(slot);
        if (ability != null) {
            Object icon = FormAbilityHelper.getAbilityIcon(ability);
            if (icon != null) {
                return (ResourceLocation) icon;
            }
        }
        return fallback;
    }

    // Form switch preview (item icon and name in the bottom-left corner)
    private static void renderSwitchPreview(GuiGraphics graphics, Minecraft mc) {
        if (!ClientGameEvents.isSwitchPreviewVisible()) return;
        String previewFormId = ClientGameEvents.getPreviewFormId();
        if (previewFormId == null) return;

        // itemFor runs once per form id, and its result is reused on later frames.
        ItemStack stack = PREVIEW_ITEM_CACHE.computeIfAbsent(previewFormId, ClientHudOverlay::itemFor);
        // The barrier stack marks an id that could not be resolved, so its name shows as "?".
        MutableComponent name = stack.is(Items.BARRIER)
                ? Component.literal("?")
                : Component.translatable(stack.getDescriptionId());

        int x = 4;
        // Anchored 34 px above the bottom of the scaled GUI. The item is drawn at (6, h-32) and
        // the white label at (26, h-28).
        int y = mc.getWindow().getGuiScaledHeight() - 34;
        graphics.renderItem(stack, x + 2, y + 2);
        graphics.drawString(mc.font, name, x + 22, y + 6, 0xFFFFFF);
    }

    private static ItemStack itemFor(String formId) {
        try {
            // ITEM is a defaulted registry, so an unknown id comes back as air. An id that fails
            // to parse throws and also ends in the barrier.
            Item item = BuiltInRegistries.ITEM.get(ResourceLocation.parse(formId));
            if (item != null && item != Items.AIR) return new ItemStack(item);
        } catch (Throwable ignored) {
        }
        return new ItemStack(Items.BARRIER);
    }

    private static void drawSlot(GuiGraphics graphics, int x, int y, ResourceLocation icon, int cooldown) {
        // The frame starts 2 px up and left of the icon, which centres the 14 px icon inside the
        // 18 px frame.
        graphics.blit(HOLDER, x - 2, y - 2, 0.0F, 0.0F, 18, 18, 18, 18);
        graphics.blit(icon, x, y, 0.0F, 0.0F, 14, 14, 14, 14);
        if (cooldown > 0) {
            // Any remaining cooldown greys the icon with black at alpha 0xAA (170 of 255). The
            // length of the cooldown is not shown.
            graphics.fill(x, y, x + 14, y + 14, 0xAA000000);
        }
    }
}
