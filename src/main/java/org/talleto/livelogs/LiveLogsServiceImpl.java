/*
 * Serves the live log viewer. Each read request is gated by checks for an empty name, the per-user
 * refresh rate, the feature flag and licence, and the included-file list, and then a block of a
 * log file in the log directory is read from a caller-supplied pointer. All settings are read once
 * in the constructor from the system configuration, with fixed defaults when that configuration or
 * a key is absent. The constructor first appends the optional Mission Control and federation
 * entries to the shared static lists and only then derives the included files from them. Rate
 * limiting rests on one expiring cache shared by all callers.
 */
package org.talleto.livelogs;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.jfrog.sysconf.SysConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.addon.AddonsManager;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.entitlement.EntitlementType;
import org.talleto.exception.http.BadRequestException;
import org.talleto.exception.http.NotFoundException;
import org.talleto.exception.http.TooManyRequestsException;
import org.talleto.federation.FederatedRepoService;
import org.talleto.missioncontrol.MissionControlService;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.jfrog.common.system.logs.SystemLogDataModel;
import org.jfrog.common.util.LiveLogsParams;
import org.jfrog.common.util.SystemLogsUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The live logs service.
 * This service provides methods for viewing & refreshing log files.
 */
@Service
@Slf4j
@SuppressWarnings({"rawtypes"})
    public class LiveLogsServiceImpl implements LiveLogsService {
        // Keys looked up in the system configuration; each has a default that is used when the
        // configuration or the key is missing.
        static final String ENABLED_PROP_NAME = "shared.logging.view.enabled";
        static final String FILES_PROP_NAME = "shared.logging.view.files";
        static final String REFRESH_RATE_PROP_NAME = "shared.logging.view.refreshRate";
        static final String CONCURRENT_SESSIONS_PER_USER_PROP_NAME = "shared.logging.view.concurrentSessionsPerUser";
        static final String READ_BLOCK_SIZE_KB_PROP_NAME = "shared.logging.view.readBlockSizeKB";
        static final String ID_IS_EMPTY_ERROR_MESSAGE = "The log ID is empty.";
        static final String TOO_MANY_REQUESTS_ERROR_MESSAGE = "Refresh rate exceeded.";
        static final String FEATURE_NOT_ENABLED_ERROR_MESSAGE = "Live log is not enabled for this instance.";
        static final String BAD_LICENSE_ERROR_MESSAGE = "Live log requires Enterprise license.";
        static final String LOG_NOT_FOUND_ERROR_MESSAGE = "Log was not found.";
        static final String FAILED_TO_CONVERT_PROPERTY_MESSAGE_TEMPLATE =
            "Failed to convert property {}, default value will be used.";
        // Base log names. The list is a mutable static list because the constructor may append
        // Mission Control and federation logs before the included list is computed from it.
        static final List<String> LOGS_WHITELIST = new ArrayList<>(
                Arrays.asList(
                        "console.log",
                        "access-request.log",
                        "artifactory-request.log",
                        "event-request.log",
                        "jfconnect-request.log",
                        "jflink-request.log",
                        "metadata-request.log",
                        "observability-request.log",
                        "router-request.log",
                        "access-service.log",
                        "artifactory-service.log",
                        "event-service.log",
                        "jfconnect-service.log",
                        "jflink-service.log",
                        "frontend-service.log",
                        "metadata-service.log",
                        "observability-service.log",
                        "router-service.log",
                        "artifactory-access.log",
                        "access-audit.log",
                        "access-security-audit.log",
                        "artifactory-event.log",
                        "router-traefik.log",
                        "topology-service.log",
                        "onemodel-service.log",
                        "onemodel-request.log",
                        "evidence-service.log",
                        "evidence-request.log",
                        "jfconfig-request.log",
                        "jfconfig-service.log",
                        "jfmelt-request.log",
                        "jfmelt-service.log"));
        // Service names passed with the whitelist to build the included files; they are also
        // appended to by the constructor.
        static final List<String> SERVICE_NAMES = new ArrayList<>(List.of(
                "access",
                "artifactory",
                "event",
                "frontend",
                "jfconnect",
                "jflink",
                "metadata",
                "observability",
                "router",
                "topology",
                "onemodel",
                "evidence",
                "jfconfig",
                "jfmelt"));
        private final ArtifactoryServersCommonService artifactoryServersCommonService;
        private final SecurityService securityService;
        private final AddonsManager addonsManager;
        private final File logDir;
        private final SysConfig sysConfig;
        private final boolean isEnabled;
        private final long refreshRate;
        private final int concurrentSessionsPerUser;
        private final int readBlockSizeKB;
        // Maps user plus log name to a request time. Entries expire a fixed time after they are
        // written, so having an entry means the user must still wait.
        private final Cache<String, Long> userLastRequestTimestampsCache;
        // Computed once at construction and never recomputed, so later changes to the static lists
        // do not affect it.
        private final List<String> logFilesToInclude;

        @Autowired
        public LiveLogsServiceImpl(ArtifactoryServersCommonService artifactoryServersCommonService,
                                   SecurityService securityService,
                                   AddonsManager addonsManager) {
            this.artifactoryServersCommonService = artifactoryServersCommonService;
            this.securityService = securityService;
            this.addonsManager = addonsManager;
            logDir = ArtifactoryHome.get().getLogDir();
            sysConfig = ArtifactoryHome.get().getSysConfig();
            // Both additions must run before getLogFilesToInclude, or the extra logs would be
            // missing from logFilesToInclude.
            addMCIfNeeded();
            addArtifactoryFederationIfNeeded();
            isEnabled = isLoggingViewEnabled();
            logFilesToInclude = SystemLogsUtil.getLogFilesToInclude(
                    LOGS_WHITELIST, SERVICE_NAMES, getFilesFromSystemYaml());
            refreshRate = getRefreshRateFromSystemYaml();
            concurrentSessionsPerUser = getConcurrentSessionsPerUserFromSystemYaml();
            readBlockSizeKB = getReadBlockSizeFromSystemYaml();
            // Built last because getWaitingTimeBeforeRefresh reads refreshRate and
            // concurrentSessionsPerUser. With the defaults 10000 ms and 10 sessions, the expiry is
            // 10000 / 10 + 10 = 1010 ms.
            userLastRequestTimestampsCache = CacheBuilder
                    .newBuilder()
                    .expireAfterWrite(getWaitingTimeBeforeRefresh(), TimeUnit.MILLISECONDS)
                    .build();
        }

    /**
     * Adds the federation service log to the whitelist and the federation service name to the service names
     * when events should be processed to RTFS.
     */
        void addArtifactoryFederationIfNeeded() {
            FederatedRepoService federatedRepoService =
                ContextHelper.get()
                    .beanForType(FederatedRepoService.class);

            if (federatedRepoService.shouldProcessEventsToRTFS()) {
                LOGS_WHITELIST.add("artifactory-federation-service.log");
                SERVICE_NAMES.add("rtfs");
            }
        }

        /**
         * Checks if the Mission Control Addon is enabled and adds the necessary logs to the whitelist and service names.
         */
        void addMCIfNeeded() {
            MissionControlService missionControlService =
                    ContextHelper.get()
                            .beanForType(MissionControlService.class);
            if (missionControlService.isMissionControlEnabled()) {
                LOGS_WHITELIST.add("mc-error.log");
                LOGS_WHITELIST.add("mc-request.log");
                LOGS_WHITELIST.add("mc-request-out.log");
                LOGS_WHITELIST.add("mc-service.log");
                SERVICE_NAMES.add("mc");
        }
    }

    @Override
    public void assertIdIsNotEmpty(String selectedLog) {
        if (StringUtils.isBlank(selectedLog)) {
            throw new BadRequestException(ID_IS_EMPTY_ERROR_MESSAGE);
        }
    }

    @Override
    public void assertUserCanRefreshLog(@NonNull String selectedLog) {
        // Fails with 429 when the current user already requested this same log within the cache
        // expiry window.
        if (!canRefreshLog(securityService.currentUsername(), selectedLog)) {
            throw new TooManyRequestsException(TOO_MANY_REQUESTS_ERROR_MESSAGE);
        }
    }

    @Override
    public void assertLiveLogsFeatureIsEnabled() {
        if (!isEnabled) {
            throw new BadRequestException(FEATURE_NOT_ENABLED_ERROR_MESSAGE);
        }
        // Checked only after the instance flag, so a disabled instance reports the disabled
        // message rather than the licence message.
        if (!addonsManager.isEntitled(EntitlementType.LIVE_LOGS)) {
            throw new BadRequestException((BAD_LICENSE_ERROR_MESSAGE));
        }
    }

    /**
     * A log that is not one of the included logs will throw an error
     */
    @Override
    public void assertRequestedLogIsValid(@NonNull String selectedLog) {
        if (!logFilesToInclude.contains(selectedLog)) {
            throw new NotFoundException(LOG_NOT_FOUND_ERROR_MESSAGE);
        }
    }

    @Override
    public void assertCanGetLogData(@NonNull String selectedLog) {
        // Failures surface in this order: empty name (400), refresh too soon (429), feature off or
        // unlicensed (400), then a log outside the included list (404).
        assertIdIsNotEmpty(selectedLog);
        assertUserCanRefreshLog(selectedLog);
        assertLiveLogsFeatureIsEnabled();
        assertRequestedLogIsValid(selectedLog);

    }

    @Override
    @NonNull
    public LiveLogsConfig getLiveLogsConfig() {
        // Tells the client which logs it may pick, which cluster nodes are active and how often to
        // poll.
        return LiveLogsConfig.builder()
                .logs(logFilesToInclude)
                .nodes(getNodeIds())
                .refreshRateMillis(refreshRate)
                .build();
    }

    @Override
    @NonNull
    public LiveLogsData getLiveLogsData(@NonNull String selectedLog, long lastPointer) {
        // Resolves the requested name against the log directory fixed at construction.
        File systemLogFile = SystemLogsUtil.getSelectedLogIfFound(
                selectedLog,
                logDir);

        // The sensitive patterns are read again from the constant on every call, and the block
        // size comes from configuration.
        final LiveLogsParams liveLogsParams = new LiveLogsParams(
            lastPointer,
            systemLogFile,
            readBlockSizeKB,
            getAdditionalSensitiveRegex());

        // Reading resumes at lastPointer, and the result's fields are copied as they are into the
        // response.
        SystemLogDataModel systemLogDataModel = SystemLogsUtil.readLogFile(liveLogsParams);

        return LiveLogsData.builder()
            .lastUpdateModified(systemLogDataModel.getLastUpdateModified())
            .lastUpdateLabel(systemLogDataModel.getLastUpdateLabel())
            .logContent(systemLogDataModel.getLogContent())
            .fileSize(systemLogDataModel.getFileSize())
            .build();
    }

    @NonNull
    private List<String> getFilesFromSystemYaml() {
        // Missing configuration or a missing key adds no extra files.
        if (sysConfig == null || sysConfig.get(FILES_PROP_NAME).isEmpty()) {
            return Collections.emptyList();
        }
        // Splits on bare commas with no trimming, so "a.log, b.log" yields "a.log" and " b.log".
        return Arrays.asList(sysConfig.get(FILES_PROP_NAME).get().split(","));
    }

    @NonNull
    private List<String> getNodeIds() {
        // Only active cluster members are listed, by server ID.
        return artifactoryServersCommonService
                .getActiveMembers()
                .stream()
                .map(ArtifactoryServer::getServerId)
                .collect(Collectors.toList());
    }

    private boolean isLoggingViewEnabled() {
        if (sysConfig == null) {
            // The viewer is on by default, both here and when the key is absent.
            return true;
        }
        return sysConfig.getBoolean(ENABLED_PROP_NAME, true);
    }

    private long getRefreshRateFromSystemYaml() {
        if (sysConfig == null) {
            // The default refresh rate is 10 seconds, in milliseconds.
            return 10000L;
        }
        Optional<String> value = sysConfig.get(REFRESH_RATE_PROP_NAME);
        if (value.isPresent()) {
            try {
                // Any exception from converting the configured text is caught below, which logs a
                // warning and falls back to the default.
                return SystemLogsUtil.getRefreshRateInMillis(value.get());
            } catch (Exception e) {
                log.warn(FAILED_TO_CONVERT_PROPERTY_MESSAGE_TEMPLATE, REFRESH_RATE_PROP_NAME);
                return 10000L;
            }
        }
        return 10000L;
    }

    private int getConcurrentSessionsPerUserFromSystemYaml() {
        if (sysConfig == null) {
            return 10;
        }
        int concurrentSessions = sysConfig.getInt(
                CONCURRENT_SESSIONS_PER_USER_PROP_NAME,
                10);
        // A configured zero is replaced by 10, because this value is the divisor in
        // getWaitingTimeBeforeRefresh.
        if (concurrentSessions == 0) {
            return 10;
        }
        return concurrentSessions;
    }

    private long getWaitingTimeBeforeRefresh() {
        // Integer division spreads the refresh budget across the allowed sessions and adds a 10 ms
        // margin; for example, 5000 / 3 + 10 = 1676 ms.
        return (refreshRate / concurrentSessionsPerUser) + 10L;
    }

    /**
     * Refresh of a file is allowed after {@link #getWaitingTimeBeforeRefresh()} milliseconds
     */
    private boolean canRefreshLog(@NonNull String username, @NonNull String selectedLog) {
        // User name and log name are concatenated with no separator, so one user's entries for
        // different logs are tracked separately.
        final String key = username + selectedLog;
        // putIfAbsent is atomic on the cache map: only the first caller stores an entry and gets
        // true. Later calls see the existing entry until it expires, and the stored time itself is
        // never read.
        if (userLastRequestTimestampsCache.asMap().putIfAbsent(key, System.currentTimeMillis()) == null) {
            return true;
        }
        return false;
    }

    @Override
    public List<String> getAdditionalSensitiveRegex() {
        // Patterns are split on the exact three-character separator " , ", so "a,b" stays one
        // pattern and "a , b" yields two.
        String additionalSensitiveRegex = ConstantValues.systemLiveLogsAdditionalSensitiveRegex.getString();
        if (!StringUtils.isEmpty(additionalSensitiveRegex)) {
            return Arrays.asList(additionalSensitiveRegex.split(" , "));
        }
        return Collections.emptyList();
    }

    @Override
    public int getReadBlockSizeFromSystemYaml() {
        // Default block size is 300 KB.
        if (sysConfig == null) {
            return 300;
        }
        int readBlockSize = sysConfig.getInt(
                READ_BLOCK_SIZE_KB_PROP_NAME,
                300);
        // A zero or negative size is rejected with a warning and replaced by the default; positive
        // values pass unchanged.
        if (readBlockSize <= 0) {
            log.warn(FAILED_TO_CONVERT_PROPERTY_MESSAGE_TEMPLATE, READ_BLOCK_SIZE_KB_PROP_NAME);
            return 300;
        }
        return readBlockSize;
    }
}
