/*
 * Before a remote HTTP call, forwards the current user's name and email as X-Artifactory-User and
 * X-Artifactory-Email headers. This happens only when there is an incoming request and the target
 * remote repository's configuration has send-context enabled.
 */
package org.talleto.repo.remote.interceptor;

import jakarta.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.http.client.methods.HttpRequestBase;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.security.UserGroupService;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoPath;
import org.talleto.request.HeadersMultiMap;
import org.talleto.request.Request;
import org.talleto.util.HttpUtils;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
public class RemoteSendContextInterceptor implements RemoteRepoInterceptor {

    private final RepositoryService repositoryService;
    private final UserGroupService userGroupService;

    @Override
    public void beforeRemoteHttpMethodExecution(HttpRequestBase outgoingRequest, @Nullable Request incomingRequest, HeadersMultiMap headers, RepoPath repoPath) {
        if (shouldSendContext(incomingRequest, repoPath)) {
            // Both headers go through HttpUtils.addHeader together with the incoming request and
            // the header map. The current user is resolved separately for each header.
            HttpUtils.addHeader(incomingRequest, headers, "X-Artifactory-User", userGroupService.currentUser().getUsername());
            HttpUtils.addHeader(incomingRequest, headers, "X-Artifactory-Email", userGroupService.currentUser().getEmail());
        }
    }

    private boolean shouldSendContext(Request incomingRequest, RepoPath repoPath) {
        if (incomingRequest == null) {
            // Without an incoming request there is no context to send
            return false;
        }
        // An unknown repository key yields no config and therefore no headers.
        RemoteRepoConfig repoConfig = repositoryService.remoteRepoConfigByKey(repoPath.getRepoKey());
        return repoConfig != null && repoConfig.getRepoTypeConfig().isSendContext();
    }
}
