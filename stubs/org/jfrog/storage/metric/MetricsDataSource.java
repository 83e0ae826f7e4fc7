// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.metric;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.jfrog.storage.JFrogDataSource;

/**
 * A data source that wraps another one and records, per SQL text, how often statements ran and how long
 * their execute calls took.
 */
public class MetricsDataSource implements JFrogDataSource {

    private final DataSource delegate;
    private final DatabaseMetrics metrics = new DatabaseMetrics();

    public MetricsDataSource(DataSource delegate) {
        this.delegate = delegate;
    }

    public DatabaseMetrics getMetrics() {
        return metrics;
    }

    @Override
    public Connection getConnection() throws SQLException {
        return wrap(delegate.getConnection());
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        return wrap(delegate.getConnection(username, password));
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return delegate.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        if (iface.isInstance(delegate)) {
            return iface.cast(delegate);
        }
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || iface.isInstance(delegate) || delegate.isWrapperFor(iface);
    }

    private Connection wrap(Connection connection) {
        return (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class<?>[]{Connection.class},
                new ConnectionHandler(connection));
    }

    private class ConnectionHandler implements InvocationHandler {
        private final Connection connection;

        ConnectionHandler(Connection connection) {
            this.connection = connection;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            Object result = call(connection, method, args);
            String name = method.getName();
            if (result instanceof CallableStatement statement && name.equals("prepareCall")) {
                return proxyStatement(statement, CallableStatement.class, (String) args[0]);
            }
            if (result instanceof PreparedStatement statement && name.equals("prepareStatement")) {
                return proxyStatement(statement, PreparedStatement.class, (String) args[0]);
            }
            if (result instanceof Statement statement && name.equals("createStatement")) {
                return proxyStatement(statement, Statement.class, null);
            }
            return result;
        }
    }

    private Object proxyStatement(Statement statement, Class<? extends Statement> type, String preparedSql) {
        InvocationHandler handler = (proxy, method, args) -> {
            if (!method.getName().startsWith("execute")) {
                return call(statement, method, args);
            }
            String sql = args != null && args.length > 0 && args[0] instanceof String text ? text : preparedSql;
            long start = System.currentTimeMillis();
            try {
                return call(statement, method, args);
            } finally {
                if (sql != null) {
                    metrics.record(sql, System.currentTimeMillis() - start);
                }
            }
        };
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    private static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }
}
