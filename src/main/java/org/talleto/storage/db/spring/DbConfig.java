package org.talleto.storage.db.spring;

import com.zaxxer.hikari.HikariConfig;

import org.jfrog.storage.metric.MetricsDataSource;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.storage.db.init.ArtifactoryDataSource;
import org.talleto.storage.db.init.DbSchemaInitializer;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The database beans: the settings of the home's {@code etc/db.properties}, the connection pool (the schema
 * applied to it when tables are missing), the one JDBC helper (over a data source that records statement
 * timings) and the Spring transactions on it.
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true)
public class DbConfig {

    @Bean
    public ArtifactoryDbProperties artifactoryDbProperties() {
        return ArtifactoryHome.get().getDBProperties();
    }

    @Bean(destroyMethod = "close")
    public ArtifactoryDataSource artifactoryDataSource(ArtifactoryDbProperties dbProperties) {
        HikariConfig config = new HikariConfig();
        config.setPoolName("talleto-db");
        config.setDriverClassName(dbProperties.getProperty("driver", "org.postgresql.Driver"));
        config.setJdbcUrl(dbProperties.getProperty("url", null));
        config.setUsername(dbProperties.getProperty("username", null));
        config.setPassword(dbProperties.getProperty("password", null));
        config.setMaximumPoolSize(Integer.parseInt(dbProperties.getProperty("pool.max.active", "20")));
        config.setMinimumIdle(Integer.parseInt(dbProperties.getProperty("pool.min.idle", "1")));
        ArtifactoryDataSource dataSource = new ArtifactoryDataSource(config);
        try {
            DbSchemaInitializer.applyIfTablesMissing(dataSource);
        } catch (RuntimeException e) {
            dataSource.close();
            throw e;
        }
        return dataSource;
    }

    @Bean
    public ArtifactoryJdbcHelper artifactoryJdbcHelper(ArtifactoryDataSource dataSource) {
        return new ArtifactoryJdbcHelper(new MetricsDataSource(dataSource));
    }

    /**
     * Over the helper's own data source, so that its statements join the transaction of the thread.
     */
    @Bean
    public PlatformTransactionManager transactionManager(ArtifactoryJdbcHelper jdbcHelper) {
        return new DataSourceTransactionManager(jdbcHelper.getDataSource());
    }
}
