// Stand-in for the outside event bus client library: the members this program calls.
package org.jfrog.eventing.jfbus.outbox.bridge;

import java.sql.SQLException;
import java.util.List;

/**
 * The application's database access that the outbox uses (so outbox writes join the application's
 * transactions).
 */
public interface OutboxDatabaseBridge {

    <T> T executeSelect(ResultSetExtractor<T> extractor, String sql, Object... params) throws SQLException;

    int executeUpdate(String sql, Object... params) throws SQLException;

    int executeUpdateWithTimeout(int timeoutSec, String sql, Object... params) throws SQLException;

    void executeBatch(String sql, List<Object[]> batchParams) throws SQLException;

    DatabaseType getDatabaseType();
}
