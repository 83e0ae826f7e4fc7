/*
 * Acts only on the repository whose key is "example-repo-local". It gives that repository the
 * "simple-default" layout reference when baseConfig has none, leaving any existing layout alone.
 */
package org.talleto.repo.converter.v3;

import com.google.common.annotations.VisibleForTesting;

import java.util.Map;
import java.util.Objects;

import lombok.extern.slf4j.Slf4j;

import org.talleto.repo.converter.RepositoriesConverter;

@Slf4j
public class ExampleRepoLayoutConverter implements RepositoriesConverter {
    private static final String REPO_KEY = "key";
    @VisibleForTesting
    static final String BASE_CONFIG_KEY = "baseConfig";
    @VisibleForTesting
    static final String REPO_LAYOUT_REF_KEY = "repoLayoutRef";

    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        String repoKey = (String) repositoryConfigMap.get(REPO_KEY);
        if (!Objects.equals("example-repo-local", repoKey)) {
            return;
        }
        Map<String, Object> baseConfig = deserializeMap(repositoryConfigMap.get(BASE_CONFIG_KEY));
        String layout = (String) baseConfig.get(REPO_LAYOUT_REF_KEY);
        // A missing key and an explicit null both read as null here, so both get the default.
        if (Objects.isNull(layout)) {
            baseConfig.put(REPO_LAYOUT_REF_KEY, "simple-default");
            // deserializeMap returned a copy, so the edited baseConfig must replace the original
            // entry.
            repositoryConfigMap.put(BASE_CONFIG_KEY, baseConfig);
            log.debug("Layout for repo with key {} has been updated", repoKey);
        }
    }
}
