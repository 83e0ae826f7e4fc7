/*
 * Stores named configs as text in the configs table, one row per name, upserted with a
 * last-modified time. Typed reads parse the stored JSON, and typed writes serialize objects to
 * JSON but store strings unchanged. Backups copy an entry under a derived name through the same
 * read and upsert methods. Any SQLException is wrapped in a StorageException that names the
 * config.
 */
package org.talleto.storage.db.fs.service;

import java.sql.ResultSet;
import java.sql.SQLException;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.jfrog.common.JsonUtils;
import org.springframework.stereotype.Service;
import org.talleto.storage.StorageException;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;

/**
 * The configs table: one row per name with its text (JSON for objects) and last-modified time.
 */
@Slf4j
@Service
public class ConfigsServiceImpl implements ConfigsService {

    private final ArtifactoryJdbcHelper jdbcHelper;

    public ConfigsServiceImpl(ArtifactoryJdbcHelper jdbcHelper) {
        this.jdbcHelper = jdbcHelper;
    }

    @Nullable
    @Override
    public <T> T getConfig(ConfigsServiceKey key, Class<T> type) {
        String data = getConfig(key.getKeyName());
        // A missing row gives null without parsing; otherwise the JSON text is read as the
        // requested type.
        return data == null ? null : JsonUtils.getInstance().readValue(data, type);
    }

    @Nullable
    @Override
    public String getConfig(ConfigsServiceKey key) {
        return getConfig(key.getKeyName());
    }

    @Nullable
    @Override
    public String getConfig(String name) {
        try (ResultSet rs = jdbcHelper.executeSelectForSmallResults(
                "SELECT data FROM configs WHERE config_name = ?", name)) {
            // config_name is the conflict key of the upsert, so there is at most one row.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            throw new StorageException("Could not read config " + name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void addOrUpdateConfig(ConfigsServiceKey key, Object value, long lastModified) {
        // A String is stored as is, not JSON-quoted, so getConfig(name) returns it unchanged;
        // other values become JSON.
        String data = value instanceof String text ? text : JsonUtils.getInstance().valueToString(value);
        addOrUpdateConfig(key.getKeyName(), data, lastModified);
    }

    @Override
    public void addOrUpdateConfig(String name, String value, long lastModified) {
        try {
            // The upsert overwrites both data and last_modified when the name exists, so the last
            // write wins and no old value is kept.
            jdbcHelper.executeUpdate("INSERT INTO configs (config_name, last_modified, data) VALUES (?, ?, ?) "
                    + "ON CONFLICT (config_name) DO UPDATE SET last_modified = EXCLUDED.last_modified, "
                    + "data = EXCLUDED.data", name, lastModified, value);
            log.debug("Stored config {}", name);
        } catch (SQLException e) {
            throw new StorageException("Could not store config " + name + ": " + e.getMessage(), e);
        }
    }

    @Override
    public void deleteConfig(String name) {
        try {
            // Deleting a name with no row changes nothing and does not fail.
            jdbcHelper.executeUpdate("DELETE FROM configs WHERE config_name = ?", name);
        } catch (SQLException e) {
            throw new StorageException("Could not delete config " + name + ": " + e.getMessage(), e);
        }
    }

    /**
     * The copy is named {@code <name>.backup.<timestamp>}; nothing is copied when there is no entry.
     */
    @Override
    public void backupConfig(String name, long timestamp) {
        String data = getConfig(name);
        if (data != null) {
            // For name "security" and timestamp 1000 the copy is "security.backup.1000", with
            // last_modified 1000; an existing copy of that name is overwritten.
            addOrUpdateConfig(name + ".backup." + timestamp, data, timestamp);
        }
    }
}
