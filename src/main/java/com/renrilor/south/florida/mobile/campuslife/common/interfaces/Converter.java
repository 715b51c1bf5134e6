package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

/**
 * Represents something that converts from one type to another.
 *
 * @param <T> The given type.
 * @param <R> The type to convert to.
 */
public interface Converter<T, R> {
    /**
     * Converts one input into one output of the target type.
     */
    R apply(T input);
}
