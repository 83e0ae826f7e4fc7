package org.talleto.common;

import java.util.Arrays;
import java.util.List;

import jakarta.annotation.Nullable;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.confprop.ConfProps;

/**
 * Every tunable setting of the program, with its property key and its default. A value is read from
 * the bound home's properties ({@code etc/artifactory.properties}) on every call, so a changed file
 * takes effect on the next reload; when no home is bound or the key is absent, the default applies.
 * The key is {@code artifactory.} followed by the constant's name unless given otherwise.
 * {@link org.talleto.spring.ArtifactoryPropertySource} serves the defaults to Spring placeholders, so
 * keys that Spring annotations name without a default are listed here too.
 */
@Slf4j
public enum ConstantValues {

    // General
    dev(false),
    versionQueryEnabled(true),
    defaultPipelinesRepoKey("pipelines"),
    centralConfigValidation(true),
    centralConfigRemoteRepoUrlValidation(true),
    sensitiveRepoConfigMaxRecursionDepth(10),
    gracefulShutdownMaxRequestDurationMillis(60_000L),
    collectMetricsTimeout(600_000L),

    // Mail: the SMTP server that MailService sends through
    mailServerHost("mail.server.host", "localhost"),
    mailServerPort("mail.server.port", 25),
    mailServerFrom("mail.server.from", "talleto@localhost"),

    // Cloud (AOL) only
    aolDockerSkipCreatingDnsRecord(false),
    aolForbiddenRepoKeyChars("._"),
    aolServerUrlTopLevelDomains(".io"),
    enableMaxRepoKeyLengthSoftLimit(true),

    // Access, tokens, projects, permissions
    accessClientServerUrlOverride(null),
    accessTokenExpiresInDefault(3600L),
    genericTokensExpirationTimeSecs(3600L),
    signedUrlValidForSeconds(86_400L),
    authProjectScopeTokenAllMatch(false),
    enableGranularProjectRepoPermissions(false),
    restrictRemoteRepositoryManagement(false),
    uiHideProjectScopedVirtualRepos(false),
    syncResourcesWithAccessJobEnabled(false),
    syncResourcesWithAccessJobInterval(3_600_000L),
    projectsStorageQuotaEnabled(false),
    projectsStorageQuotaNotificationJobIntervalMinutes(60),
    projectsStorageQuotaNotificationJobInitialDelayMinutes(10),
    projectsStorageQuotaNotificationPeriodMinutes(1440),
    projectsStorageQuotaNotificationThresholdHardLimitPercentage(100),
    permissionsCacheType("permissions.cache.type", "access"),
    permissionsCacheShadowProbability("permissions.cache.shadow.probability", 1.0),
    permissionsCacheShadowCorePoolSize("permissions.cache.shadow.core.pool.size", 1),
    permissionsCacheShadowMaxThreads("permissions.cache.shadow.max.threads", 4),
    permissionsCacheShadowKeepAliveTimeoutSeconds("permissions.cache.shadow.keep.alive.timeout.seconds", 60),
    permissionsCacheShadowQueueSize("permissions.cache.shadow.queue.size", 1000),
    routerMetricsMaintenancePortEnabled(false),

    // SSH algorithms: comma-separated names; an empty include list keeps the defaults minus the
    // exclude list
    sshCipherWhitelist(""),
    sshCipherBlackList(""),
    sshKeyExchangeWhitelist(""),
    sshKeyExchangeBlackList(""),
    sshMacWhitelist(""),
    sshMacBlackList(""),
    sshSignatureWhitelist(""),
    sshSignatureBlackList(""),

    // Work queues and their workers
    workQueueMaxExecutionSec(3600),
    workQueueSyncExecutionTimeoutSec(120),
    workQueueJobEnabled(true),
    workQueueDoJobIntervalSecs(60),
    asyncDeleteWorkers(2),
    buildRetentionWorkers(2),
    mvnMetadataCalculationWorkers(4),
    mvnMetadataPluginCalculationWorkers(2),
    sha2MigrationJobQueueWorkers(2),
    systemConfigChangeWorkers(1),
    curationEventsWorkers(2),

