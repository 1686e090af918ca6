// Stand-in for Minecraft's Holder: a reference to a registry entry.
package net.minecraft.core;

import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    T value();

    default boolean is(Holder<T> other) { return other != null && other.value() == value(); }

    static <T> Holder<T> direct(T value) { return () -> value; }

    final class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }
        @Override public T value() { return value; }
        @Override public String toString() { return "Reference{" + key.location() + "}"; }

        /** Holders of one entry are equal, whichever kind they are. */
        @Override public boolean equals(Object o) { return o instanceof Holder<?> h && h.value() == value; }
        @Override public int hashCode() { return System.identityHashCode(value); }
    }
}
