/*
 * Implements the internal database service on top of the JDBC helper, the database properties and
 * Spring's transaction manager, each supplied through the constructor. The database type comes
 * from configuration. The health check and id generation each run one query through the helper,
 * and transactions wrap a caller's callable in a TransactionTemplate.
 */
package org.talleto.storage.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.Callable;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.storage.DbType;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;
import org.talleto.common.config.db.ArtifactoryDbProperties;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

/**
 * The database service over the program's JDBC helper and Spring transactions.
 */
@Slf4j
@Service
public class DbServiceImpl implements InternalDbService {

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final ArtifactoryDbProperties dbProperties;
    private final PlatformTransactionManager transactionManager;

    public DbServiceImpl(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryDbProperties dbProperties,
            PlatformTransactionManager transactionManager) {
        this.jdbcHelper = jdbcHelper;
        this.dbProperties = dbProperties;
        this.transactionManager = transactionManager;
    }

    @Override
    public DbType getDatabaseType() {
        // Read from the configured properties, not from the live connection.
        return dbProperties.getDbType();
    }

    @Override
    public void health() {
        // Any returned row is enough; a failed connection or query surfaces as SQLException and is
        // rewrapped below with its cause.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT 1")) {
            if (!rs.next()) {
                throw new StorageException("The database gave no answer to the health query");
            }
        } catch (SQLException e) {
            throw new StorageException("The database is not healthy: " + e.getMessage(), e);
        }
    }

    @Override
    public <T> T invokeInTransaction(String transactionName, Callable<T> execute) {
        // A new template per call carries this call's name, while the transaction manager is
        // shared.
        TransactionTemplate transaction = new TransactionTemplate(transactionManager);
        transaction.setName(transactionName);
        log.trace("Starting transaction {}", transactionName);
        return transaction.execute(status -> {
            try {
                return execute.call();
            } catch (RuntimeException e) {
                // Runtime exceptions pass through unchanged so TransactionTemplate sees them and
                // rolls back; checked ones are wrapped below because the lambda cannot throw them.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Transaction " + transactionName + " failed: " + e.getMessage(), e);
            }
        });
    }

    @Override
    public long nextId(String idType) {
        // One statement inserts or increments the counter and returns it: the first call for a
        // type stores and returns 1, the next returns 2, and so on.
        String sql = "INSERT INTO unique_ids (index_type, current_id) VALUES (?, 1) ON CONFLICT (index_type) "
                + "DO UPDATE SET current_id = unique_ids.current_id + 1 RETURNING current_id";
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, idType)) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new StorageException("Could not get the next id of type " + idType + ": " + e.getMessage(), e);
        }
    }
}
