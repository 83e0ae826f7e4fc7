/*
 * Sends JSON POST requests to the Access service and maps the JSON reply onto a type the caller
 * chooses. postConstruct builds the shared HTTP client once at startup and preDestroy closes it,
 * so executePostRequest only works between those two calls. Each request is built by
 * createHttpPost, which gets its base URL from getAccessUrl, and the whole reply is then read as a
 * string. A failure status code becomes an IllegalArgumentException carrying the first error
 * message found in the reply's JSON, or the raw reply text when no message is found.
 */
package org.talleto.security.access;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.SocketConfig;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.talleto.api.security.access.AccessRestRequest;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.util.BasicHttpUtils;
import org.jfrog.common.JsonUtils;
import org.springframework.stereotype.Service;

@Service
@Slf4j
public class AccessRestClientImpl implements AccessRestClient {

    /**
     * Shared by all requests and null until postConstruct runs; a client already set before then
     * is kept rather than replaced.
     */
    private CloseableHttpClient httpClient;

    @Override
    public <T> T executePostRequest(AccessRestRequest accessRestRequest, String requestPath, String authorizationValue, Class<T> responseType) {
        HttpPost post = createHttpPost(accessRestRequest, requestPath, authorizationValue);
        try (CloseableHttpResponse httpResponse = httpClient.execute(post)) {
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // The body is read in full before the status check so the same text can serve both the
            // error path and the success mapping.
            String entity = EntityUtils.toString(httpResponse.getEntity());
            if (!BasicHttpUtils.isSuccessfulResponseCode(statusCode)) {
                log.warn("Failed to proxy POST request to Access: {}. Response: {}", statusCode, entity);
                // Expects a body shaped like {"errors":[{"code":..,"message":..}]}; a missing or
                // empty errors list gives null, and the raw body is used as the reason instead.
                String errorMessage = JsonUtils.getInstance().readValue(entity, ErrorResponse.class).getFirstMessage();
                throw new IllegalArgumentException("Failed to proxy POST request to Access. Reason: " + (StringUtils.isNotBlank(errorMessage) ? errorMessage : entity));
            }
            return JsonUtils.getInstance().readValue(entity, responseType);
        } catch (IOException e) {
            log.warn("Failed to proxy POST request", e);
            throw new IllegalArgumentException("Failed to proxy POST request to Access", e);
        }
    }

    private HttpPost createHttpPost(AccessRestRequest accessRestRequest, String requestPath, String authorizationValue) {
        String accessUrl = getAccessUrl();
        // requestPath is appended with no separator, so it must begin with a slash: a base ending
        // in /access plus /api/v1/x gives .../access/api/v1/x.
        String completeUrl = accessUrl + requestPath;
        HttpPost post = new HttpPost(completeUrl);
        post.setHeader("Content-Type", "application/json");
        // The authorization value is sent as given, so the caller must supply the full header
        // value, including any scheme prefix.
        post.setHeader("Authorization", authorizationValue);

        String requestBody = JsonUtils.getInstance().valueToString(accessRestRequest, true);
        log.debug("POST request to {} with body: {}", completeUrl, requestBody);
        HttpEntity requestEntity = new StringEntity(
            requestBody,
            ContentType.APPLICATION_JSON);
        post.setEntity(requestEntity);
        return post;
    }

    /**
     * A non-blank override setting wins; otherwise the router URL with /access appended is used,
     * so a router URL R gives R/access.
     */
    private String getAccessUrl() {
        String accessUrl = ConstantValues.accessClientServerUrlOverride.getString(ArtifactoryHome.get());
        if (StringUtils.isBlank(accessUrl)) {
            String routerUrl = ArtifactoryHome.get().getSysConfig().helper().getRouterUrl();
            accessUrl = routerUrl + "/access";
        }
        return accessUrl;
    }

    @Data
    protected static class ErrorDetail {
        private String code;
        private String message;
    }

    @Data
    protected static class ErrorResponse {
        private List<ErrorDetail> errors;

        public String getFirstMessage() {
            if (errors != null && !errors.isEmpty()) {
                return errors.getFirst().getMessage();
            }
            return null;
        }
    }

    @PostConstruct
    public void postConstruct() {
        // The timeout is read from an environment variable and defaults to 120000 when it is
        // unset; a non-numeric value makes parseInt throw, which fails bean startup. The one value
        // is used for connection lifetime, socket read, connect and pool-wait timeouts.
        int timeoutValue = Integer.parseInt(Optional.ofNullable(System.getenv("artifactory.access.rest.client.connection.timeout.in.milliseconds")).orElse("120000"));
        if (this.httpClient == null) {
            this.httpClient = HttpClients.custom()
                .setConnectionTimeToLive(timeoutValue, TimeUnit.MILLISECONDS)
                .setDefaultSocketConfig(
                    SocketConfig.custom()
                        .setSoTimeout(timeoutValue).build())
                .setDefaultRequestConfig(
                    RequestConfig.custom()
                        .setConnectTimeout(timeoutValue)
                        .setSocketTimeout(timeoutValue)
                        .setConnectionRequestTimeout(timeoutValue).build()).build();
        }
    }

    @PreDestroy
    public void preDestroy() {
        // The null check covers a bean destroyed before postConstruct assigned a client; errors on
        // close are swallowed.
        if (this.httpClient != null) {
            IOUtils.closeQuietly(this.httpClient);
        }
    }
}
