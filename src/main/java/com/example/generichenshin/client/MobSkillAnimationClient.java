/*
 * Plays skill animations on mobs when the matching packet arrives. The handler moves to the client
 * main thread, resolves the packet's entity id in the current level, and passes on only Mob
 * instances. The named animation is looked up in one animation file that is parsed on first use
 * and then cached. A match becomes a layer at priority 0 on the mob's animation stack and replaces
 * the layer started earlier for that same entity, so replays restart instead of stacking. Load and
 * playback failures are logged as warnings and otherwise ignored.
 */
package com.example.generichenshin.client;

import com.example.generichenshin.GenericHenshinMod;
import com.example.generichenshin.network.MobSkillAnimationPacket;

import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.KeyframeAnimationPlayer;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.data.gson.AnimationSerializing;

import java.io.BufferedReader;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import me.Thelnfamous1.mobplayeranimator.api.MobAnimationAccess;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client-side playback of skill animations on non-player entities (Mobs)
 * using Mob Player Animator.
 */
public final class MobSkillAnimationClient {
    /**
     * Every animation name is looked up in this one file. A name that is not in it does nothing
     * and logs nothing.
     */
    private static final ResourceLocation KRC_DEFAULT_ANIMATION =
            ResourceLocation.fromNamespaceAndPath("kamenridercraft", "player_animations/default.animation.json");

    /**
     * The result is cached even when it is an empty list, so a missing or unreadable file is read
     * only once.
     */
    private static final Map<ResourceLocation, List<KeyframeAnimation>> ANIMATION_CACHE = new ConcurrentHashMap<>();
    // entityId -> active layer, so we can swap animations
    private static final Map<Integer, KeyframeAnimationPlayer> ACTIVE_LAYERS = new ConcurrentHashMap<>();

    private MobSkillAnimationClient() {}

    public static void handle(MobSkillAnimationPacket packet, IPayloadContext context) {
        // Defers the level lookup and layer changes from the network thread to the client main
        // thread.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.level == null) return;
            Entity entity = mc.level.getEntity(packet.entityId());
            // An entity id that is unknown in the client level, or that is not a Mob, is dropped.
            if (!(entity instanceof Mob mob)) return;
            playMobAnimation(mob, packet.animationName());
        });
    }

    private static void playMobAnimation(Mob mob, String animationName) {
        try {
            AnimationStack stack = MobAnimationAccess.getMobAnimLayer(mob);
            List<KeyframeAnimation> anims = ANIMATION_CACHE.computeIfAbsent(KRC_DEFAULT_ANIMATION, MobSkillAnimationClient::loadAnimations);
            for (KeyframeAnimation anim : anims) {
                if (animationName.equals(anim.getName())) {
                    // Only default.kick_loop repeats; everything else plays once
                    boolean loop = "default.kick_loop".equals(animationName);
                    KeyframeAnimationPlayer player = new KeyframeAnimationPlayer(anim, 0, loop);
                    // Replace existing layer for clean restart / transition
                    ACTIVE_LAYERS.keySet().removeIf(id -> mob.level().getEntity(id) == null);
                    // put returns the layer this entity was playing before, which is taken off the
                    // stack before the new one is added.
                    KeyframeAnimationPlayer prev = ACTIVE_LAYERS.put(mob.getId(), player);
                    if (prev != null) {
                        stack.removeLayer(prev);
                    }
                    stack.addAnimLayer(0, player);
                    return;
                }
            }
        } catch (Throwable t) {
            // Catching Throwable keeps a failure in the animation library from reaching the
            // main-thread task.
            GenericHenshinMod.LOGGER.warn("Failed to play mob skill animation {} on {}: {}",
                    animationName, mob, t.toString());
        }
    }

    private static List<KeyframeAnimation> loadAnimations(ResourceLocation location) {
        try {
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(location);
            if (resource.isEmpty()) {
                return Collections.emptyList();
            }
            // try-with-resources closes the reader. deserializeAnimation returns every animation
            // defined in the file, which playMobAnimation then searches by name.
            try (BufferedReader reader = resource.get().openAsReader()) {
                return AnimationSerializing.deserializeAnimation(reader);
            }
        } catch (Throwable t) {
            GenericHenshinMod.LOGGER.warn("Failed to load mob skill animations {}: {}", location, t.toString());
            return Collections.emptyList();
        }
    }
}
