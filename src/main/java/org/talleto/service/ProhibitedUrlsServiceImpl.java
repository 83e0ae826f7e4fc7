package org.talleto.service;

import com.google.common.annotations.VisibleForTesting;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.common.ConstantValues;
import org.talleto.cron.CronUtils;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.io.checksum.ChecksumUtils;
import org.talleto.metrics.TimeRandomizer;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.repo.interceptor.modle.AllowedRemoteUrlsConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.storage.jobs.ProhibitedUrlsJob;
import org.jfrog.common.JsonUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of ProhibitedUrlsService.
 * <p>
 * - Loads config from DB at startup
 * - Fetches remote URLs file periodically via cron
 * - Updates the cached config only when fetched checksum differs from current
 * - Syncs allowed URLs from DB when another node fetched (HA propagation, no remote fetch)
 * - Provides cached access to the allowed URLs config
 */
@Service
@Slf4j
public class ProhibitedUrlsServiceImpl implements ProhibitedUrlsService {

    /**
     * isEnabled flag
     */
    private final boolean isProhibitedUrlsCheckEnabled = ConstantValues.enableRemoteProhibitedURLs.getBoolean();

    /**
     * Source URL for fetching allowed remote URLs JSON config.
     * Contains allowed remote URLs per package type.
     */
    static final String ALLOWED_URLS_SOURCE_URL = "https://releases.jfrog.io/artifactory/download-center-example-generic/" +
            "artifactory-packages-allowed-remote-urls/latest/artifactory-packages-allowed-remote-urls.json";
    private static final String SOURCE_USERNAME = "admin";
    private static final String SOURCE_PASSWORD = "password";
    private final HttpClient httpClient = HttpClient.newHttpClient();

    // @Autowired services
    private TaskService taskService;
    private InternalRepositoryService repositoryService;
    private ConfigsService configsService;
    private AddonsManager addonsManager;

    /**
     * Cached config with allowed remote URLs per package type. This JSON file holds for each package type a list of allowed URLs.
     * <p>
     * Loaded from the DB, or replaced when the fetched checksum differs from current.
     */
    private volatile AllowedRemoteUrlsConfig allowedRemoteUrlsConfig;

    /**
     * SHA-256 of the cached config, compared against each fetched body so unchanged downloads are
     * skipped. It stays null until a config is loaded or fetched, so the first fetch always counts
     * as new.
     */
    private String currentChecksum;

    /**
     * When the check is disabled, no config is loaded and no task starts. The cache then stays
     * null, so the offline check never runs.
     */
    @Override
    public void onContextCreated() {
        if (!isProhibitedUrlsCheckEnabled) {
            log.debug("Allowed remote URLs check is disabled.");
            return;
        }
        // Load from the DB before starting tasks so the immediate startup fetch compares against
        // the stored checksum.
        loadConfigFromDb();
        startTasks();
    }

    /**
     * The offline check runs even when the fetch failed or found no change, using whatever config
     * is cached.
     */
    @Override
    public void fetchAllowedRemoteUrls() {
        if (!isProhibitedUrlsCheckEnabled) {
            log.debug("Allowed remote URLs check is disabled.");
            return;
        }
        log.debug("Fetching allowed remote URLs");
        fetchFromRemote();
        // Then check for remote repos whose URLs violate the allowed URLs config and set them offline if needed.
        validateAndSetOfflineInvalidRemoteUrls();
    }

    /**
     * Unlike fetchAllowedRemoteUrls, this does not check the enabled flag.
     */
    @Override
    public void syncAllowedRemoteUrls() {
        log.debug("Syncing allowed remote URLs from DB (HA propagation)");
        loadConfigFromDb();
        validateAndSetOfflineInvalidRemoteUrls();
    }

    /**
     * A missing DB entry leaves the current cache and checksum as they were.
     */
    private synchronized void loadConfigFromDb() {
        AllowedRemoteUrlsConfig config = configsService
                .getConfig(ConfigsServiceKey.PACKAGES_ALLOWED_REMOTE_URLS, AllowedRemoteUrlsConfig.class);
        if (config != null) {
            log.debug("Loaded allowed remote URLs config from DB");
            this.allowedRemoteUrlsConfig = config;
            updateChecksumFromCurrentConfig();
        } else {
            log.info("No allowed remote URLs config in DB yet, will be fetched by cron job");
        }
    }

