/*
 * Plays and stops player animations that the server requests, on one dedicated layer of the player
 * animation library keyed by KUUGA_LAYER_ID. registerLayerFactory tells the library to build that
 * layer's controller for players. ensureLayer attaches a controller directly when a lookup finds
 * none, so handle always has one to trigger. handle starts the generic_henshin animation named by
 * the packet, while handleStop and the death listener stop the triggered one. Every step catches
 * Throwable and only logs it, so a library failure never escapes into the work queue or the event
 * bus.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.PlayerAnimationPacket;
import com.example.generichenshin.network.StopPlayerAnimationPacket;
import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.animation.layered.IAnimation;
import com.zigythebird.playeranimcore.enums.PlayState;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class PlayerAnimationClient {

    public static final ResourceLocation KUUGA_LAYER_ID =
            ResourceLocation.fromNamespaceAndPath("generic_henshin", "kuuga_layer");
    /**
     * The factory and manual attachment both use this priority, so either path puts the layer at
     * the same position in the player's animation stack.
     */
    private static final int KUUGA_LAYER_PRIORITY = 18500;

    /**
     * Makes later registerLayerFactory calls return early after the first registration.
     */
    private static volatile boolean factoryRegistered = false;

    private PlayerAnimationClient() {}

    public static void handle(PlayerAnimationPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                // Packets can arrive while no world is loaded, and the entity lookup needs one.
                if (Minecraft.getInstance().level == null) {
                    return;
                }
                Entity entity = Minecraft.getInstance().level.getEntity(packet.entityId());
                if (!(entity instanceof AbstractClientPlayer player)) {
                    GenericHenshinMod.LOGGER.warn("PlayerAnimationClient: entity {} not an AbstractClientPlayer", packet.entityId());
                    return;
                }
                ensureLayer(player);
                IAnimation rawLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, KUUGA_LAYER_ID);
                if (rawLayer instanceof PlayerAnimationController layer) {
                    // Clears modifiers left from earlier playback before the new animation starts.
                    layer.removeAllModifiers();
                    // The animation id is generic_henshin:<animationName>; for example, the name
                    // henshin gives generic_henshin:henshin. The returned boolean is only logged.
                    boolean loaded = layer.triggerAnimation(
                            ResourceLocation.fromNamespaceAndPath("generic_henshin", packet.animationName()), kickPrepSpeed(packet.animationName()));
                    GenericHenshinMod.LOGGER.info("Kuuga player animation '{}' -> {} (loaded={})", packet.animationName(), player.getName().getString(), loaded);
                } else {
                    GenericHenshinMod.LOGGER.warn("Kuuga animation layer missing for {} (layer={})", player.getName().getString(), rawLayer);
                }
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("PlayerAnimationClient failed to play {}: {}", packet.animationName(), t.toString());
            }
        });
    }

    public static void handleStop(StopPlayerAnimationPacket packet, IPayloadContext context) {
        context.enqueueWork(() -> {
            try {
                if (Minecraft.getInstance().level == null) {
                    return;
                }
                Entity entity = Minecraft.getInstance().level.getEntity(packet.entityId());
                if (!(entity instanceof AbstractClientPlayer player)) {
                    return;
                }
                // Unlike handle, this does not attach a layer. Without an existing controller
                // there is nothing to stop, and the request is silently ignored.
                IAnimation rawLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, KUUGA_LAYER_ID);
                if (rawLayer instanceof PlayerAnimationController layer) {
                    boolean stopped = layer.stopTriggeredAnimation();
                    GenericHenshinMod.LOGGER.info("Stopped kuuga henshin animation for {} (stopped={})", player.getName().getString(), stopped);
                }
            } catch (Throwable t) {
                GenericHenshinMod.LOGGER.warn("PlayerAnimationClient failed to stop animation: {}", t.toString());
            }
        });
    }

    /**
     * Stops any triggered animation when a player dies, so it does not carry on after death. Only
     * client-side player instances match the check.
     */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof AbstractClientPlayer player)) {
            return;
        }
        try {
            IAnimation rawLayer = PlayerAnimationAccess.getPlayerAnimationLayer(player, KUUGA_LAYER_ID);
            if (rawLayer instanceof PlayerAnimationController layer) {
                layer.stopTriggeredAnimation();
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("PlayerAnimationClient death cleanup failed: {}", t.toString());
        }
    }

    public static void registerLayerFactory() {
        if (factoryRegistered) {
            return;
        }
        // Each player the library builds data for gets a controller whose state callback always
        // returns PlayState.STOP. Playback comes from the triggerAnimation calls in handle.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(
                KUUGA_LAYER_ID,
                KUUGA_LAYER_PRIORITY,
                player -> new PlayerAnimationController(player, (controller, state, animationSetter) -> PlayState.STOP));
        factoryRegistered = true;
        GenericHenshinMod.LOGGER.info("Registered kuuga player animation layer factory");
    }

    /**
     * If the factory did not supply a controller for this player, adds one directly to the
     * player's animation manager at the same priority.
     */
    private static void ensureLayer(AbstractClientPlayer player) {
        IAnimation existing = PlayerAnimationAccess.getPlayerAnimationLayer(player, KUUGA_LAYER_ID);
        if (existing instanceof PlayerAnimationController) {
            return;
        }
        PlayerAnimationAccess.getPlayerAnimManager(player).addAnimLayer(
                KUUGA_LAYER_PRIORITY,
                new PlayerAnimationController(player, (controller, state, animationSetter) -> PlayState.STOP));
        GenericHenshinMod.LOGGER.info("Manually attached kuuga animation layer to {}", player.getName().getString());
    }

    /**
     * Returns 1.0 for every animation name; handle passes this value as the second argument of
     * triggerAnimation.
     */
    private static float kickPrepSpeed(String animationName) {
        return 1.0F;
    }
}
