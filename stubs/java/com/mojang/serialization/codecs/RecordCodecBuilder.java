// Stand-in for DFU's RecordCodecBuilder: a field of a record codec, and the builder of record codecs.
package com.mojang.serialization.codecs;

import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import com.mojang.serialization.MapCodec;

import java.util.function.Function;

public final class RecordCodecBuilder<O, F> {
    private final MapCodec<F> codec;

    public RecordCodecBuilder(MapCodec<F> codec) {
        this.codec = codec;
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, MapCodec<O>> builder) { return builder.apply(new Instance<>()); }

    @FunctionalInterface
    public interface Function5<A, B, C, D, E, R> {
        R apply(A a, B b, C c, D d, E e);
    }

    public static final class Instance<O> {
        /**
         * Only the five-field group exists here; DFU's Instance has overloads for one to sixteen
         * fields.
         */
        public <F1, F2, F3, F4, F5> P5<O, F1, F2, F3, F4, F5> group(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
                RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {
            return new P5<>(f1, f2, f3, f4, f5);
        }
    }

    public record P5<O, F1, F2, F3, F4, F5>(RecordCodecBuilder<O, F1> f1, RecordCodecBuilder<O, F2> f2,
            RecordCodecBuilder<O, F3> f3, RecordCodecBuilder<O, F4> f4, RecordCodecBuilder<O, F5> f5) {

        public MapCodec<O> apply(Instance<O> instance, Function5<F1, F2, F3, F4, F5, O> constructor) {
            RecordCodecBuilder<O, ?>[] fields = new RecordCodecBuilder[]{f1, f2, f3, f4, f5};
            return new MapCodec<>() {
                @Override
                @SuppressWarnings("unchecked")
                public DataResult<O> decode(JsonOps ops, JsonObject input) {
                    Object[] values = new Object[5];
                    for (int i = 0; i < 5; i++) {
                        DataResult<?> r = fields[i].codec.decode(ops, input);
                        // Returns at the first failing field; DFU decodes all fields and joins
                        // their errors.
                        if (!r.isSuccess()) return DataResult.error(r.error().get());
                        values[i] = r.getOrThrow();
                    }
                    return DataResult.success(constructor.apply((F1) values[0], (F2) values[1], (F3) values[2], (F4) values[3], (F5) values[4]));
                }
            };
        }
    }
}
