/*
 * Intercepts interaction key presses on the client. onInteractionKey fetches the local player and
 * checks it with canCombat. For an attack or a main-hand use, it sends a MightyCombatPacket to the
 * server and cancels the event, so vanilla neither attacks, uses the item nor swings the arm.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.network.MightyCombatPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 空手战斗客户端入口：全套盔甲 + 主手为空时，
 * 攻击键发送普攻（action 0），主手使用键发送重击（action 1），并取消原版操作。
 */
public final class ClientMightyCombat {

    private ClientMightyCombat() {}

    @SubscribeEvent
    public static void onInteractionKey(InputEvent.InteractionKeyMappingTriggered event) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The player is null while no world is joined, so it is tested before canCombat reads its
        // slots.
        if (player == null || !canCombat(player)) return;
        if (event.isAttack()) {
            PacketDistributor.sendToServer(new MightyCombatPacket(0));
        } else if (event.isUseItem() && event.getHand() == InteractionHand.MAIN_HAND) {
            PacketDistributor.sendToServer(new MightyCombatPacket(1));
        } else {
            // Pick-block presses and off-hand use presses return here uncancelled, leaving them to
            // vanilla.
            return;
        }
        event.setSwingHand(false);
        event.setCanceled(true);
    }

    /** 与服务端相同的装备校验：空手 + 全套盔甲。 */
    private static boolean canCombat(LocalPlayer player) {
        return !player.getItemBySlot(EquipmentSlot.HEAD).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.CHEST).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.LEGS).isEmpty()
                && !player.getItemBySlot(EquipmentSlot.FEET).isEmpty()
                && player.getMainHandItem().isEmpty();
    }
}
