package org.talleto.security.access.migration.populator;

import java.util.Map;

/**
 * All handlers receive the same map, and each one removes the sections it has moved.
 */
public interface PatchYamlAccessConfigMigrationHandler {

    /**
     * Moves the relevant sections of the YAML configuration to Access.
     *
     * @param yamlConfigMap The contents of the YAML configuration - the migration populator is responsible for removing all relevant sections from it.
     * @return the number of migrated resources
     */
    int migrate(Map<String, Object> yamlConfigMap);
}
