/*
 * Rejects remote repository creates and updates whose custom HTTP headers fail the shared header
 * check. It walks the pending remote create and update changes and passes each new config's header
 * collection to CustomHttpHeaderValidator. Any exception from that check leaves validate
 * unchanged, because nothing here catches it.
 */
package org.talleto.repo.validator.remote;

import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.util.CustomHttpHeaderValidator;
import org.springframework.stereotype.Component;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;

@Component
public class RepoConfigCustomHttpHeadersChangeValidator implements RepoConfigChangeValidator {

    @Override
    public void validate(RepoConfigChanges repoConfigChanges) {
        for (RepoConfigChange change : repoConfigChanges.filterBy(RepoDetailsType.REMOTE, REPO_CREATE, REPO_UPDATE)) {
            RepoConfig newRepoConfig = change.getNewRepoConfig();
            // The pattern match is false for a null config or any type other than
            // RemoteRepoConfig, so only typed remote configs reach the header check.
            if (newRepoConfig instanceof RemoteRepoConfig remoteRepoConfig) {
                CustomHttpHeaderValidator.validate(remoteRepoConfig.getRepoTypeConfig().getCustomHttpHeaders());
            }
        }
    }

}
