/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util;

/** A function from T to R that may throw E; the result type comes first. */
public interface ThrowingFunction<R, T, E extends Throwable> {
    R apply(T value) throws E;
}