    // Scheduler and locks
    taskCompletionLockTimeoutRetries(10),
    taskPauseTimeoutSecs(30L),
    haHeartbeatStaleIntervalSecs(30),
    haRepoDeletionLockTimeoutSecs(60L),
    lockLeaseTime(3_600_000L),
    dbLockNativeActivationJobEnabled(false),
    dbLockNativeActivationJobIntervalSec(300L),
    dbLockNativeActivationJobInitialDelaySec(60L),

    // Persistent queues and events
    persistentQueueCheckTriggerTimeSec(300),
    persistentQueueErrorsCheckTriggerTimeSec(60),
    persistentQueueMaxLockLeaseTimeMinutes(10L),
    persistentQueueRepoMinEventCacheExpireSec(60),
    persistentQueueTriggerNumberOfThreads(4),
    persistentQueueLagThresholdMilis(0L),
    persistentQueueLagConfigurationNameFilterList(""),
    lastEventIdCacheTimeoutSec(5L),
    ageOfEventsLogEntriesToDiscardDays(30),
    metadataEventUnstableMarginSecs(10L),

    // Heavy query cache
    hqcEnabled(true),
    hqcExpiryFactor(2),
    hqcMinCallableDurationMillis(1000),
    hqcMaxBlobSizeKb(10_240),
    hqcRequestTimeoutSecs(300),
    hqcCleanupJobCron("0 0 0 ? * * *"),
    dbOperationsBulkSize(1000L),
    storageSummaryHqcEnable(true),

    // Storage, binaries, garbage collection
    gcEventsCleanupContinuesTriggerEnabled(true),
    gcEventsCleanupDelayMillis(60_000L),
    gcEventsWaitingEventCacheTimeMinutes(5),
    gcFailCountThreshold(10),
    gcTrashBinariesCleanupMaxQueueLength(10_000),
    storagePerRepoMetricsEnabled(false),
    updateStorageStatusJobCron(""),
    projectBinaryStorageCalculationJobCron(""),
    projectBinaryStorageCalculationEvictionDays(30),
    projectBinaryStorageCalculationTimeoutMinutes(60L),
    projectBinaryStorageExecutionDelayFactor(1),
    projectBinaryStorageMaxRepos(1000),
    projectBinaryStorageMaxArtifacts(10_000_000L),
    emptyFolderScanEnabled(false),
    emptyFolderScanBatchSize(1000),
    emptyFolderScanBatchLimit(100_000),
    folderPruningMaxQueueSize(10_000),
    nixCleanupUploadsTmpFolderJobSecs(3600L),
    huggingFaceCleanupUploadsTmpFolderJobSecs(3600L),
    npmVirtualCacheCleanupBatchSize(1000L),
    npmVirtualCacheItemTtlSeconds(3600),
    npmVirtualCacheNonAuditItemTtlSeconds(86_400),

    // Multipart upload
    mpuEnabled(false),
    mpuTokenExpirySecs(86_400L),
    mpuChecksumDeployTokenExpirySecs(3600L),
    mpuCleanupCron(""),

    // Repositories and their configuration
    repoRootAtomicCreation(true),
    repoDeleteOrphanRetryCount(3),
    repoDeleteOrphanRetryIntervalMillis(1000L),
    removeRepositoryFlowV2Enabled(false),
    repoCudWorkerEventsEnabled(false),
    repoCudJfbusEventsEnabled(false),
    enableCaffeineCache(true),
    repoConfigCacheDbFallbackOnMissEnabled(true),
    repoConfigCacheNegativeLookupMaxSize(10_000L),
    repoConfigCacheNegativeLookupTtlMillis(30_000L),
    repoConfigCacheRecordStatsEnabled(false),
    virtualResolveConfigThreadLocalCacheEnabled(true),
    flatCopyMoveCheckCopyMoveInterceptors(true),
    flatCopyMoveFullRevertOnAbort(true),
    artifactsCleanupJobRemoteReplicationJobMutuallyUnexclusive(false),
    retentionArchiveDirectOperationsBlocked(true),
    retentionEnabledForPackages(false),
    policyCleanupPackageEnabled(false),
    buildRetentionEnabled(true),
    buildInfoManifestFileSizeLimitBytes(10_485_760L),
    enhancedDistributionRepoSecurityEnabled(true),
    isAddUserNameToSignUrlForRedirect(false),
    artifactCacheControllerEnabled(false),
    artifactControlledCacheEnabled(false),
    remoteRepoFederationEnabled(false),
    virtualRepoFederationEnabled("virtual.repo.federation.enabled", false),

