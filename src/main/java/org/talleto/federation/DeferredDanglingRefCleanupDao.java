package org.talleto.federation;

import java.sql.SQLException;
import java.util.List;

/**
 * Database rows of dangling-reference cleanups whose retries ran out, replayed at the next start.
 * One row per (virtual repository, child repository) pair.
 */
public interface DeferredDanglingRefCleanupDao {

    /**
     * @return every stored pair
     */
    List<DeferredDanglingRefEntry> findAll() throws SQLException;

    /**
     * Stores the pair; storing a pair that is already there changes nothing.
     */
    void upsert(String virtualRepoKey, String childRepoKey) throws SQLException;

    /**
     * Removes the pair; nothing happens if it is not stored.
     */
    void delete(String virtualRepoKey, String childRepoKey) throws SQLException;

    /**
     * A stored pair.
     */
    record DeferredDanglingRefEntry(String virtualRepoKey, String childRepoKey) {
    }
}
