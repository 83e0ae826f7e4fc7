/*
 * Reads and writes repository_config rows with plain JDBC. Reads go through query, which hands
 * each row to a callback; select builds DbRepositoryConfig objects that way. Single writes go
 * through update. Bulk inserts and updates run inside one invokeInTransaction call together with
 * root folder creation, which is delegated to an optional RepoRootFoldersCreator bean. SQL
 * failures become StorageException.
 */
package org.talleto.storage.db.repo.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.db.repo.entity.DbRepositoryConfig;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;

import lombok.extern.slf4j.Slf4j;

/**
 * The repository configs table ({@code repository_config}): one row per repository with its
 * configuration as a JSON blob.
 */
@Slf4j
@Service
public class RepositoryConfigStorageServiceImpl implements RepositoryConfigStorageService {
    /**
     * The order here fixes the insert placeholders and the read indices 1 to 7 in select.
     */
    private static final String COLUMNS = "repo_key, repo_type, package_type, created, modified, revision, repository_info";
    private static final String SELECT = "SELECT " + COLUMNS + " FROM repository_config";

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final InternalDbService dbService;
    /**
     * A provider rather than a direct dependency, so the service still starts when no creator bean
     * exists.
     */
    private final ObjectProvider<RepoRootFoldersCreator> rootFoldersCreator;

    public RepositoryConfigStorageServiceImpl(ArtifactoryJdbcHelper jdbcHelper, InternalDbService dbService,
            ObjectProvider<RepoRootFoldersCreator> rootFoldersCreator) {
        this.jdbcHelper = jdbcHelper;
        this.dbService = dbService;
        this.rootFoldersCreator = rootFoldersCreator;
    }

    @Override
    public Set<String> findKeysFromSet(Set<String> repoKeys) {
        Set<String> keys = new HashSet<>();
        // With an empty set no query runs, and an empty result is returned.
        if (!repoKeys.isEmpty()) {
            // The cast makes the String array a single bound parameter; without it varargs would
            // spread the keys over separate parameters.
            query("SELECT repo_key FROM repository_config WHERE repo_key = ANY(?)", rs -> keys.add(rs.getString(1)),
                    (Object) repoKeys.toArray(String[]::new));
        }
        return keys;
    }

    @Override
    public Set<String> getAllRepoKeys() {
        Set<String> keys = new HashSet<>();
        query("SELECT repo_key FROM repository_config", rs -> keys.add(rs.getString(1)));
        return keys;
    }

    @Override
    public DbRepositoryConfig findByKey(String repoKey) {
        List<DbRepositoryConfig> found = select(SELECT + " WHERE repo_key = ?", repoKey);
        // Only the first row counts if several match.
        return found.isEmpty() ? null : found.getFirst();
    }

    @Override
    public List<DbRepositoryConfig> findByKeys(Set<String> repoKeys) {
        return repoKeys.isEmpty() ? List.of()
                : select(SELECT + " WHERE repo_key = ANY(?)", (Object) repoKeys.toArray(String[]::new));
    }

    @Override
    public List<DbRepositoryConfig> findAll() {
        return select(SELECT);
    }

    @Override
    public List<DbRepositoryConfig> findRepositoriesByDetailsType(String detailsType) {
        return select(SELECT + " WHERE repo_type = ?", detailsType);
    }

    @Override
    public void bulkInsertRepositoryConfigs(Set<DbRepositoryConfig> configs, Set<String> rootFoldersToCreate) {
        // New rows start at revision 1, whatever revision the object holds.
        List<Object[]> rows = configs.stream().map(c -> new Object[]{c.getKey(), c.getType(), c.getPackageType(),
                c.getCreated(), c.getModified(), 1L, c.getRepositoryInfoBlob()}).toList();
        inTransaction("insert repository configs", "INSERT INTO repository_config (" + COLUMNS
                + ") VALUES (?, ?, ?, ?, ?, ?, ?)", rows, rootFoldersToCreate);
    }

