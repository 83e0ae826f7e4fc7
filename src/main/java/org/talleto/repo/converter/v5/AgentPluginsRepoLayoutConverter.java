/*
 * Migrates one repository configuration map for the AgentPlugins type. The layout reference inside
 * its base configuration is forced to agent-plugins-default, and the change is logged with the
 * repository key. Other package types return untouched. A repository already on that layout is
 * neither rewritten nor logged, so repeated runs change nothing.
 */
package org.talleto.repo.converter.v5;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.converter.RepositoriesConverter;

/**
 * v5: Reset {@code repoLayoutRef} to {@code agent-plugins-default} for repos declared
 * with the AgentPlugins package type.
 */
@Slf4j
public class AgentPluginsRepoLayoutConverter implements RepositoriesConverter {
    @VisibleForTesting
    static final String BASE_CONFIG_KEY = "baseConfig";
    @VisibleForTesting
    static final String REPO_LAYOUT_REF_KEY = "repoLayoutRef";

    private static final String PACKAGE_TYPE_KEY = "packageType";
    private static final String REPO_KEY = "key";

    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        String packageType = (String) repositoryConfigMap.get(PACKAGE_TYPE_KEY);
        if (!RepoType.AgentPlugins.getType().equals(packageType)) {
            return;
        }

        Map<String, Object> baseConfig = deserializeMap(repositoryConfigMap.get(BASE_CONFIG_KEY));
        String layout = (String) baseConfig.get(REPO_LAYOUT_REF_KEY);
        // A null layout also takes this branch, as when baseConfig has no repoLayoutRef entry, and
        // it is logged as the old value.
        if (!"agent-plugins-default".equals(layout)) {
            baseConfig.put(REPO_LAYOUT_REF_KEY, "agent-plugins-default");
            repositoryConfigMap.put(BASE_CONFIG_KEY, baseConfig);
            String repoKey = (String) repositoryConfigMap.get(REPO_KEY);
            log.info("Migrated agentplugins repo '{}' layout from '{}' to '{}'",
                    repoKey, layout, "agent-plugins-default");
        }
    }
}
