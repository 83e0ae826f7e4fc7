/*
 * An HTTP remote repository with a second HTTP client of its own, used to post token requests and
 * parse the JSON reply into an OAuth2TokenModel. getTokenClient builds that client once,
 * fetchAnsibleAuthToken sends the request through it using the inherited doExecuteMethod and
 * interceptResponse, and close and destroy release it after the parent's teardown. The client can
 * only be created while the repo is online.
 */
package org.talleto.repo;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.jackson.JacksonReader;
import org.talleto.api.repo.ResearchService;
import org.talleto.common.ConstantValues;
import org.talleto.descriptor.repo.HttpRepoDescriptor;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.monitor.OnlineMonitorService;
import org.talleto.security.props.auth.model.OAuth2TokenModel;
import org.talleto.throtlling.generic.rrl.service.IRequestRateLimiterService;
import org.talleto.util.BasicHttpUtils;
import org.talleto.util.StreamUtils;
import org.jfrog.client.http.CloseableHttpClientDecorator;
import org.jfrog.common.ExceptionLogUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AnsibleHttpRepo extends HttpRepo {

    private static final Logger log = LoggerFactory.getLogger(AnsibleHttpRepo.class);

    /**
     * Null until getTokenClient first runs. It is volatile so that the unlocked null check there
     * sees a fully built client.
     */
    private volatile CloseableHttpClient tokenClient;

    AnsibleHttpRepo(HttpRepoDescriptor descriptor, RemoteRepoConfig remoteRepoConfig, InternalRepositoryService repositoryService, AddonsManager addonsManager, ResearchService researchService, RemoteRepo oldRemoteRepo, OnlineMonitorService onlineMonitorService, CentralConfigService configService, IRequestRateLimiterService requestRateLimiterService) {
        super(descriptor, remoteRepoConfig, repositoryService, addonsManager, researchService, oldRemoteRepo, onlineMonitorService, configService, requestRateLimiterService);
    }

    @Override
    public void close() {
        super.close();
        // instanceof is false for null, so a repo that never fetched a token skips the onClose
        // notification.
        if (this.tokenClient instanceof CloseableHttpClientDecorator) {
            ((CloseableHttpClientDecorator)this.tokenClient).onClose();
        }

    }

    @Override
    public void destroy() {
        super.destroy();
        if (this.tokenClient != null) {
            StreamUtils.close(this.tokenClient);
        }

    }

    @VisibleForTesting
    CloseableHttpClient getTokenClient() {
        // This check comes first so an offline repo never builds the client. Callers get an
        // IllegalStateException, not null.
        if (isOffline()) {
            throw new IllegalStateException("Repo is offline. Cannot use the token fetching HTTP client.");
        } else {
            if (this.tokenClient == null) {
                // Double-checked locking on the repo instance. The second null check stops two
                // racing threads from each creating a client. The pool size comes from the
                // HttpClientMaxAnsibleTokenConnections setting.
                synchronized(this) {
                    if (this.tokenClient == null) {
                        this.tokenClient = this.createHttpClient(ConstantValues.HttpClientMaxAnsibleTokenConnections.getInt(), false, this.isNeedToNormalize(), "token-client");
                    }
                }
            }

            return this.tokenClient;
        }
    }

    @Nullable
    public OAuth2TokenModel fetchAnsibleAuthToken(HttpPost request) {
        log.trace("Requesting Ansible token from url '{}'", request.getURI());

        // try-with-resources closes the response on every exit, including the early null returns
        // below.
        try (CloseableHttpResponse response = this.interceptResponse(this.doExecuteMethod(request, null, null, this.getTokenClient()))) {
            HttpEntity entity = response.getEntity();

            try {
                StatusLine statusLine = response.getStatusLine();
                // Any failure returns null, so callers must handle it. A missing status line is
                // logged as -1. For example, a 401 reply logs status 401 and returns null without
                // reading the body.
                if (statusLine == null || !BasicHttpUtils.isSuccessfulResponseCode(statusLine.getStatusCode())) {
                    int statusCode = statusLine != null ? statusLine.getStatusCode() : -1;
                    log.warn("Ansible token request failed for repo: {}, status: {}", this.getKey(), statusCode);
                    return null;
                }

                if (entity == null) {
                    log.warn("Ansible token request returned empty response for repo: {}", this.getKey());
                    return null;
                }

                return JacksonReader.streamAsClass(entity.getContent(), OAuth2TokenModel.class);
            } finally {
                // Drains the entity on every path so its stream is not left open.
                // EntityUtils.consumeQuietly accepts a null entity.
                EntityUtils.consumeQuietly(entity);
            }
        } catch (IOException e) {
            // Covers IOExceptions from both the request and the JSON parsing. Either way, the
            // failure becomes a null result.
            ExceptionLogUtils.debugOrWarn(log, "Ansible token request failed for repo: " + this.getKey(), e);
            return null;
        }
    }
}
