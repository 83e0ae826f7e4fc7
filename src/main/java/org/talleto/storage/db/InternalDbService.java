package org.talleto.storage.db;

import java.util.concurrent.Callable;

import org.jfrog.storage.id.DbNextIdGetter;

/**
 * Internal database operations: health check, transactions and id generation.
 */
public interface InternalDbService extends DbService, DbNextIdGetter {

    /**
     * Runs a trivial query and throws when the database does not answer.
     */
    void health();

    /**
     * Runs the callable inside one database transaction named for logging: commits when it returns, rolls
     * back when it throws (a checked exception is rethrown wrapped in a runtime exception).
     */
    <T> T invokeInTransaction(String transactionName, Callable<T> execute);
}
