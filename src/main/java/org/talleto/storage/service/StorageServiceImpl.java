/*
 * Checks storage health, computes the storage a project uses, and keeps per-project quota
 * notification times as one JSON map under a single config key. init runs the full ping: SELECT 1
 * against the database, then a check that the file store directory exists or can be created and is
 * writable. Project usage needs the projects service, which may be absent. It gets the project's
 * repository keys from that service and asks the nodes DAO for their binary size. Updating
 * notification times reads the whole map, sets the given projects to now and writes the map back.
 */
package org.talleto.storage.service;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Service;
import org.talleto.common.ConstantValues;
import org.talleto.projects.ProjectsService;
import org.talleto.spring.Reloadable;
import org.talleto.storage.CacheUnAvailableException;
import org.talleto.storage.StorageException;
import org.talleto.storage.binstore.service.ArtifactoryBinaryServiceImpl;
import org.talleto.storage.db.fs.dao.NodesDaoImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.ConfigsService;

/**
 * The storage as a whole: its health, and the storage that projects use (the distinct binaries of their
 * repositories) with the times their admins were last told about their quota (kept in the configs table).
 */
@Service
@Reloadable(beanClass = InternalStorageService.class)
public class StorageServiceImpl implements InternalStorageService {

    static final String QUOTA_NOTIFIED_CONFIG = "artifactory.projects.storage.quota.notified";
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final ArtifactoryJdbcHelper jdbcHelper;
    private final ArtifactoryBinaryServiceImpl binaryService;
    private final NodesDaoImpl nodesDao;
    private final ConfigsService configsService;
    private final ObjectProvider<ProjectsService> projectsService;

    public StorageServiceImpl(ArtifactoryJdbcHelper jdbcHelper, ArtifactoryBinaryServiceImpl binaryService,
            NodesDaoImpl nodesDao, ConfigsService configsService, ObjectProvider<ProjectsService> projectsService) {
        this.jdbcHelper = jdbcHelper;
        this.binaryService = binaryService;
        this.nodesDao = nodesDao;
        this.configsService = configsService;
        this.projectsService = projectsService;
    }

    /**
     * Checks at start that the database answers and the file store is writable.
     */
    @Override
    public void init() {
        ping(true);
    }

    @Override
    public void ping(boolean checkBinaryStore) {
        // Any SQLException, from the query or from advancing the ResultSet, becomes a
        // StorageException. The value of the row is never read.
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults("SELECT 1")) {
            rs.next();
        } catch (SQLException e) {
            throw new StorageException("The database does not answer: " + e.getMessage(), e);
        }
        if (checkBinaryStore) {
            java.io.File dir = binaryService.getFilestoreDir();
            // The check passes when the directory already exists or mkdirs creates it, and it is
            // also writable. A missing directory that cannot be created throws, and so does an
            // existing read-only one.
            if (!(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
                throw new StorageException("The file store " + dir + " is not writable");
            }
        }
    }

    @Override
    public long getProjectStorageUsage(String projectKey) throws CacheUnAvailableException {
        ProjectsService projects = projectsService.getIfAvailable();
        // getIfAvailable gives null when no such bean is available. That case is reported as a
        // CacheUnAvailableException instead of a computed size.
        if (projects == null) {
            throw new CacheUnAvailableException();
        }
        try {
            return nodesDao.getReposBinarySize(projects.getProjectRepositoriesKeys(projectKey, false));
        } catch (SQLException e) {
            throw new StorageException("Could not compute the storage of project " + projectKey + ": " + e.getMessage(), e);
        }
    }

    @Override
    public boolean isProjectsStorageQuotaEnabled() {
        return ConstantValues.projectsStorageQuotaEnabled.getBoolean();
    }

    @Override
    public synchronized void updateProjectStorageQuotaNotificationTimestamp(Set<String> projectKeys) {
        // The result is copied because the reader can return the immutable Map.of().
        Map<String, Long> notified = new HashMap<>(getAllProjectsNotifiedOnStorageQuota());
        // A single timestamp is used for every given project and also as the config's own time
        // value.
        long now = System.currentTimeMillis();
        // Entries of other projects are kept. For example, stored {"a":100} with keys {b} at
        // now=200 is written as {"a":100,"b":200}.
        projectKeys.forEach(project -> notified.put(project, now));
        try {
            configsService.addOrUpdateConfig(QUOTA_NOTIFIED_CONFIG, MAPPER.writeValueAsString(notified), now);
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new StorageException("Could not write the quota notification times", e);
        }
    }

    @Override
    public Map<String, Long> getAllProjectsNotifiedOnStorageQuota() {
        String stored = configsService.getConfig(QUOTA_NOTIFIED_CONFIG);
        // No stored value means no project has been notified yet.
        if (stored == null) {
            return Map.of();
        }
        try {
            // The TypeReference keeps the generic types, so the values are read as Long.
            return MAPPER.readValue(stored, new TypeReference<Map<String, Long>>() {
            });
        } catch (com.fasterxml.jackson.core.JsonProcessingException e) {
            throw new StorageException("Could not read the quota notification times", e);
        }
    }
}
