// Stand-in of the host (Minecraft / Forge) for this project: DFU's DataResult, a value or an error with an optional partial value.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

public final class DataResult<R> {
    private final R value;
    private final Supplier<String> error;
    private final R partial;

    private DataResult(R value, Supplier<String> error, R partial) {
        this.value = value;
        this.error = error;
        this.partial = partial;
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message, null);
    }

    /** The value on success, empty on error (even with a partial value). */
    public Optional<R> result() {
        return error == null ? Optional.ofNullable(value) : Optional.empty();
    }

    /** On error, reports the message and yields the partial value if any; on success, the value. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (error == null) return Optional.ofNullable(value);
        onError.accept(error.get());
        return Optional.ofNullable(partial);
    }

    public Optional<PartialResult<R>> error() {
        return error == null ? Optional.empty() : Optional.of(new PartialResult<>(error.get(), Optional.ofNullable(partial)));
    }

    public boolean isSuccess() {
        return error == null;
    }

    @Override
    public String toString() {
        return error == null ? "DataResult.Success[" + value + "]"
                : "DataResult.Error['" + error.get() + "'" + (partial == null ? "" : ": " + partial) + "]";
    }

    public record PartialResult<R>(String message, Optional<R> partialResult) {
    }
}
