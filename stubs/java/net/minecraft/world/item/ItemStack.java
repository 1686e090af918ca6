// Stand-in for Minecraft's ItemStack: an item, a count and data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);

    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ItemStack decode(RegistryFriendlyByteBuf buf) {
            // Sent as a flag plus the save() tag, so only id, count and custom data cross the
            // wire, unlike Minecraft, which writes the count, item and full component patch.
            if (!buf.readBoolean()) return EMPTY;
            return parse(null, buf.readNbt()).orElse(EMPTY);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ItemStack stack) {
            buf.writeBoolean(!stack.isEmpty());
            if (!stack.isEmpty()) buf.writeNbt((CompoundTag) stack.save(null));
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, List<ItemStack>> OPTIONAL_LIST_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public List<ItemStack> decode(RegistryFriendlyByteBuf buf) {
            int n = ByteBufCodecs.VAR_INT.decode(buf);
            List<ItemStack> list = new ArrayList<>(n);
            for (int i = 0; i < n; i++) list.add(OPTIONAL_STREAM_CODEC.decode(buf));
            return list;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, List<ItemStack> list) {
            ByteBufCodecs.VAR_INT.encode(buf, list.size());
            for (ItemStack s : list) OPTIONAL_STREAM_CODEC.encode(buf, s);
        }
    };

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }
    public boolean isEmpty() { return this == EMPTY || item == null || item == Items.AIR || count <= 0; }
    public boolean is(Item other) { return getItem() == other; }
    public int getCount() { return isEmpty() ? 0 : count; }
    public void setCount(int count) { this.count = count; }
    public void shrink(int n) { count -= n; }
    public void grow(int n) { count += n; }
    public int getMaxStackSize() { return getItem().getMaxStackSize(); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<? super T> type, T value) {
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public ItemStack copy() {
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count);
        c.components.putAll(components);
        return c;
    }

    public ItemStack copyWithCount(int n) {
        ItemStack c = copy();
        if (!c.isEmpty()) c.setCount(n);
        return c;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        return a.getItem() == b.getItem() && a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || (a.getCount() == b.getCount() && isSameItemSameComponents(a, b));
    }

    public String getDescriptionId() { return getItem().getDescriptionId(); }

    /**
     * Ignores any custom name on the stack, unlike Minecraft, which shows a CUSTOM_NAME component
     * before the item's own name.
     */
    public MutableComponent getHoverName() { return Component.translatable(getItem().getDescriptionId()); }

    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        return getItem().use(level, player, hand);
    }

    /** Writes {id, count, components} as the game saves item stacks. */
    public Tag save(HolderLookup.Provider registries) {
        if (isEmpty()) throw new IllegalStateException("Cannot encode empty ItemStack");
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.ITEM.getKey(item).toString());
        tag.putInt("count", count);
        // Only the custom-data component is written, while Minecraft saves the full component
        // patch.
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        if (custom != null) {
            CompoundTag comps = new CompoundTag();
            comps.put(DataComponents.CUSTOM_DATA.id(), custom.copyTag());
            tag.put("components", comps);
        }
        return tag;
    }

    public static Optional<ItemStack> parse(HolderLookup.Provider registries, Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Optional.empty();
        ResourceLocation id = ResourceLocation.tryParse(c.getString("id"));
        if (id == null || !BuiltInRegistries.ITEM.containsKey(id)) return Optional.empty();
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.get(id), c.contains("count") ? c.getInt("count") : 1);
        CompoundTag comps = c.getCompound("components");
        // Only custom data is read back, to match save here.
        if (comps.contains(DataComponents.CUSTOM_DATA.id())) {
            stack.set(DataComponents.CUSTOM_DATA, CustomData.of(comps.getCompound(DataComponents.CUSTOM_DATA.id())));
        }
        return Optional.of(stack);
    }

    @Override
    public String toString() {
        if (isEmpty()) return "empty";
        CustomData custom = get(DataComponents.CUSTOM_DATA);
        return count + " " + BuiltInRegistries.ITEM.getKey(item) + (custom == null ? "" : " " + custom.getUnsafe());
    }
}
