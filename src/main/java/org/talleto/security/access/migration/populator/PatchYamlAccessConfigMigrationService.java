/*
 * Runs each PatchYamlAccessConfigMigrationHandler bean from the application context over one
 * shared YAML map and sums their counts.
 */
package org.talleto.security.access.migration.populator;

import java.util.Collection;
import java.util.Map;

import org.talleto.api.context.ContextHelper;

public class PatchYamlAccessConfigMigrationService {

	public int migrate(Map<String, Object> yamlConfigMap) {
		Collection<PatchYamlAccessConfigMigrationHandler> populators =
				ContextHelper.get().beansForType(PatchYamlAccessConfigMigrationHandler.class).values();
		int movedResources = 0;
		// Handlers remove what they migrate, so later ones see a reduced map.
		for (PatchYamlAccessConfigMigrationHandler populator : populators) {
			movedResources += populator.migrate(yamlConfigMap);
		}
		return movedResources;
	}
}
