/*
 * Vetoes downloads from a remote repository whose configured URL the URL verifier reports as
 * blocked.
 */
package org.talleto.repo.remote.interceptor;

import jakarta.validation.constraints.NotNull;

import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.request.UrlVerifier;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class UrlVerifierRemoteInterceptor implements RemoteRepoInterceptor {

    private UrlVerifier urlVerifier;

    @Autowired
    public UrlVerifierRemoteInterceptor(UrlVerifier urlVerifier) {
        this.urlVerifier = urlVerifier;
    }

    @Override
    public boolean isRemoteDownloadAllowed(@NotNull final RemoteRepoConfig repoConfig, @NotNull final RepoPath remoteRepoPath) {
        // Passes the repository's URL and key to the verifier and allows the download exactly when
        // it is not blocked.
        return !urlVerifier.isRemoteRepoBlocked(repoConfig.getRepoTypeConfig().getUrl(), repoConfig.getKey());
    }
}