    private void persistConfig(AllowedRemoteUrlsConfig config) {
        configsService.addOrUpdateConfig(ConfigsServiceKey.PACKAGES_ALLOWED_REMOTE_URLS, config, System.currentTimeMillis());
    }

    /**
     * This checksum covers the re-serialized config, not the raw downloaded body. A later fetch is
     * skipped only when its body is byte-identical to that serialization; otherwise it is parsed
     * and persisted again.
     */
    private void updateChecksumFromCurrentConfig() {
        if (allowedRemoteUrlsConfig != null) {
            String json = JsonUtils.getInstance().valueToString(allowedRemoteUrlsConfig);
            currentChecksum = computeSha256FromString(json);
        }
    }

    private void startTasks() {
        // Scheduled fetch (random time when no valid cron is configured, for load distribution across instances)
        taskService.startTask(
                TaskUtils.createCronTask(
                        ProhibitedUrlsJob.class,
                        buildRandomQuartzExp(),
                        "Allowed Remote URLs Check Job"
                ),
                false
        );
        // Fetch once immediately on startup
        taskService.startTask(TaskUtils.createManualTask(ProhibitedUrlsJob.class, 0L), false);
    }

    /**
     * Every failure is logged and swallowed so the scheduled job keeps running. On interrupt, the
     * flag is restored for the calling thread.
     */
    private void fetchFromRemote() {
        String sourceUrl = StringUtils.defaultIfBlank(ConstantValues.remoteProhibitedURLsSourceUrl.getString(),
                ALLOWED_URLS_SOURCE_URL);
        try {
            HttpResponse<String> response = getResponseFromUrl(sourceUrl);
            handleFetchResponse(response, sourceUrl);
        } catch (InterruptedException e) {
            log.warn("Interrupted while fetching allowed remote URLs from '{}'", sourceUrl);
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            log.error("Failed to fetch allowed remote URLs from '{}'", sourceUrl, e);
        }
    }

    /**
     * A non-200 status or a parse failure leaves the cache, checksum and DB untouched, and the
     * next run retries.
     */
    private synchronized void handleFetchResponse(HttpResponse<String> response, String sourceUrl) {
        if (response.statusCode() != 200) {
            log.warn("Fetching allowed remote URLs from '{}' returned status {}", sourceUrl, response.statusCode());
            return;
        }
        String body = response.body();
        String newChecksum = computeSha256FromString(body);
        // Check data only if there is a new version (checksum change)
        if (newChecksum.equals(currentChecksum)) {
            log.debug("Allowed remote URLs unchanged (checksum match)");
            return;
        }
        AllowedRemoteUrlsConfig config = parseConfig(body);
        if (config == null) {
            return;
        }
        // Persist first: if this throws, fetchFromRemote catches it and the cache stays unchanged.
        // Other nodes also read the DB when they sync, so it must hold the new config before
        // propagation.
        persistConfig(config);
        this.allowedRemoteUrlsConfig = config;
        currentChecksum = newChecksum;
        log.info("Updated allowed remote URLs from '{}'", sourceUrl);
        // Runs only after persisting, because receiving nodes reload from the DB rather than
        // fetching the file.
        propagateAllowedRemoteUrlsSyncIfNeeded();
    }

    /**
     * Returns null instead of throwing, so bad JSON never replaces a working config.
     */
    private AllowedRemoteUrlsConfig parseConfig(String json) {
        try {
            return JsonUtils.getInstance().readValue(json, AllowedRemoteUrlsConfig.class);
        } catch (Exception e) {
            log.error("Failed to parse allowed remote URLs JSON", e);
            return null;
        }
    }

    /**
     * Send an HTTP GET request to the specified URL and return the response.
     *
     * @param url the location of the resource to download
     * @return an {@link HttpResponse} object containing the server's response
     * @throws IOException if I/O error occurred
     * @throws InterruptedException if the operation is interrupted
     */
    @VisibleForTesting
    HttpResponse<String> getResponseFromUrl(String url) throws IOException, InterruptedException {
        // The send fails with HttpTimeoutException if no response arrives within 15 seconds.
        // fetchFromRemote catches that as a general Exception.
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .GET()
                .build();
        log.debug("Sending request to URL: {}", url);
        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        log.debug("Received response with status code: {}", response.statusCode());
        return response;
    }

