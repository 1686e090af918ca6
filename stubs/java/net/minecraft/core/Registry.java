// Stand-in for Minecraft's Registry: named entries with holders, kept in insertion order.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * A plain class here, whereas Minecraft's Registry is an interface implemented by MappedRegistry.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, Holder.Reference<T>> byName = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new LinkedHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    public static <T> T register(Registry<? super T> registry, ResourceLocation id, T value) {
        registry.add(id, value);
        return value;
    }

    public static <T> T register(Registry<? super T> registry, String id, T value) {
        return register(registry, ResourceLocation.parse(id), value);
    }

    @SuppressWarnings("unchecked")
    public synchronized Holder.Reference<T> add(ResourceLocation id, Object value) {
        if (byName.containsKey(id)) throw new IllegalStateException("Duplicate registration " + id + " in " + key.location());
        Holder.Reference<T> ref = new Holder.Reference<>(ResourceKey.create(key, id), (T) value);
        byName.put(id, ref);
        byValue.put((T) value, id);
        return ref;
    }

    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** The entry, or the default entry (null for registries without one) when the id is unknown. */
    public T get(ResourceLocation id) {
        Holder.Reference<T> ref = id == null ? null : byName.get(id);
        if (ref == null && defaultKey != null && !defaultKey.equals(id)) return get(defaultKey);
        return ref == null ? null : ref.value();
    }

    public T get(ResourceKey<T> key) { return get(key.location()); }

    public ResourceLocation getKey(T value) {
        ResourceLocation id = byValue.get(value);
        return id == null ? defaultKey : id;
    }

    public ResourceLocation getDefaultKey() { return defaultKey; }
    public boolean containsKey(ResourceLocation id) { return byName.containsKey(id); }

    @SuppressWarnings("unchecked")
    public <H extends Holder<T>> Optional<H> getHolder(ResourceKey<T> key) {
        return Optional.ofNullable((H) byName.get(key.location()));
    }

    public Optional<Holder.Reference<T>> getHolder(ResourceLocation id) { return Optional.ofNullable(byName.get(id)); }

    public Holder.Reference<T> getOrThrow(ResourceKey<T> key) {
        Holder.Reference<T> ref = byName.get(key.location());
        if (ref == null) throw new IllegalStateException("Missing key in " + this.key.location() + ": " + key.location());
        return ref;
    }

    public Iterable<ResourceLocation> keySet() { return byName.keySet(); }
    public int size() { return byName.size(); }

    @Override
    public Iterator<T> iterator() { return byValue.keySet().iterator(); }
}
