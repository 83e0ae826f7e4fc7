package org.talleto.jfbus.outbox;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.jfrog.eventing.jfbus.outbox.bridge.DatabaseType;
import org.jfrog.eventing.jfbus.outbox.bridge.OutboxDatabaseBridge;
import org.jfrog.eventing.jfbus.outbox.bridge.ResultSetExtractor;
import org.jfrog.storage.DbType;
import org.jfrog.storage.JFrogDataSource;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Artifactory implementation of {@link OutboxDatabaseBridge}.
 * <p>
 * Delegates database operations to {@link ArtifactoryJdbcHelper}, except for updates
 * with a query timeout, which run on a connection taken from its data source.
 */
public class ArtifactoryOutboxDatabaseBridge implements OutboxDatabaseBridge {

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final DatabaseType databaseType;

    /**
     * Create a new bridge.
     *
     * @param jdbcHelper the Artifactory JDBC helper for database access
     * @param dbType     the Artifactory database type (e.g. POSTGRESQL, MYSQL)
     */
    public ArtifactoryOutboxDatabaseBridge(ArtifactoryJdbcHelper jdbcHelper, DbType dbType) {
        this.jdbcHelper = jdbcHelper;
        this.databaseType = mapDatabaseType(dbType);
    }

    @Override
    public <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params) throws SQLException {
        // The result set is closed when extract returns, so the extractor must not keep it or
        // return it.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            return extractor.extract(rs);
        }
    }

    @Override
    public int executeUpdate(String sql, Object... params) throws SQLException {
        return jdbcHelper.executeUpdate(sql, params);
    }

    @Override
    public int executeUpdateWithTimeout(int timeoutSec, String sql, Object... params) throws SQLException {
        // Uses the underlying connection directly so the statement's query timeout can be set.
        JFrogDataSource dataSource = jdbcHelper.getDataSource();
        // Spring's DataSourceUtils returns the connection bound to the current transaction if
        // there is one, so this update joins the caller's transaction rather than committing on
        // its own.
        Connection conn = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            // The timeout is in seconds, and in JDBC zero means no limit.
            ps.setQueryTimeout(timeoutSec);
            for (int i = 0; i < params.length; i++) {
                // JDBC parameter indexes are 1-based, so params[0] binds to the first '?'.
                ps.setObject(i + 1, params[i]);
            }
            return ps.executeUpdate();
        } finally {
            // This closes the connection only if it is not bound to a transaction; a bound one
            // stays open for the caller.
            DataSourceUtils.releaseConnection(conn, dataSource);
        }
    }

    @Override
    public void executeBatch(String sql, List<Object[]> batchParams) throws SQLException {
        jdbcHelper.executeBulkUpdate(sql, batchParams);
    }

    @Override
    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    /**
     * A null type and any DbType not listed here both map to GENERIC.
     */
    private static DatabaseType mapDatabaseType(DbType dbType) {
        if (dbType == null) {
            return DatabaseType.GENERIC;
        }
        return switch (dbType) {
            case POSTGRESQL -> DatabaseType.POSTGRESQL;
            case MYSQL -> DatabaseType.MYSQL;
            case MARIADB -> DatabaseType.MARIADB;
            case ORACLE -> DatabaseType.ORACLE;
            case MSSQL -> DatabaseType.MSSQL;
            case DERBY -> DatabaseType.DERBY;
            default -> DatabaseType.GENERIC;
        };
    }
}
