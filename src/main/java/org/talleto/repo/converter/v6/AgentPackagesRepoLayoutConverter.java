/*
 * Migrates one repository configuration map toward the AgentPackages type. A map carrying the
 * legacy agentresources type is first relabelled with the AgentPackages type. Then, for both
 * legacy and current maps, the layout reference inside the base configuration is forced to
 * agent-packages-default and the change is logged. Maps of any other type are returned untouched.
 */
package org.talleto.repo.converter.v6;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.converter.RepositoriesConverter;

/**
 * v6: Reset {@code repoLayoutRef} to {@code agent-packages-default} for repos declared
 * with the AgentPackages package type, and normalize the legacy {@code agentresources} package type
 * to AgentPackages.
 */
@Slf4j
public class AgentPackagesRepoLayoutConverter implements RepositoriesConverter {
    @VisibleForTesting
    static final String BASE_CONFIG_KEY = "baseConfig";
    @VisibleForTesting
    static final String REPO_LAYOUT_REF_KEY = "repoLayoutRef";

    private static final String PACKAGE_TYPE_KEY = "packageType";
    private static final String REPO_KEY = "key";
    private static final String LEGACY_AGENTRESOURCES_TYPE = "agentresources";

    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        String packageType = (String) repositoryConfigMap.get(PACKAGE_TYPE_KEY);
        boolean isAgentPackages = RepoType.AgentPackages.getType().equals(packageType);
        // The equals is case-sensitive, so only the exact lowercase agentresources value counts as
        // legacy.
        boolean isLegacyAgentResources = LEGACY_AGENTRESOURCES_TYPE.equals(packageType);
        if (!isAgentPackages && !isLegacyAgentResources) {
            return;
        }

        // Relabelling runs before the layout check, so a legacy map already on
        // agent-packages-default still gets its new type. No log line reports that case.
        if (isLegacyAgentResources) {
            repositoryConfigMap.put(PACKAGE_TYPE_KEY, RepoType.AgentPackages.getType());
        }

        Map<String, Object> baseConfig = deserializeMap(repositoryConfigMap.get(BASE_CONFIG_KEY));
        String layout = (String) baseConfig.get(REPO_LAYOUT_REF_KEY);
        if (!"agent-packages-default".equals(layout)) {
            baseConfig.put(REPO_LAYOUT_REF_KEY, "agent-packages-default");
            repositoryConfigMap.put(BASE_CONFIG_KEY, baseConfig);
            String repoKey = (String) repositoryConfigMap.get(REPO_KEY);
            log.info("Migrated repo '{}' layout from '{}' to '{}'",
                    repoKey, layout, "agent-packages-default");
        }
    }
}
