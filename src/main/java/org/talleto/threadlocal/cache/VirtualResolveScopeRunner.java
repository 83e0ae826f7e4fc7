package org.talleto.threadlocal.cache;

/**
 * Runs work that resolves a virtual repository (walking its members) in one scope, so that what it looks up
 * for the members is shared within the scope.
 */
public interface VirtualResolveScopeRunner {

    <T, Y extends Exception> T run(String virtualRepoKey, SupplierWithError<T, Y> supplier) throws Y;
}