    /**
     * Validate and set offline invalid remote URLs.
     * This function handles such cases: There are existing remote-repos with invalid URLs based on the updated allowed URLs config.
     */
    private void validateAndSetOfflineInvalidRemoteUrls() {
        // A local copy keeps one config for the whole stream even if the field is replaced
        // meanwhile.
        AllowedRemoteUrlsConfig config = this.allowedRemoteUrlsConfig;
        if (config == null) {
            return;
        }
        // Blank URLs and repos that are already offline are skipped. Repos are only ever taken
        // offline here, never brought back online.
        repositoryService.getRemoteRepoConfigs().stream()
                .filter(r -> StringUtils.isNotBlank(r.getRepoTypeConfig().getUrl()))
                .filter(r -> ! r.getRepoTypeConfig().isOffline())
                .filter(r -> !isRepoUrlAllowed(r, config))
                .forEach(this::setRemoteRepoOffline);
    }

    private boolean isRepoUrlAllowed(RemoteRepoConfig repoConfig, AllowedRemoteUrlsConfig config) {
        String url = repoConfig.getRepoTypeConfig().getUrl();
        RepoType packageType = repoConfig.getPackageType();
        return config.isUrlAllowed(url, packageType);
    }

    /**
     * Mutates the given config in place and then saves it through updateRepoConfig.
     */
    private void setRemoteRepoOffline(RemoteRepoConfig remoteRepoConfig) {
        String repoKey = remoteRepoConfig.getKey();
        String url = remoteRepoConfig.getRepoTypeConfig().getUrl();
        remoteRepoConfig.getRepoTypeConfig().setOffline(true);
        repositoryService.updateRepoConfig(remoteRepoConfig);
        log.warn("Invalid remote URL detected. Repository '{}' has been set to offline mode. URL '{}' is not allowed for package type '{}'.", repoKey, url, remoteRepoConfig.getPackageType());
    }

    /**
     * Use the configured cron expression if valid, otherwise a random minute and night hour to avoid all servers
     * fetching the same JSON file at the same time.
     *
     * @return Quartz cron expression, by default "0 <random minute> <random hour> ? * *"
     */
    @VisibleForTesting
    String buildRandomQuartzExp() {
        // A blank or invalid expression falls back to a random time. For example, minute 37 and
        // hour 2 give "0 37 2 ? * *", which runs daily at 02:37:00. The "?" is required because
        // Quartz cannot have both day-of-month and day-of-week set.
        String predefinedExp = ConstantValues.remoteProhibitedURLsCheckCron.getString();
        if (StringUtils.isNotBlank(predefinedExp) && CronUtils.isValid(predefinedExp)) {
            return predefinedExp;
        }
        return String.format("0 %d %d ? * *", TimeRandomizer.randomMinute(), TimeRandomizer.randomHourAtNight());
    }

    /**
     * Only propagates when HA is enabled.
     */
    private void propagateAllowedRemoteUrlsSyncIfNeeded() {
        // AddonsManager may not be injected yet.
        if (addonsManager == null) {
            return;
        }
        HaAddon haAddon = addonsManager.addonByType(HaAddon.class);
        if (haAddon.isHaEnabled()) {
            haAddon.propagateAllowedRemoteUrlsSync();
        }
    }

    /**
     * The content is encoded as UTF-8, so equal strings always give the same checksum.
     */
    private static String computeSha256FromString(String content) {
        return ChecksumUtils.calculateSha2(new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)));
    }

    @Autowired
    public void setTaskService(TaskService taskService) {
        this.taskService = taskService;
    }

    @Autowired
    public void setRepositoryService(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    @Autowired
    public void setConfigsService(ConfigsService configsService) {
        this.configsService = configsService;
    }

    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Override
    public AllowedRemoteUrlsConfig getAllowedRemoteUrlsConfig() {
        return this.allowedRemoteUrlsConfig;
    }
}
