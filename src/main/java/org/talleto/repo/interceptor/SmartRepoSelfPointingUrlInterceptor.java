package org.talleto.repo.interceptor;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.BaseUrlModel;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.repo.validation.RepoUrlValidator;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.spring.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * Interceptor that validates that the URL of created or updated remote repositories
 * does not point back to this Artifactory's base server host.
 * <p>
 * The check can be enabled/disabled using the property: artifactory.validate.self.pointing.smart.repo.url
 * <p>
 * Note: If the base server host cannot be determined, the validation is skipped.
 */
@Slf4j
@Component
@RequiredArgsConstructor
@ConditionalOnProperty(name = SmartRepoSelfPointingUrlInterceptor.VALIDATE_SELF_POINTING_URL_PROPERTY_NAME, havingValue = "true")
public class SmartRepoSelfPointingUrlInterceptor implements RepoConfigChangeInterceptor {

    /**
     * Referenced by the class annotation, so it must stay a compile-time constant.
     */
    static final String VALIDATE_SELF_POINTING_URL_PROPERTY_NAME = "artifactory.validate.self.pointing.smart.repo.url";

    private final CentralConfigService centralConfigService;

    @Override
    public void onBeforeSave(RepoConfigChanges repoConfigChanges) {
        // With no central descriptor, validation is skipped and the save goes ahead.
        if (centralConfigService == null || centralConfigService.getDescriptor() == null) {
            log.debug("Central configuration descriptor is null, skipping self-pointing validation");
            return;
        }

        BaseUrlModel baseUrlModel = centralConfigService.getPlatformBaseUrl();
        // Null when there is no base URL, when it cannot be parsed, or when it has no host part.
        String baseServerHost = getBaseServerHost(baseUrlModel);

        if (baseServerHost == null) {
            log.warn("Base server host is missing, skipping self-pointing validation");
            return;
        }

        // filter and validate create scenario
        List<RepoConfigChange> createRemoteRepoChanges =
                repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_CREATE, RepoDetailsType.REMOTE);

        // filter and validate update scenario
        List<RepoConfigChange> updateRemoteRepoChanges =
                repoConfigChanges.filterBy(RepoConfigChange.ConfigAction.REPO_UPDATE, RepoDetailsType.REMOTE);

        // Creates are validated before updates, in the order filterBy returns them.
        List<RepoConfigChange> allRemoteRepoChanges = new ArrayList<>(createRemoteRepoChanges);
        allRemoteRepoChanges.addAll(updateRemoteRepoChanges);

        validate(baseServerHost, allRemoteRepoChanges);
    }

    private void validate(String baseServerHost, List<RepoConfigChange> remoteRepoChanges) {
        for (RepoConfigChange remoteRepoChange : remoteRepoChanges) {
            validateUrl(baseServerHost, remoteRepoChange);
        }
    }

    private void validateUrl(String baseServerHost, RepoConfigChange remoteChange) {
        // The cast assumes every REMOTE-filtered change carries a RemoteRepoConfig; any other
        // config type would throw ClassCastException.
        RemoteRepoConfig repoConfig = (RemoteRepoConfig) remoteChange.getNewRepoConfig();
        // A change with no new config, such as a deletion, is skipped.
        if (repoConfig != null) {
            String url = repoConfig.getUrl();
            RepoUrlValidator.validateNoSelfPointingUrl(baseServerHost, repoConfig.getKey(), url);
        }
    }

    /**
     * Extracts the host from the base URL model.
     *
     * @param baseUrlModel The base URL model
     * @return The host of the base URL, or null if not available
     */
    private String getBaseServerHost(BaseUrlModel baseUrlModel) {
        if (baseUrlModel == null || baseUrlModel.getBaseUrl() == null) {
            return null;
        }

        try {
            URI baseUri = UriBuilder.fromUri(baseUrlModel.getBaseUrl()).build();
            return baseUri != null ? baseUri.getHost() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