    @Override
    public void bulkUpdateRepositoryConfigs(Set<DbRepositoryConfig> configs, Set<String> rootFoldersToCreate) {
        // The key comes last because it binds the WHERE placeholder.
        List<Object[]> rows = configs.stream().map(c -> new Object[]{c.getType(), c.getPackageType(), c.getCreated(),
                c.getModified(), c.getRepositoryInfoBlob(), c.getKey()}).toList();
        // The revision is raised in SQL from the stored value; the object's revision is not
        // written.
        inTransaction("update repository configs", "UPDATE repository_config SET repo_type = ?, package_type = ?, "
                + "created = ?, modified = ?, revision = revision + 1, repository_info = ? WHERE repo_key = ?", rows,
                rootFoldersToCreate);
    }

    @Override
    public int deleteByKeys(Set<String> repoKeys) {
        // An empty set returns 0 without touching the database.
        return repoKeys.isEmpty() ? 0 : update("DELETE FROM repository_config WHERE repo_key = ANY(?)",
                (Object) repoKeys.toArray(String[]::new));
    }

    @Override
    public int countAll() {
        // A one-element array, because the lambda cannot assign a local variable.
        int[] count = new int[1];
        query("SELECT COUNT(*) FROM repository_config", rs -> count[0] = rs.getInt(1));
        return count[0];
    }

    @Override
    public int deleteAll() {
        return update("DELETE FROM repository_config");
    }

    private void inTransaction(String name, String sql, List<Object[]> rows, Set<String> rootFoldersToCreate) {
        // Skips the transaction only when there are neither rows nor folders; otherwise the bulk
        // statement runs even with an empty row list.
        if (rows.isEmpty() && rootFoldersToCreate.isEmpty()) {
            return;
        }
        // Row writes and folder creation run in the same callback, so they share the transaction's
        // outcome.
        dbService.invokeInTransaction(name, () -> {
            jdbcHelper.executeBulkUpdate(sql, rows);
            if (!rootFoldersToCreate.isEmpty()) {
                RepoRootFoldersCreator creator = rootFoldersCreator.getIfAvailable();
                if (creator != null) {
                    creator.createRootFolders(rootFoldersToCreate);
                } else {
                    // Without a creator the keys are only logged, and the repositories create
                    // their own folders later.
                    log.debug("No root folder creator: repositories {} create their root folders", rootFoldersToCreate);
                }
            }
            // The transaction callback must return a value, and there is none to give.
            return null;
        });
    }

    private List<DbRepositoryConfig> select(String sql, Object... params) {
        List<DbRepositoryConfig> configs = new ArrayList<>();
        query(sql, rs -> {
            DbRepositoryConfig config = new DbRepositoryConfig();
            config.setKey(rs.getString(1));
            config.setType(rs.getString(2));
            config.setPackageType(rs.getString(3));
            config.setCreated(rs.getLong(4));
            config.setModified(rs.getLong(5));
            config.setRevision(rs.getLong(6));
            config.setRepositoryInfoBlob(rs.getBytes(7));
            configs.add(config);
        }, params);
        return configs;
    }

    private void query(String sql, RowReader reader, Object... params) {
        // Try-with-resources closes the result set on every path, including exceptions thrown by
        // the reader.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(sql, params)) {
            while (rs.next()) {
                reader.read(rs);
            }
        } catch (SQLException e) {
            throw new StorageException("Could not read repository configs: " + e.getMessage(), e);
        }
    }

    private int update(String sql, Object... params) {
        try {
            return jdbcHelper.executeUpdate(sql, params);
        } catch (SQLException e) {
            throw new StorageException("Could not change repository configs: " + e.getMessage(), e);
        }
    }

    @FunctionalInterface
    private interface RowReader {
        void read(ResultSet rs) throws SQLException;
    }
}
