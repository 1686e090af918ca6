// Stand-in for Kamen Rider Craft's ability key payload: the client's ability key (1 or 2) starts the worn form's ability.
package com.kelco.kamenridercraft.network;

import com.kelco.kamenridercraft.abilities.AbilityUtil;
import com.kelco.kamenridercraft.item.base_items.RiderDriverItem;
import com.kelco.kamenridercraft.item.base_items.RiderFormChangeItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record AbilityKeyPacket(int key) implements CustomPacketPayload {
    public static final Type<AbilityKeyPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("kamenridercraft", "ability_key"));
    public static final StreamCodec<ByteBuf, AbilityKeyPacket> STREAM_CODEC = StreamCodec.composite(ByteBufCodecs.VAR_INT, AbilityKeyPacket::key, AbilityKeyPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() { return TYPE; }

    /** With the belt's whole armour worn, the first form on the belt with an ability for that key uses it. */
    public static void handle(AbilityKeyPacket payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            ItemStack belt = player.getItemBySlot(EquipmentSlot.FEET);
            if (!(belt.getItem() instanceof RiderDriverItem driver) || player.getItemBySlot(EquipmentSlot.HEAD).getItem() != driver.helmet
                    || player.getItemBySlot(EquipmentSlot.CHEST).getItem() != driver.chestplate
                    || player.getItemBySlot(EquipmentSlot.LEGS).getItem() != driver.leggings) return;
            for (int slot = 1; slot <= driver.numBaseFormItems; slot++) {
                Item form = RiderDriverItem.getFormItem(belt, slot);
                String ability = form instanceof RiderFormChangeItem f ? (payload.key() == 1 ? f.getSlotOneAbility() : f.getSlotTwoAbility()) : null;
                if (ability != null) {
                    AbilityUtil.calculateAbility(player, ability);
                    return;
                }
            }
        });
    }
}