    // Remote repositories
    HttpClientMaxAnsibleTokenConnections(10),
    allowedRemoteUrlsDryRun(true),
    enableRemoteProhibitedURLs(false),
    remoteProhibitedURLsCheckCron(""),
    /**
     * Where the allowed remote URLs file is fetched from; blank for the product's public release URL.
     */
    remoteProhibitedURLsSourceUrl(""),
    autoBlockInvalidSmartRepoUrl(true),
    httpRepoRedirectSsrfGuardEnabled(false),
    httpRepoRedirectSsrfGuardShadowMode(false),
    pypiUrlsToDetectPackagesPrefixEnabled(false),
    pypiUrlsToDetectPackagesPrefix(""),
    remoteRepoEnforceMinimumMetadataCachePeriod(false),
    remoteRepoCustomUpstreamMinCachePeriodRules(""),
    remoteRepoMinMetadataCachePeriodWhitelistUrls(""),
    remoteRepoOfflineGuardCron("0 0 * ? * *"),
    remoteRepoOutboundHeadersAuditEnabled(false),
    remoteRepoOutboundHeadersAuditCron(""),
    remoteRepoRequestResponseTrackingEnabled(false),
    remoteRepoStatsCollectionCron("0 0/5 * ? * *"),
    remoteRepoStatsRetentionDays(30),
    unsupported3pfwSaasUpstreamBlockedMode("PFW3_PROBE"),
    unsupported3pfwShUpstreamBlockedMode("PFW3_PROBE"),
    unsupported3pfwSaasDownstreamBlockedMode("PFW3_PROBE"),
    unsupported3pfwShDownstreamBlockedMode("PFW3_PROBE"),
    jfrogUserAgentForRemoteRequestsEnabled("jfrog.user.agent.for.remote.requests.enabled", false),
    jfrogUserAgentDownloadFromRemoteEnabled("jfrog.user.agent.download.from.remote.enabled", false),
    jfrogUserAgentDefaultUrl("jfrog.user.agent.default.url", ""),
    jfrogUserAgentDownloadUrl("jfrog.user.agent.download.url", ""),
    jfrogUserAgentGetMetadataUrl("jfrog.user.agent.get.metadata.url", ""),
    jfrogUserAgentUrlJobCron("jfrog.user.agent.url.job.cron", ""),
    remoteConcurrentDownloadsEnabled(false),
    remoteConcurrentDownloadsSmartRepoOnly(false),
    remoteConcurrentDownloadsAllowedRepoTypes(""),
    remoteConcurrentDownloadsMinFileSizeBytes(104_857_600L),
    remoteConcurrentDownloadsPartSizeBytes(16_777_216L),
    remoteConcurrentDownloadsThreadsPerRequest(4),
    remoteConcurrentDownloadsThreadPoolSize(16),
    remoteConcurrentDownloadsLimit(4),
    remoteConcurrentDownloadsPartBufferSizeBytes(65_536),
    remoteConcurrentDownloadsChecksumBufferSizeBytes(65_536),
    goRemoteCacheCleanupJobCron(""),
    npmRemoteEnforceDefaultConfigurationEnabled(false),
    serviceTrustHttpRequestMaxRetries(3),
    shadowingConnectionTimeoutMillis(5000),
    shadowingSocketTimeoutMillis(15_000),
    shadowingMaxTotalConnections(20),

    // Package handlers and curation
    packageHandlerArtifactWithPropsThreadLocalCacheLimit(1000),
    packageHandlerSearchThreadLocalCacheReposLimit(100),
    packageHandlerInternalFilesChargeFix(true),
    huggingFaceMLEnableFrogMLLayout(false),
    curatedVersionsCacheLockPeriodSeconds(30),
    mavenCurationComplaintVersionEnabled(false),
    gradleCurationComplaintVersionEnabled(false),
    sbtCurationComplaintVersionEnabled(false),
    gemsCurationComplaintVersionEnabled(false),
    gemsInfoFileMaxSizeBytes(10_485_760L),
    mavenReleaseDatesParserForCurationEnabled(false),

