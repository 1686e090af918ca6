// Stand-in for DFU's DataResult: a value or an error message.
package com.mojang.serialization;

import java.util.Optional;

public final class DataResult<R> {
    private final R value;
    private final String error;

    private DataResult(R value, String error) {
        this.value = value;
        this.error = error;
    }

    public static <R> DataResult<R> success(R value) { return new DataResult<>(value, null); }
    public static <R> DataResult<R> error(String message) { return new DataResult<>(null, message); }

    /**
     * Gives the message itself, where DFU gives an Error object.
     */
    public Optional<String> error() { return Optional.ofNullable(error); }
    public boolean isSuccess() { return error == null; }

    public R getOrThrow() {
        if (error != null) throw new IllegalStateException(error);
        return value;
    }
}
