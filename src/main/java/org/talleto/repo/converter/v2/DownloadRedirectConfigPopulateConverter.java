/*
 * For every non-virtual repository, including one with no type, this adds a default
 * DownloadRedirectRepoConfig to repoTypeConfig unless that key is already there. The copy is then
 * written back into the map.
 */
package org.talleto.repo.converter.v2;

import java.util.Map;

import org.talleto.repo.DownloadRedirectRepoConfig;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.converter.RepositoriesConverter;

public class DownloadRedirectConfigPopulateConverter implements RepositoriesConverter {
    public static final String REPO_TYPE_CONFIG_KEY = "repoTypeConfig";
    public static final String DOWNLOAD_REDIRECT_CONFIG_KEY = "downloadRedirectConfig";
    public static final String TYPE_KEY = "type";


    @Override
    public void convert(Map<String, Object> repositoryConfigMap) {
        String type = (String) repositoryConfigMap.get(TYPE_KEY);
        Map<String, Object> repoTypeConfig = deserializeMap(repositoryConfigMap.get(REPO_TYPE_CONFIG_KEY));

        // containsKey keeps any existing entry, even one whose value is null.
        if (!RepoDetailsType.VIRTUAL.getConfigName().equals(type) &&
                !repoTypeConfig.containsKey(DOWNLOAD_REDIRECT_CONFIG_KEY)) {
            DownloadRedirectRepoConfig downloadRedirectRepoConfig = new DownloadRedirectRepoConfig();
            // Stores an object rather than a map; the manager serializes it to JSON afterwards.
            repoTypeConfig.put(DOWNLOAD_REDIRECT_CONFIG_KEY, downloadRedirectRepoConfig);
            repositoryConfigMap.put(REPO_TYPE_CONFIG_KEY, repoTypeConfig);
        }
    }
}
