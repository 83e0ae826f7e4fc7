package org.talleto.threadlocal.cache;

/**
 * A supplier that may throw a checked exception.
 *
 * @param <T> the result
 * @param <E> the exception it may throw
 */
@FunctionalInterface
public interface SupplierWithError<T, E extends Exception> {

    T get() throws E;
}
