// Stand-in for NeoForge's DeferredHolder: a registry entry filled in at registration.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    private final ResourceKey<? extends Registry<R>> registryKey;
    private final ResourceLocation id;

    public DeferredHolder(ResourceKey<? extends Registry<R>> registryKey, ResourceLocation id) {
        this.registryKey = registryKey;
        this.id = id;
    }

    public ResourceLocation getId() { return id; }

    @Override
    public R value() {
        Registry<R> registry = BuiltInRegistries.byKey(registryKey);
        if (registry == null || !registry.containsKey(id)) throw new NullPointerException("Trying to access unbound value: " + id);
        return registry.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() { return (T) value(); }

    @Override public boolean is(Holder<R> other) { return other != null && other.value() == value(); }

    /** Equal to any holder of the same entry, so it finds what a registry holder keys and the other way round. */
    @Override public boolean equals(Object o) { return o == this || (isBound() && o instanceof Holder<?> h && h.value() == value()); }
    /**
     * Hashes by the entry's identity once bound and by id before, so the hash changes at binding;
     * NeoForge hashes the resource key.
     */
    @Override public int hashCode() { return isBound() ? System.identityHashCode(value()) : id.hashCode(); }

    public boolean isBound() {
        Registry<R> registry = BuiltInRegistries.byKey(registryKey);
        return registry != null && registry.containsKey(id);
    }
    @Override public String toString() { return "DeferredHolder{" + id + "}"; }
}