    // Rate limiters: database queries, upstream requests, search API
    qrlEnabled(false),
    qrlSimulationModeEnabled(false),
    qrlPermitsPerTimeFrame(1000),
    qrlTimeFrameMillis(1000),
    qrlStatsIntervalSecs(60L),
    qrlDefaultPermitsPerTimeFrame(1000),
    qrlDefaultTimeFrameMillis(1000),
    qrlDefaultTimeQuota(1000),
    qrlLowPriorityPermitsPerTimeFrame(100),
    qrlLowPriorityTimeFrameMillis(1000),
    qrlLowPriorityTimeQuota(200),
    qrlLowPriorityDefaultList("/api/search/.*"),
    qrlLowPriorityAdditionalList(""),
    qrlMetricsIntervalSecs(60),
    rrlEnabled(false),
    rrlIsBlockingModeEnabled(false),
    rrlPermitsPerTimeFrame(100),
    rrlTimeFrameMillis(60_000),
    rrlGenericEnabled(false),
    rrlGenericIsBlockingModeEnabled(false),
    rrlDockerPermitsDefaultConfig(100),
    rrlDockerTimeFrameDefaultConfig(21_600_000),
    searchLimitEnabled(false),
    searchLimit(50),
    searchUserLimitPercent(50),
    searchPendingTimeoutMillis(30_000L),
    searchLimitPatternDefaultList("/api/search/.*"),
    searchLimitPatternAdditionalList(""),

    // Load healer and server monitors
    loadHealerMode("load.healer.mode", ""),
    loadHealerActivitiesList("xrayBlockUnscanned,xrayDownloadBlocked,qrlLowPriorityRequests,"
            + "curationCachedPackageStatus,parallelUploadPreRepoKey,parallelDownloadUploadPerPackageType,"
            + "limitActivity,limitModule,limitEndPoint,limitUser"),
    loadHealerReactiveModeDurationMs(300_000L),
    connectorsMonitorEnabled("connectors.monitor.enabled", false),
    systemLoadMonitorEnabled("system.load.monitor.enabled", false),
    tomcatMonitorMode("tomcat.monitor.mode", "off"),
    tomcatMonitorReactiveModeFailedCount("tomcat.monitor.reactive.mode.failed.count", 3),
    tomcatMonitorMaxFailedCount("tomcat.monitor.max.failed.count", 5),
    tomcatMonitorMinRequestCount("tomcat.monitor.min.request.count", 1),
    readinessInternalExternalStatusSeparationEnabled(false),

    // Metrics
    metricsEnabled("metrics.enabled", false),
    consumptionUsageMetricsEnabled(false),
    consumptionUsageMetricsCollectorIntervalSeconds(60L),
    consumptionUsageMetricsPackagesCountIntervalMinutes(60),
    totalRepositoriesForHttpConnectionMetrics(100),
    federatedMetricsEnabled(false),
    federatedMetricsCollectionInterval(60L),
    federatedMetricsExcludeDisabledMembers(false),
    federatedMetricsEnableTotalDisabledMembersCount(false),
    federatedMetricSyncThresholdTimeMs(0L),
    pgSchemaMetricsEnabled("pg.schema.metrics.enabled", false),
    pgSchemaMetricsJobIntervalHours(24),
    pgSchemaMetricsTrackedIndexes(""),

    // Federation
    federatedRepoAsyncFullSyncEnabled(false),
    federatedSkipCreateEliminateDeleteOnDeduplication(false),
    federatedExchangeTokenLimitScopeEnabled(true),
    federatedExchangeTokenExpirationTimeHours(0L),
    platformFederationFeatureEnabled(false),
    virtualRepoRefRemovalJfbusTopicPartitions(1),
    virtualRepoRefRemovalJfbusConsumerSubscription("virtual-repo-ref-removal"),
    virtualRepoRefRemovalJfbusMaxRedeliveryCount(3),
    virtualRepoRefRemovalJfbusConsumerErrorBackoffMs(5000),

