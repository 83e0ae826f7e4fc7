/*
 * Reads size figures for named indexes from PostgreSQL's user index statistics view joined with
 * pg_class, one entry per row found. Names with no matching index are simply absent from the
 * result.
 */
package org.talleto.storage.db.postgresql.dao;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import lombok.RequiredArgsConstructor;

import org.talleto.storage.db.postgresql.entity.IndexSizeEntity;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.springframework.stereotype.Repository;

/**
 * Index and table sizes from the PostgreSQL statistics views of the connected database.
 */
@Repository
@RequiredArgsConstructor
public class PgSchemaDaoImpl implements PgSchemaDao {

    private final ArtifactoryJdbcHelper jdbcHelper;

    @Override
    public Set<IndexSizeEntity> getIndexSizes(Set<String> indexNames) throws SQLException {
        Set<IndexSizeEntity> result = new HashSet<>();
        if (indexNames.isEmpty()) {
            // An empty IN list is invalid SQL, so an empty request returns before querying.
            return result;
        }
        // Builds one placeholder per name (three names give "IN (?,?,?)"), and the names are bound
        // rather than spliced in. GREATEST clamps the row estimate at zero, since reltuples can be
        // negative.
        String sql = "SELECT i.indexrelname, i.relname, pg_relation_size(i.indexrelid), pg_table_size(i.relid),"
                + " GREATEST(c.reltuples, 0)::bigint FROM pg_stat_user_indexes i JOIN pg_class c ON c.oid = i.relid"
                + " WHERE i.indexrelname IN (" + String.join(",", Collections.nCopies(indexNames.size(), "?")) + ")";
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, indexNames.toArray())) {
            while (rs.next()) {
                result.add(new IndexSizeEntity(rs.getString(1), rs.getString(2), rs.getLong(3), rs.getLong(4),
                        rs.getLong(5)));
            }
        }
        return result;
    }
}
