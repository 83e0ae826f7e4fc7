package org.talleto.storage.fs.service;

import jakarta.annotation.Nullable;

/**
 * Named configuration entries kept in the database (the configs table): small texts or objects
 * stored as JSON, each with its last-modified time.
 */
public interface ConfigsService {

    /**
     * @return the entry read from JSON as the given class, null when there is none
     */
    @Nullable
    <T> T getConfig(ConfigsServiceKey key, Class<T> type);

    /**
     * @return the entry's stored text, null when there is none
     */
    @Nullable
    String getConfig(ConfigsServiceKey key);

    /**
     * @return the stored text of the entry of that name, null when there is none
     */
    @Nullable
    String getConfig(String name);

    /**
     * Stores the value (a text as it is, any other object as JSON) under the key.
     */
    void addOrUpdateConfig(ConfigsServiceKey key, Object value, long lastModified);

    /**
     * Stores the text under the name.
     */
    void addOrUpdateConfig(String name, String value, long lastModified);

    void deleteConfig(String name);

    /**
     * Keeps a copy of the entry under a backup name marked with the time.
     */
    void backupConfig(String name, long timestamp);
}