    // Event bus and metadata indexing
    jfbusOperationMode("jfbus.working.mode", "OFF"),
    jfbusUseOutboxEnabled("jfbus.use.outbox.enabled", true),
    jfbusSupportedPackageTypes(""),
    jfbusExcludedPackageTypes(""),
    jfbusOutboxPartitionLifecycleIntervalMinutes(60L),
    metadataRealTimeIndexingEnable(false),
    metadataRealTimeIndexingWorkers(2),

    // Applications, distribution, traffic, audits
    applicationServiceFeatureEnabled(false),
    appTrustCommitContextDataEnabled(false),
    repoTrafficStatsCollectionCron("0 0/5 * ? * *"),
    repoTrafficStatsHourlyRetentionDays(7),
    repoTrafficStatsDailyRetentionDays(90),
    repoTrafficStatsMaxAccumulatorSize(100_000),
    repoTrafficStatsMaxRetries(3),
    httpHeadersAuditEnabled(false),
    httpHeadersAuditCron("0 0 * ? * *"),
    systemLiveLogsAdditionalSensitiveRegex(""),

    // Troubleshooting agent
    devopsTroubleshootingEnabled(false),
    errorCatalogFlushCron("0 * * ? * *"),
    errorCatalogRetentionCron("0 30 3 ? * *"),
    errorCatalogGinReindexCron("0 0 4 ? * SUN"),
    errorCatalogRetentionDays(30L),
    errorCatalogRetentionDeleteBatchSize(1000),
    errorCatalogRetentionDeleteBatchSleepMs(100L),
    devopsAgentRequestLogFlushIntervalMs(10_000L),
    devopsAgentRequestLogGinReindexIntervalMs(604_800_000L),
    devopsAgentRequestLogRetentionDays(7L),
    devopsAgentRequestLogRetentionDeleteBatchSize(1000),
    devopsAgentRequestLogRetentionDeleteBatchSleepMs(100L);

    private static final String PREFIX = "artifactory.";

    private final String propertyName;
    private final String defValue;

    ConstantValues(@Nullable Object defValue) {
        this.propertyName = PREFIX + name();
        this.defValue = defValue == null ? null : String.valueOf(defValue);
    }

    ConstantValues(String keyWithoutPrefix, @Nullable Object defValue) {
        this.propertyName = PREFIX + keyWithoutPrefix;
        this.defValue = defValue == null ? null : String.valueOf(defValue);
    }

    public String getPropertyName() {
        return propertyName;
    }

    @Nullable
    public String getDefValue() {
        return defValue;
    }

    /**
     * The configured value of the bound home, else the default.
     */
    @Nullable
    public String getString() {
        return getString(ArtifactoryHome.isBound() ? ArtifactoryHome.get() : null);
    }

    /**
     * The value configured in the given home's properties, else the default.
     */
    @Nullable
    public String getString(@Nullable ArtifactoryHome home) {
        if (home != null) {
            ConfProps properties = home.getArtifactoryProperties();
            String value = properties == null ? null : properties.getProperty(propertyName);
            if (value != null) {
                return value;
            }
        }
        return defValue;
    }

    public boolean getBoolean() {
        return Boolean.parseBoolean(StringUtils.trim(getString()));
    }

    public int getInt() {
        String value = getString();
        try {
            return Integer.parseInt(StringUtils.trim(value));
        } catch (NumberFormatException e) {
            warnInvalid(value);
            return Integer.parseInt(defValue);
        }
    }

    public long getLong() {
        String value = getString();
        try {
            return Long.parseLong(StringUtils.trim(value));
        } catch (NumberFormatException e) {
            warnInvalid(value);
            return Long.parseLong(defValue);
        }
    }

    /**
     * The comma-separated entries of the value, trimmed, without blank ones; empty when unset.
     */
    public List<String> getList() {
        String value = getString();
        if (StringUtils.isBlank(value)) {
            return List.of();
        }
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(StringUtils::isNotEmpty)
                .toList();
    }

    private void warnInvalid(String value) {
        log.warn("Invalid value '{}' for '{}', using the default '{}'", value, propertyName, defValue);
    }
}
