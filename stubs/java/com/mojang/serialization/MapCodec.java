// Stand-in for DFU's MapCodec: reads fields of a JSON object.
package com.mojang.serialization;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Optional;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract DataResult<A> decode(JsonOps ops, JsonObject input);

    /**
     * The getter is ignored, since this stub only decodes; DFU's forGetter keeps it for encoding
     * records.
     */
    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) { return new RecordCodecBuilder<>(this); }

    static <A> MapCodec<A> field(String name, Codec<A> codec, A defaultValue, boolean optional) {
        return new MapCodec<>() {
            @Override
            public DataResult<A> decode(JsonOps ops, JsonObject input) {
                JsonElement e = input.get(name);
                if (e == null) return optional ? DataResult.success(defaultValue) : DataResult.error("No key " + name + " in " + input);
                DataResult<A> r = codec.parse(ops, e);
                return r.isSuccess() ? r : DataResult.error(name + ": " + r.error().get());
            }
        };
    }

    static <A> MapCodec<Optional<A>> optionalField(String name, Codec<A> codec) {
        return new MapCodec<>() {
            @Override
            public DataResult<Optional<A>> decode(JsonOps ops, JsonObject input) {
                JsonElement e = input.get(name);
                if (e == null) return DataResult.success(Optional.empty());
                DataResult<A> r = codec.parse(ops, e);
                return r.isSuccess() ? DataResult.success(Optional.of(r.getOrThrow())) : DataResult.error(name + ": " + r.error().get());
            }
        };
    }
}
