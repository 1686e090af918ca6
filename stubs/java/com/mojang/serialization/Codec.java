// Stand-in for DFU's Codec, reading JSON.
package com.mojang.serialization;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;

public interface Codec<A> {
    DataResult<A> parse(JsonOps ops, JsonElement input);

    Codec<String> STRING = primitive(e -> e.getAsJsonPrimitive().isString() ? e.getAsString() : null, "string");
    Codec<Integer> INT = primitive(e -> e.getAsJsonPrimitive().isNumber() ? e.getAsInt() : null, "int");
    Codec<Float> FLOAT = primitive(e -> e.getAsJsonPrimitive().isNumber() ? e.getAsFloat() : null, "float");

    private static <A> Codec<A> primitive(Function<JsonElement, A> read, String what) {
        return new Codec<>() {
            @Override
            public DataResult<A> parse(JsonOps ops, JsonElement input) {
                A v = input != null && input.isJsonPrimitive() ? read.apply(input) : null;
                return v == null ? DataResult.error("Not a " + what + ": " + input) : DataResult.success(v);
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<B> parse(JsonOps ops, JsonElement input) {
                DataResult<A> a = self.parse(ops, input);
                if (!a.isSuccess()) return DataResult.error(a.error().get());
                // A RuntimeException from the mapping becomes an error here; DFU's xmap lets it
                // propagate.
                try {
                    return DataResult.success(to.apply(a.getOrThrow()));
                } catch (RuntimeException e) {
                    return DataResult.error(e.getMessage());
                }
            }
        };
    }

    default Codec<List<A>> listOf() {
        Codec<A> self = this;
        return new Codec<>() {
            @Override
            public DataResult<List<A>> parse(JsonOps ops, JsonElement input) {
                if (input == null || !input.isJsonArray()) return DataResult.error("Not a list: " + input);
                List<A> out = new ArrayList<>();
                for (JsonElement e : input.getAsJsonArray()) {
                    DataResult<A> r = self.parse(ops, e);
                    // Stops at the first bad element with no partial result; DFU keeps decoding
                    // and returns an error carrying the good elements.
                    if (!r.isSuccess()) return DataResult.error(r.error().get());
                    out.add(r.getOrThrow());
                }
                return DataResult.success(List.copyOf(out));
            }
        };
    }

    default MapCodec<Optional<A>> optionalFieldOf(String name) { return MapCodec.optionalField(name, this); }
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) { return MapCodec.field(name, this, defaultValue, true); }
}
