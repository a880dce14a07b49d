package com.calvodex.aiagent.common.constants;

/**
 * An interface for objects that can produce copies of themselves.
 * <p>
 * Implementing classes must provide a mechanism to create both shallow and deep copies.
 * </p>
 *
 * @param <T> the type of the object to be copied
 */
public interface Copyable<T> {

    /**
     * Creates a shallow copy of the implementing object.
     * <p>
     * Fields of primitive types are copied by value, but nested objects or collections
     * continue to reference the same underlying instances.
     * </p>
     *
     * @return a new instance sharing references with the original object
     */
    T shallowCopy();

    /**
     * Creates a deep copy of the implementing object.
     * <p>
     * All nested mutable structures—maps, lists, objects—are recursively duplicated.
     * Modifications to the returned object must not affect the original, and vice versa.
     * </p>
     *
     * @return a new instance fully independent from the original object
     */
    T deepCopy();
}
