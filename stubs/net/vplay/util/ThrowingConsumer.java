/*
 * Stand-in for the maker's library net.vplay.util, which is published nowhere (see README).
 */
package net.vplay.util;

public interface ThrowingConsumer<T, E extends Throwable> {
    void accept(T value) throws E;
}
