package org.talleto.repo.service;

import org.apache.commons.lang3.StringUtils;
import org.talleto.repo.system.SystemRepos;

/**
 * The repository config service. Only its key rules exist yet; the service itself (configs in
 * the database, cache, interceptors) is built with the repository configuration.
 */
public class RepositoryConfigServiceImpl {

    /**
     * @return true for a blank key and for the keys of the trash and support bundle repositories,
     * which cannot be managed as ordinary repositories
     */
    public static boolean isBlankTrashOrSupportBundle(String repoKey) {
        return StringUtils.isBlank(repoKey) || SystemRepos.TRASH_REPO_KEY.equals(repoKey)
                || SystemRepos.SUPPORT_BUNDLE_REPO_KEY.equals(repoKey);
    }
}
