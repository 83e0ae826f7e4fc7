package org.talleto.storage.db.postgresql.dao;

import java.sql.SQLException;
import java.util.Set;

import org.talleto.storage.db.postgresql.entity.IndexSizeEntity;

/**
 * Reads index and table sizes from the PostgreSQL catalog.
 */
public interface PgSchemaDao {

    /**
     * The sizes of the named indexes that exist, each with its table.
     */
    Set<IndexSizeEntity> getIndexSizes(Set<String> indexNames) throws SQLException;
}
