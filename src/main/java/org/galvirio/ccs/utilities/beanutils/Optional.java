/*
 * A serializable holder for one optional value, where a null field means empty. All empty
 * instances built by the factories are the shared EMPTY.
 */
package org.galvirio.ccs.utilities.beanutils;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.Objects;

/**
 * A serializable container that holds one value or none.
 */
public final class Optional<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Shared by empty() and by ofNullable(null). The unchecked cast in empty() cannot yield a
     * wrong-typed value because this instance holds none.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    public static <T> Optional<T> of(T value) {
        // of(null) throws NullPointerException from requireNonNull; use ofNullable when null is
        // allowed.
        return new Optional<>(Objects.requireNonNull(value));
    }

    public static <T> Optional<T> ofNullable(T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "Optional.empty" : "Optional[" + value + "]";
    }
}
