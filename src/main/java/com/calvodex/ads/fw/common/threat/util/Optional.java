package com.calvodex.ads.fw.common.threat.util;

import java.util.NoSuchElementException;

/**
 * A value that may be absent, like java.util.Optional, kept beside the threat module's own
 * Supplier, Consumer and Function. Instances are immutable.
 */
public final class Optional<T> {

    /**
     * This one instance serves every type. It holds no value, so the unchecked cast in empty() can
     * never hand out a wrongly typed element.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    /**
     * Only of() creates a present instance, and it rejects null. A null value therefore always
     * means empty.
     */
    private Optional(T value) {
        this.value = value;
    }

    /**
     * @return the shared empty instance
     */
    @SuppressWarnings("unchecked")
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * @throws NullPointerException if value is null
     */
    public static <T> Optional<T> of(T value) {
        if (value == null) {
            throw new NullPointerException();
        }
        return new Optional<>(value);
    }

    public boolean isPresent() {
        return value != null;
    }

    /**
     * @throws NoSuchElementException if no value is present
     */
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }
}
