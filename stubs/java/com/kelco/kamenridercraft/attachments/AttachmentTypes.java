// Stand-in for Kamen Rider Craft's AttachmentTypes: the ability state kept on entities.
package com.kelco.kamenridercraft.attachments;

import java.util.function.Supplier;

import net.neoforged.neoforge.attachment.AttachmentType;

public final class AttachmentTypes {
    private static final AttachmentType<String> USED_ABILITY_TYPE = AttachmentType.builder(() -> "").build();
    private static final AttachmentType<Integer> ABILITY_TICK_TYPE = AttachmentType.builder(() -> 0).build();
    private static final AttachmentType<Integer> ABILITY_COOLDOWN_TYPE = AttachmentType.builder(() -> 0).build();

    public static final Supplier<AttachmentType<String>> USED_ABILITY = () -> USED_ABILITY_TYPE;
    public static final Supplier<AttachmentType<Integer>> ABILITY_TICK = () -> ABILITY_TICK_TYPE;
    public static final Supplier<AttachmentType<Integer>> ABILITY_COOLDOWN = () -> ABILITY_COOLDOWN_TYPE;

    private AttachmentTypes() {}
}
