/*
 * Migrates one repository configuration map. If its package type equals the Skills type, the
 * layout reference inside its base configuration is set to skills-default and the old and new
 * values are logged with the repository key. Maps of any other type return untouched. A map
 * already on skills-default is left as is, so a second run changes nothing.
 */
package org.talleto.repo.converter.v4;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;
import org.talleto.repo.converter.RepositoriesConverter;

/**
 * Forces the layout reference of every Skills repository to {@code skills-default}.
 */
@Slf4j
public class SkillsRepoLayoutConverter implements RepositoriesConverter {
    @VisibleForTesting
    static final String BASE_CONFIG_KEY = "baseConfig";
    @VisibleForTesting
    static final String REPO_LAYOUT_REF_KEY = "repoLayoutRef";

    private static final String PACKAGE_TYPE_KEY = "packageType";
    private static final String REPO_KEY = "key";

    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        String packageType = (String) repositoryConfigMap.get(PACKAGE_TYPE_KEY);
        // A missing or null package type fails this equals check and returns early, like any other
        // non-Skills type.
        if (!RepoType.Skills.getType().equals(packageType)) {
            return;
        }

        Map<String, Object> baseConfig = deserializeMap(repositoryConfigMap.get(BASE_CONFIG_KEY));
        String layout = (String) baseConfig.get(REPO_LAYOUT_REF_KEY);
        if (!"skills-default".equals(layout)) {
            baseConfig.put(REPO_LAYOUT_REF_KEY, "skills-default");
            repositoryConfigMap.put(BASE_CONFIG_KEY, baseConfig);
            String repoKey = (String) repositoryConfigMap.get(REPO_KEY);
            log.info("Migrated skills repo '{}' layout from '{}' to '{}'", repoKey, layout,
                    "skills-default");
        }
    }
}
