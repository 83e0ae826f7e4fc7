/*
 * Refreshes an SSO token for an Ansible remote repository. It resolves the repository by key,
 * builds a refresh-token POST from the auth URL and the refresh token, and has that repository
 * send it. Every failure path logs at debug level and returns null.
 */
package org.talleto.addon.ansible;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.HttpPost;
import org.talleto.common.addon.Addon;
import org.talleto.repo.AnsibleHttpRepo;
import org.talleto.repo.RemoteRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.security.props.auth.model.OAuth2TokenModel;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Slf4j
@Component
public class AnsibleAddonImpl implements AnsibleAddon, Addon {

    private final InternalRepositoryService repositoryService;

    @Autowired
    public AnsibleAddonImpl(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Override
    @Nullable
    public OAuth2TokenModel fetchSsoToken(String authUrl, String refreshToken, String repoKey) {
        RemoteRepo remoteRepo = repositoryService.remoteRepositoryByKey(repoKey);
        // Only the Ansible HTTP remote type can fetch the token; a null lookup result or any other
        // repository type fails this test and reaches the null return below.
        if (remoteRepo instanceof AnsibleHttpRepo ansibleHttpRepo) {
            HttpPost request = OAuth2TokenRequestUtils.createRefreshTokenRequest(authUrl, refreshToken);
            // Null means no client id could be read from the refresh token, so no request is sent.
            if (request == null) {
                log.debug("Failed to create token request for repo '{}'", repoKey);
                return null;
            }
            return ansibleHttpRepo.fetchAnsibleAuthToken(request);
        }
        log.debug("Repository '{}' is not an AnsibleHttpRepo", repoKey);
        return null;
    }

    @Override
    public boolean isDefault() {
        return false;
    }
}
