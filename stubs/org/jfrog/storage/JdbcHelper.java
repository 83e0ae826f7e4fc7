// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage;

import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;

import org.jfrog.storage.qrl.QueryRateLimiter;
import org.springframework.jdbc.datasource.DataSourceUtils;

/**
 * Runs SQL over a data source with prepared statements. Connections come through Spring's
 * {@link DataSourceUtils}, so a statement joins the transaction bound to the current thread, if any, and
 * otherwise runs on its own connection that is released right after. When a query rate limiter is set, each
 * statement takes a permit before it runs and is charged its execution time after.
 */
public class JdbcHelper {

    private final JFrogDataSource dataSource;
    private volatile QueryRateLimiter queryRateLimiter;

    public JdbcHelper(JFrogDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public JFrogDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Installs the hook that throttles every statement of this helper.
     */
    public void setQueryRateLimiter(QueryRateLimiter queryRateLimiter) {
        this.queryRateLimiter = queryRateLimiter;
    }

    /**
     * Runs a query and returns its whole result read into memory, so the connection is released at once.
     * The caller closes the returned result set.
     */
    public ResultSet executeSelectForSmallResults(String sql, Object... params) throws SQLException {
        long start = beforeStatement();
        Connection conn = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
                rowSet.populate(rs);
                return rowSet;
            }
        } finally {
            DataSourceUtils.releaseConnection(conn, dataSource);
            afterStatement(start);
        }
    }

    /**
     * Runs an insert, update, delete or DDL statement and returns the number of rows it changed.
     */
    public int executeUpdate(String sql, Object... params) throws SQLException {
        long start = beforeStatement();
        Connection conn = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } finally {
            DataSourceUtils.releaseConnection(conn, dataSource);
            afterStatement(start);
        }
    }

    /**
     * Runs one statement as a JDBC batch, once per parameter row, and returns the rows changed per entry.
     */
    public int[] executeBulkUpdate(String sql, List<Object[]> paramsList) throws SQLException {
        if (paramsList.isEmpty()) {
            return new int[0];
        }
        long start = beforeStatement();
        Connection conn = DataSourceUtils.getConnection(dataSource);
        try (PreparedStatement ps = conn.prepareStatement(sql)) {
            for (Object[] params : paramsList) {
                bind(ps, params);
                ps.addBatch();
            }
            return ps.executeBatch();
        } finally {
            DataSourceUtils.releaseConnection(conn, dataSource);
            afterStatement(start);
        }
    }

    private long beforeStatement() {
        QueryRateLimiter limiter = queryRateLimiter;
        if (limiter != null) {
            limiter.acquirePermit();
        }
        return System.currentTimeMillis();
    }

    private void afterStatement(long start) {
        QueryRateLimiter limiter = queryRateLimiter;
        if (limiter != null) {
            limiter.updateExecutionTime((int) Math.min(Integer.MAX_VALUE, System.currentTimeMillis() - start));
        }
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            Object param = params[i];
            int index = i + 1;
            if (param == null) {
                ps.setNull(index, Types.NULL);
            } else if (param instanceof InputStream stream) {
                ps.setBinaryStream(index, stream);
            } else if (param instanceof Enum<?> constant) {
                ps.setString(index, constant.name());
            } else {
                ps.setObject(index, param);
            }
        }
    }
}
