package org.talleto.storage.db.init;

import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;
import com.zaxxer.hikari.HikariPoolMXBean;

import org.jfrog.storage.JFrogDataSource;

/**
 * The connection pool of the program's database.
 */
public class ArtifactoryDataSource extends HikariDataSource implements JFrogDataSource {

    public ArtifactoryDataSource(HikariConfig config) {
        super(config);
    }

    /**
     * Connections handed out and in use now.
     */
    public int getActiveConnectionsCount() {
        HikariPoolMXBean pool = getHikariPoolMXBean();
        return pool == null ? 0 : pool.getActiveConnections();
    }

    /**
     * Connections open and waiting in the pool now.
     */
    public int getIdleConnectionsCount() {
        HikariPoolMXBean pool = getHikariPoolMXBean();
        return pool == null ? 0 : pool.getIdleConnections();
    }

    /**
     * The most connections the pool opens.
     */
    public int getMaxActive() {
        return getMaximumPoolSize();
    }

    /**
     * The fewest idle connections the pool keeps.
     */
    public int getMinIdle() {
        return getMinimumIdle();
    }
}
