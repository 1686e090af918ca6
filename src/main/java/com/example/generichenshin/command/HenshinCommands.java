/*
 * Registers one command tree whose bare form and subcommands each run a single action for the
 * calling player: transform, cycle form, save weapons, list forms, toggle kick mode, kick, punch,
 * reload config and diagnose. Every branch goes through run, which resolves the player, applies
 * the action and relays any returned message. Each action therefore only has to map a ServerPlayer
 * to a Component, or to null for silence.
 */
package com.example.generichenshin.command;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.compat.KrcCompat;
import com.example.generichenshin.config.HenshinConfig;
import com.example.generichenshin.service.HenshinService;
import com.example.generichenshin.service.KickService;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class HenshinCommands {

    private HenshinCommands() {
    }

    /**
     * Called on the NeoForge event bus while commands are being registered, so the tree exists
     * before any player can type it.
     */
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(
                Commands.literal(GenericHenshinMod.COMMAND)
                        .executes(ctx -> run(ctx, HenshinService::transform))
                        .then(Commands.literal("next").executes(ctx -> run(ctx, HenshinService::cycleForm)))
                        .then(Commands.literal("save").executes(ctx -> run(ctx, HenshinService::saveWeapons)))
                        .then(Commands.literal("list").executes(ctx -> run(ctx, HenshinService::listForms)))
                        .then(Commands.literal("kickmode").executes(ctx -> run(ctx, KickService::toggleKickMode)))
                        .then(Commands.literal("kick").executes(ctx -> run(ctx, KickService::doKick)))
                        .then(Commands.literal("punch").executes(ctx -> run(ctx, KickService::doPunch)))
                        .then(Commands.literal("reload").executes(ctx -> run(ctx, player -> {
                            // Reload rereads settings, weapon mappings and remembered forms in
                            // this order, then always answers with the reloaded message.
                            HenshinConfig.loadSettings();
                            HenshinConfig.loadWeaponMappings();
                            HenshinConfig.loadRememberedForms();
                            return Component.translatable("message.generic_henshin.config_reloaded");
                        })))
                        .then(Commands.literal("diagnose").executes(ctx -> run(ctx, player ->
                                Component.literal(KrcCompat.diagnose()))))
        );
    }

    // Runs the action for the calling player and sends back its message, if any.
    private static int run(CommandContext<CommandSourceStack> ctx, Function<ServerPlayer, Component> action)
            throws CommandSyntaxException {
        // Throws CommandSyntaxException when the source is not a player, such as the server
        // console, so every branch fails there before its action runs.
        ServerPlayer player = ctx.getSource().getPlayerOrException();
        Component message = action.apply(player);
        if (message != null) {
            player.sendSystemMessage(message);
        }
        // Brigadier reads this as the success count; 1 is returned whether or not the action
        // produced a message.
        return 1;
    }
}
