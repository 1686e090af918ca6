/*
 * Runs client requests on the server. Form switch ids go to HenshinService, and action words are
 * dispatched to the henshin, kick and time-stop services. Messages those services return are
 * filtered before they reach the player.
 */
package com.example.generichenshin.network;

import com.example.generichenshin.decade.DecadeKickController;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KickService;
import com.example.generichenshin.service.ZioTimeStopService;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 服务端 payload 处理：形态切换请求与动作请求。 */
public final class ServerPayloadHandler {

    private ServerPayloadHandler() {}

    public static void handleFormSwitch(FormSwitchRequestPacket payload, IPayloadContext context) {
        // The work is queued rather than run at once, and it is dropped when the context's player
        // is not a ServerPlayer.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            HenshinService.handleSwitchRequest(player, payload.formId());
        });
    }

    public static void handleAction(ActionRequestPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // An action string that matches no case is ignored and sends nothing.
            switch (payload.action()) {
                case "transform" -> send(player, HenshinService.transform(player));
                case "save"      -> send(player, HenshinService.saveWeapons(player));
                case "kickmode"  -> send(player, KickService.toggleKickMode(player));
                case "punch" -> {
                    // When the time stop fires, the normal punch is skipped and no message is
                    // sent.
                    if (ZioTimeStopService.tryTimeStop(player)) return;
                    send(player, KickService.doPunch(player));
                }
                case "kick" -> {
                    // Likewise, a kick taken by DecadeKickController replaces the normal kick and
                    // sends nothing.
                    if (DecadeKickController.tryKick(player)) return;
                    send(player, KickService.doKick(player));
                }
            }
        });
    }

    /** 过滤掉不应发给玩家的消息（冷却/能量不足/装备锁），其余放行。 */
    private static void send(ServerPlayer player, Component message) {
        // A null result means nothing to report. A translatable message with one of the three
        // listed keys, such as the kick cooldown key, is dropped; any other message is sent.
        if (message == null) return;
        if (message.getContents() instanceof TranslatableContents tc) {
            String key = tc.getKey();
            if ("message.generic_henshin.kick_cooldown".equals(key)
                    || "message.generic_henshin.energy_insufficient".equals(key)
                    || "message.generic_henshin.penalty_equip_lock".equals(key)) return;
        }
        player.sendSystemMessage(message);
    }
}
