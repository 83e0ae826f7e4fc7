/*
 * Turns item and build query models into SQL through AqlItemsSql and AqlBuildsSql and runs that
 * SQL on a connection from the helper's data source. Both lazy methods return a CursorResult,
 * which keeps the connection, statement and result set open until the caller closes it. The eager
 * item method reads such a cursor to the end and closes it. The string method parses the text with
 * AqlQueryParser, takes that eager path, and casts each row to AqlBaseFullRowImpl. When no
 * transaction is bound to the thread, the cursor turns auto-commit off for its lifetime and
 * commits when it is closed.
 */
package org.talleto.aql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.JFrogDataSource;
import org.springframework.jdbc.datasource.DataSourceUtils;
import org.springframework.stereotype.Service;
import org.talleto.aql.api.domain.sensitive.AqlApiBuild;
import org.talleto.aql.api.domain.sensitive.AqlApiItem;
import org.talleto.aql.model.AqlItemTypeEnum;
import org.talleto.aql.model.AqlPhysicalFieldEnum;
import org.talleto.aql.result.AqlEagerResult;
import org.talleto.aql.result.AqlLazyResult;
import org.talleto.aql.result.rows.AqlBaseFullRowImpl;
import org.talleto.aql.result.rows.AqlBuild;
import org.talleto.aql.result.rows.AqlItem;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * Runs item queries as SQL over the nodes, properties and statistics tables (see {@link AqlItemsSql}); queries
 * in the query language are parsed into the same model first ({@link AqlQueryParser}). Lazy results read
 * their rows from an open cursor, inside the thread's transaction when there is one.
 */
@Slf4j
@Service
public class AqlServiceImpl implements AqlService {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public AqlServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Override
    public AqlEagerResult<AqlItem> executeQueryEager(AqlApiItem query) {
        // try-with-resources closes the cursor, which commits and releases the connection, even
        // when reading or converting a row throws.
        try (AqlLazyResult<AqlItem> result = executeQueryLazy(query)) {
            List<AqlItem> rows = new ArrayList<>();
            // nextRawRow returns null once the result set is used up, and that ends the loop; a
            // query with no matches gives an empty list.
            for (Map<String, Object> row = result.nextRawRow(); row != null; row = result.nextRawRow()) {
                rows.add(result.toRow(row));
            }
            return new AqlEagerResult<>(rows);
        }
    }

    @Override
    public AqlEagerResult<AqlBaseFullRowImpl> executeQueryEager(String query) {
        List<AqlBaseFullRowImpl> rows = new ArrayList<>();
        // The cast holds because CursorResult.toRow wraps every raw row in an AqlBaseFullRowImpl.
        executeQueryEager(AqlQueryParser.parse(query)).getResults().forEach(row -> rows.add((AqlBaseFullRowImpl) row));
        return new AqlEagerResult<>(rows);
    }

    @Override
    public AqlLazyResult<AqlItem> executeQueryLazy(AqlApiItem query) {
        AqlItemsSql sql = new AqlItemsSql(query);
        log.debug("Running {} as {}", query, sql.sql());
        // The constructor opens the connection and runs the SQL, so the query has already run when
        // this returns, and the caller must close the result to release the connection.
        return new CursorResult<>(jdbcHelper.getDataSource(), sql.sql(), sql.params(), sql.selected());
    }

    /**
     * Runs the query over the build tables (see {@link AqlBuildsSql}).
     */
    @Override
    public AqlLazyResult<AqlBuild> executeQueryLazy(AqlApiBuild query) {
        AqlBuildsSql sql = new AqlBuildsSql(query);
        log.debug("Running {} as {}", query, sql.sql());
        return new CursorResult<>(jdbcHelper.getDataSource(), sql.sql(), sql.params(), sql.selected());
    }

    /**
     * The rows of a query read from an open cursor.
     */
    private static final class CursorResult<T> implements AqlLazyResult<T> {
        /**
         * Kept so close() can give the connection back to the same data source it came from.
         */
        private final JFrogDataSource dataSource;
        /**
         * Maps names to fields, iterated by position, so its iteration order must match the order
         * of the columns in the SQL select list.
         */
        private final Map<String, AqlPhysicalFieldEnum> columns;
        private final Connection connection;
        /**
         * True when the connection belongs to a transaction Spring manages for this thread; then
         * commit and auto-commit are left to that transaction.
         */
        private final boolean transactional;
        private final PreparedStatement statement;
        private final ResultSet resultSet;

        CursorResult(JFrogDataSource dataSource, String sql, Object[] params, Map<String, AqlPhysicalFieldEnum> columns) {
            this.dataSource = dataSource;
            this.columns = columns;
            this.connection = DataSourceUtils.getConnection(dataSource);
            this.transactional = DataSourceUtils.isConnectionTransactional(connection, dataSource);
            try {
                if (!transactional) {
                    // Outside a transaction the rows are read in a transaction of their own;
                    // close() commits it and turns auto-commit back on.
                    connection.setAutoCommit(false);
                }
                statement = connection.prepareStatement(sql);
                // Asks the driver to fetch rows in batches of 500 as the cursor moves, instead of
                // loading the whole result at once.
                statement.setFetchSize(500);
                // JDBC parameters are numbered from 1, so params[0] binds the first '?'.
                for (int i = 0; i < params.length; i++) {
                    statement.setObject(i + 1, params[i]);
                }
                resultSet = statement.executeQuery();
            } catch (SQLException e) {
                // If prepareStatement itself failed, statement is still null here, which is why
                // close() checks it; the connection is released either way.
                close();
                throw new StorageException("Could not run the query: " + e.getMessage(), e);
            }
        }

        @Override
        @Nullable
        public Map<String, Object> nextRawRow() {
            try {
                if (!resultSet.next()) {
                    return null;
                }
                Map<String, Object> row = new LinkedHashMap<>();
                // Columns are read by position in the order columns.values() iterates; the
                // LinkedHashMap keeps that order in the row.
                int index = 1;
                for (AqlPhysicalFieldEnum field : columns.values()) {
                    Object value = resultSet.getObject(index++);
                    if (field == AqlPhysicalFieldEnum.itemType && value != null) {
                        // The item type is stored as a number: 1 becomes file and any other
                        // non-null value becomes folder, e.g. 2 → folder; null stays null.
                        value = ((Number) value).intValue() == 1 ? AqlItemTypeEnum.file : AqlItemTypeEnum.folder;
                    }
                    row.put(field.getName(), value);
                }
                return row;
            } catch (SQLException e) {
                throw new StorageException("Could not read the query result: " + e.getMessage(), e);
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        public T toRow(Map<String, Object> rawRow) {
            // Each raw row, whether for items or builds, is wrapped as an AqlBaseFullRowImpl.
            return (T) new AqlBaseFullRowImpl(rawRow);
        }

        @Override
        public void close() {
            // A failure while closing is only logged at debug level, so close() does not throw
            // SQLException to the caller.
            try {
                if (statement != null) {
                    statement.close();
                }
                if (!transactional) {
                    connection.commit();
                    connection.setAutoCommit(true);
                }
            } catch (SQLException e) {
                log.debug("Could not close a query result: {}", e.getMessage());
            } finally {
                // Runs whatever happened above; inside a Spring transaction this leaves the
                // connection to that transaction rather than closing it.
                DataSourceUtils.releaseConnection(connection, dataSource);
            }
        }
    }
}
