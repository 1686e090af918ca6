/*
 * Client tick and scroll handlers turn key input into server requests. With no screen open and a
 * connection present, onClientTick sends transform, save and kick-mode requests, runs a
 * hold-and-release state machine for form switching, and sends punch and kick requests while local
 * kick mode is on. Holding the next-form key, with Ctrl when config requires it, enters switch
 * mode; onMouseScrolled then moves the preview index, swallows the scroll, and sends a switch
 * either at once or on release depending on config. The preview list arrives from the server via
 * setPreviewFormIds. Two ability keybindings of another mod are found by reflection so their
 * queued clicks can be drained.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.ActionRequestPacket;
import com.example.generichenshin.network.FormSwitchRequestPacket;
import com.mojang.blaze3d.platform.InputConstants;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

public final class ClientGameEvents {

    private static boolean kickModeLocal = false;
    /**
     * Set to 100 when a request is sent and decremented once per client tick.
     */
    public static int punchCooldown = 0;
    public static int kickCooldown = 0;
    private static KeyMapping krcAbilityKeyOne;
    private static KeyMapping krcAbilityKeyTwo;

    // ===== 滚轮预留形态切换状态（客户端预览，保留二段确认） =====
    private static boolean switchModeActive = false;
    private static boolean switchScrollUsed = false;     // 本轮按住期间是否滚轮过
    private static int switchPreviewIndex = 0;           // 预览列表当前位置
    /**
     * 40 ticks is the two seconds the HUD lingers after a release.
     */
    private static int switchTransientTicks = 0;         // HUD 再显示 2 秒倒计时
    private static List<String> switchPreviewFormIds = new ArrayList<>();
    private static String switchCurrentFormId = null;

    private ClientGameEvents() {}

    public static boolean isKickModeLocal() {
        return kickModeLocal;
    }

    public static void setKickModeLocal(boolean on) {
        kickModeLocal = on;
    }

    /** 服务端同步预留形态到客户端 */
    public static void setPreviewFormIds(List<String> ids, String currentFormId) {
        // Copies the incoming list; null becomes an empty list and an empty current id becomes
        // null.
        switchPreviewFormIds = ids == null ? new ArrayList<>() : new ArrayList<>(ids);
        switchCurrentFormId = currentFormId != null && !currentFormId.isEmpty() ? currentFormId : null;
        // Keeps the index valid when the list shrinks, e.g. index 5 with a new list of 3 resets to
        // 0.
        if (switchPreviewIndex >= switchPreviewFormIds.size()) {
            switchPreviewIndex = 0;
        }
    }

    public static boolean isSwitchPreviewVisible() {
        return (switchModeActive || switchTransientTicks > 0) && com.example.generichenshin.config.HenshinConfig.isSwitchPreviewHud() && !switchPreviewFormIds.isEmpty();
    }

    public static String getPreviewFormId() {
        if (switchPreviewFormIds.isEmpty()) return null;
        // Floor modulo, because scrolling up can push the index negative: index -1 with 3 forms
        // gives ((-1 % 3) + 3) % 3 = 2.
        int idx = ((switchPreviewIndex % switchPreviewFormIds.size()) + switchPreviewFormIds.size()) % switchPreviewFormIds.size();
        return switchPreviewFormIds.get(idx);
    }

    /** 默认从当前形态的下一个形态开始预览 */
    private static int nextSwitchPreviewIndex() {
        if (switchPreviewFormIds.isEmpty()) return 0;
        if (switchCurrentFormId != null) {
            int idx = switchPreviewFormIds.indexOf(switchCurrentFormId);
            // Wraps past the end, e.g. forms [a, b, c] with current c gives index 0.
            if (idx >= 0) return (idx + 1) % switchPreviewFormIds.size();
        }
        // Current form unknown: second entry, or 0 for a one-entry list.
        return 1 % switchPreviewFormIds.size();
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.screen != null || mc.getConnection() == null || mc.player == null) return;

        long window = mc.getWindow().getWindow();
        boolean shift = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_SHIFT) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_SHIFT);
        boolean ctrl = InputConstants.isKeyDown(window, GLFW.GLFW_KEY_LEFT_CONTROL) || InputConstants.isKeyDown(window, GLFW.GLFW_KEY_RIGHT_CONTROL);

        // consumeClick drains one queued press per tick.
        if (ClientModEvents.HENSHIN.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("transform"));
        }
        if (ClientModEvents.SAVE_WEAPON.consumeClick()) {
            PacketDistributor.sendToServer(new ActionRequestPacket("save"));
        }
        // consumeClick is evaluated before the shift test, so the press is consumed even without
        // shift and then dropped.
        if (ClientModEvents.KICK_TOGGLE.consumeClick() && shift) {
            consumeKrcAbilityKeyOne();
            kickModeLocal = !kickModeLocal;
            PacketDistributor.sendToServer(new ActionRequestPacket("kickmode"));
        }
        // isDown follows the held state rather than queued clicks, which lets release be detected
        // below.
        boolean switchTrigger = ClientModEvents.NEXT_FORM.isDown();
        boolean switchEnter = com.example.generichenshin.config.HenshinConfig.isMouseWheelSwitchRequiresHold()
                ? (ctrl && switchTrigger) : switchTrigger;
        // Entering switch mode starts the preview one past the current form and clears the
        // lingering HUD countdown.
        if (switchEnter && !switchModeActive) {
            switchModeActive = true;
            switchScrollUsed = false;
            switchPreviewIndex = nextSwitchPreviewIndex();
            switchTransientTicks = 0;
            GenericHenshinMod.LOGGER.debug("Switch mode enter, forms={}", switchPreviewFormIds.size());
        }
        if (!switchEnter && switchModeActive) {
            // With scrolling and release-mode switching, the previewed form is sent; when
            // immediate mode already sent it during scrolling, nothing is sent here.
            if (switchScrollUsed && com.example.generichenshin.config.HenshinConfig.isSwitchOnKeyRelease()) {
                String target = getPreviewFormId();
                GenericHenshinMod.LOGGER.debug("Switch release send form={}", target);
                if (target != null) {
                    PacketDistributor.sendToServer(new FormSwitchRequestPacket(target));
                }
                switchTransientTicks = 0;
            } else if (!switchScrollUsed) {
                // 未滚轮就松键：切到当前形态的下一个，无预览列表时交给服务端 next
                String target = null;
                // A release without scrolling picks the next form after the current one; with no
                // list, the server-side next command is used instead.
                if (!switchPreviewFormIds.isEmpty()) {
                    switchPreviewIndex = nextSwitchPreviewIndex();
                    target = getPreviewFormId();
                }
                if (target != null) {
                    PacketDistributor.sendToServer(new FormSwitchRequestPacket(target));
                } else {
                    consumeKrcAbilityKeyTwo();
                    mc.getConnection().sendCommand("generic_henshin next");
                }
                // The HUD stays visible 40 more ticks so the chosen form can be seen.
                switchTransientTicks = 40;
            }
            switchModeActive = false;
            switchScrollUsed = false;
        }
        // Countdown runs only while the switch key is released.
        if (!switchEnter && switchTransientTicks > 0) {
            switchTransientTicks--;
        }

        boolean punchDown = ClientModEvents.PUNCH.consumeClick();
        boolean kickDown = ClientModEvents.KICK.consumeClick();
        // Clicks are consumed above regardless, so presses made with Shift or Ctrl held, or
        // outside kick mode, are discarded.
        if (kickModeLocal && !shift && !ctrl) {
            if (punchDown) {
                PacketDistributor.sendToServer(new ActionRequestPacket("punch"));
                punchCooldown = 100;
            }
            if (kickDown) {
                PacketDistributor.sendToServer(new ActionRequestPacket("kick"));
                kickCooldown = 100;
            }
        }

        if (punchCooldown > 0) punchCooldown--;
        if (kickCooldown > 0) kickCooldown--;
    }

    @SubscribeEvent
    public static void onMouseScrolled(InputEvent.MouseScrollingEvent event) {
        // Scrolling passes through untouched unless switch mode is active and there are forms to
        // preview.
        if (!switchModeActive || switchPreviewFormIds.isEmpty()) return;
        double dy = event.getScrollDeltaY();
        if (dy == 0.0) return;
        // Scrolling up moves to the previous form, scrolling down to the next.
        if (dy > 0) {
            switchPreviewIndex -= 1;
        } else {
            switchPreviewIndex += 1;
        }
        switchScrollUsed = true;
        GenericHenshinMod.LOGGER.debug("Switch scroll captured, index={}", switchPreviewIndex);
        if (!com.example.generichenshin.config.HenshinConfig.isSwitchOnKeyRelease()) {
            String formId = getPreviewFormId();
            if (formId != null) {
                PacketDistributor.sendToServer(new FormSwitchRequestPacket(formId));
            }
        }
        // Cancelled so the same scroll does not also reach normal handling such as hotbar
        // selection.
        event.setCanceled(true);
    }

    private static void initKrcKeys() {
        try {
            // If the class or fields are absent, both keys stay null and the lookup is retried on
            // each later consume call.
            Class<?> keyBindingsClass = Class.forName("com.kelco.kamenridercraft.client.KeyBindings");
            Object keyBindings = keyBindingsClass.getField("INSTANCE").get(null);
            Field keyOne = keyBindingsClass.getField("AbilityKeyOne");
            Field keyTwo = keyBindingsClass.getField("AbilityKeyTwo");
            krcAbilityKeyOne = (KeyMapping) keyOne.get(keyBindings);
            krcAbilityKeyTwo = (KeyMapping) keyTwo.get(keyBindings);
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.debug("Cannot reflect KRC keybindings: {}", t.toString());
            krcAbilityKeyOne = null;
            krcAbilityKeyTwo = null;
        }
    }

    private static boolean consumeKrcAbilityKeyTwo() {
        if (krcAbilityKeyTwo == null) initKrcKeys();
        // False when the key could not be found or had no queued click.
        return krcAbilityKeyTwo != null && krcAbilityKeyTwo.consumeClick();
    }

    private static boolean consumeKrcAbilityKeyOne() {
        if (krcAbilityKeyOne == null) initKrcKeys();
        return krcAbilityKeyOne != null && krcAbilityKeyOne.consumeClick();
    }

}
