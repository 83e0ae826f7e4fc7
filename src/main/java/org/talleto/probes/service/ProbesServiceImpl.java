/*
 * Computes the server's readiness from several dependency checks, caches the result, and answers
 * readiness and liveness probes from that cache. Once the Spring context is created, a repeating
 * ReadinessJob is scheduled. triggerReadinessCheck runs the checks under the SYSTEM query rate
 * limiter and a non-blocking lock, then stores the ReadinessStatus along with run and success
 * timestamps in shared atomics. checkReadinessStatus and checkLivenessStatus read that shared
 * state and signal failure by throwing JAX-RS exceptions, whose type depends on a
 * status-separation flag. isReady gives the same verdict as a boolean.
 */
package org.talleto.probes.service;

import com.google.common.annotations.VisibleForTesting;

import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.ServiceUnavailableException;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.common.BasicStatusHolder;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.common.status.StatusEntry;
import org.talleto.metrics.framework.MetricsFacade;
import org.talleto.probes.ProbesService;
import org.talleto.probes.jobs.ReadinessJob;
import org.talleto.probes.model.ReadinessStatus;
import org.talleto.probes.tomcat.ServerReadinessMonitor;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.security.access.AccessService;
import org.talleto.spring.ContextCreationListener;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.StorageService;
import org.talleto.storage.db.InternalDbService;
import org.talleto.storage.db.servers.service.ArtifactoryServersCommonService;
import org.talleto.throtlling.qrl.enums.QueryRateLimiterType;
import org.talleto.throttling.qrl.service.QueryRateLimiterServiceImpl;
import org.talleto.util.date.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ProbesServiceImpl implements ProbesService, ContextCreationListener {
    /**
     * Prefix shared by the stuck and failure messages, so every not-ready message starts the same
     * way.
     */
    private static final String ARTIFACTORY_NOT_READY_MESSAGE =
            "The readiness check failed. Artifactory is considered 'Not Ready'.";
    private static final String READINESS_STATUS_UNAVAILABLE_MESSAGE = "Readiness status is not available";
    /**
     * The value is in seconds and is converted to milliseconds once, in the constructor.
     */
    static final String READINESS_TIMEOUT_THRESHOLD_KEY_NAME =
            "artifactory.probes.readiness.timeoutThresholdDurationSecs";
    static final int DEFAULT_READINESS_THRESHOLD_TIMEOUT = 30;
    private static final String HEALTH_CHECK_INTERVAL_KEY_NAME = "artifactory.healthCheck.intervalSecs";
    private static final int DEFAULT_HEALTH_CHECK_INTERVAL = 15;
    /**
     * Floor applied by getReadinessHealthCheckInterval; a configured value of 1 is raised to 3.
     */
    private static final int MIN_HEALTH_CHECK_INTERVAL = 3;
    private static final String LIVENESS_FAIL_READINESS_ENABLED_KEY_NAME =
            "artifactory.probes.liveness.failOnLongFailingReadiness.enabled";
    private static final boolean DEFAULT_LIVENESS_FAIL_READINESS_ENABLED = true;
    @VisibleForTesting
    static final String LIVENESS_FAIL_READINESS_DURATION_KEY_NAME =
            "artifactory.probes.liveness.failOnLongFailingReadiness.failureDurationSecs";
    @VisibleForTesting
    static final int DEFAULT_LIVENESS_FAIL_READINESS_DURATION = 60;
    /**
     * Negative configured durations are clamped to 0, so liveness then fails as soon as one whole
     * second has passed since the last success.
     */
    private static final int MIN_LIVENESS_FAIL_READINESS_DURATION = 0;
    /**
     * Sentinel meaning the current run recorded no success time; it cannot clash with a real
     * currentTimeMillis reading, which is non-negative.
     */
    private static final long CURRENT_RUN_TIMESTAMP_NOT_INITIALIZED = -1L;

    private final ArtifactoryServersCommonService artifactoryServers;
    private final StorageService storageService;
    private final InternalDbService internalDbService;
    private final AccessService accessService;
    private final TaskService taskService;
    private final ServerReadinessMonitor serverReadinessMonitor;
    private final MetricsFacade metricsFacade;

    /**
     * Serializes readiness runs; because tryLock is used, a concurrent trigger skips the run
     * instead of waiting.
     */
    private final ReentrantLock readinessLock = new ReentrantLock();
    /**
     * Fixed at construction, so later changes to the config key are not seen by the stuck check.
     */
    private final long readinessThresholdTimeoutMillis;
    private final boolean livenessDependentOnReadiness;
    /**
     * Stays null until the first run stores a status; readers treat null as not ready or
     * unavailable.
     */
    private final AtomicReference<ReadinessStatus> readinessStatusRef = new AtomicReference<>();
    /**
     * Zero means readiness has never succeeded; checkLivenessStatus fails immediately in that
     * case.
     */
    private final AtomicLong lastSuccessfulReadinessMillis = new AtomicLong(0L);
    /**
     * Written at the end of every run that acquired the lock, whether or not it succeeded; zero
     * means no run has finished yet.
     */
    private final AtomicLong lastReadinessRunMillis = new AtomicLong(0L);

    /**
     * Every timestamp goes through this supplier, so swapping it in the same package controls all
     * time comparisons consistently.
     */
    @Setter(AccessLevel.PACKAGE)
    private LongSupplier timeSupplier = System::currentTimeMillis;

    @Autowired
    public ProbesServiceImpl(
            ArtifactoryServersCommonService artifactoryServers,
            StorageService storageService,
            InternalDbService internalDbService,
            AccessService accessService,
            TaskService taskService,
            ServerReadinessMonitor serverReadinessMonitor,
            MetricsFacade metricsFacade) {
        this.artifactoryServers = artifactoryServers;
        this.storageService = storageService;
        this.internalDbService = internalDbService;
        this.accessService = accessService;
        this.taskService = taskService;
        this.serverReadinessMonitor = serverReadinessMonitor;
        this.metricsFacade = metricsFacade;
        // For example, the default of 30 seconds becomes 30000 ms.
        this.readinessThresholdTimeoutMillis = TimeUnit.SECONDS.toMillis(getReadinessTimeoutThreshold());
        this.livenessDependentOnReadiness = isLivenessDependentOnReadiness();
    }

    @Override
    public void onContextCreated() {
        // The interval is floored at 3 seconds; the default of 15 seconds is scheduled as 15000
        // ms.
        int intervalSecs = getReadinessHealthCheckInterval();
        long intervalMillis = TimeUnit.SECONDS.toMillis(intervalSecs);
        Task t = TaskUtils.createRepeatingTask(ReadinessJob.class, intervalMillis, 0);
        log.debug("Scheduling ReadinessJob to run every {} seconds", intervalSecs);
        taskService.startTask(t, false);
        log.debug("Scheduled ReadinessJob to run every {} seconds", intervalSecs);
    }

    @Override
    public void triggerReadinessCheck() {
        // Throttled by the SYSTEM limiter, so probe-driven and scheduled checks share that limit.
        QueryRateLimiterServiceImpl.withQueryRateLimiter(
                QueryRateLimiterType.SYSTEM, this::calculateAndUpdateReadinessStatus);
    }

    public void checkReadinessStatus(boolean noCache) {
        log.trace("Checking readiness status");

        // A stuck check throws from handleReadinessStuck, so no fresh run is triggered and the
        // cached status is not consulted.
        if (isReadinessCheckStuck()) {
            handleReadinessStuck();
        }

        // noCache forces a synchronous run before reading; if another run holds the lock, this one
        // is skipped and the status left by the earlier run is read.
        if (noCache) {
            triggerReadinessCheck();
        }

        ReadinessStatus readinessStatus = readinessStatusRef.get();
        // Only a ready status returns normally; every other path ends in an exception from
        // handleReadinessFailure.
        if (readinessStatus != null && readinessStatus.isReady()) {
            log.trace("Artifactory is ready");
            return;
        }
        handleReadinessFailure(readinessStatus);
    }

    public void checkLivenessStatus() {
        log.trace("Checking liveness status");

        // When the feature is disabled, liveness always passes.
        if (!livenessDependentOnReadiness) {
            return;
        }

        ReadinessStatus readinessStatus = readinessStatusRef.get();

        // Before any status exists, liveness cannot judge readiness and fails.
        if (readinessStatus == null) {
            String message = "Liveness probe cannot test readiness since readiness was not triggered";
            log.warn(message);
            throw new ServiceUnavailableException(message);
        }

        // A stuck readiness job counts as failing even if the cached status says ready.
        if (!readinessStatus.isReady() || isReadinessCheckStuck()) {
            long lastSuccessMillis = lastSuccessfulReadinessMillis.get();
            // Never having succeeded fails liveness immediately, whatever the configured duration.
            if (lastSuccessMillis == 0) {
                throw new ServiceUnavailableException("Liveness failed: readiness state has not been reached yet");
            }

            // Example: limit 60, last success at 1000000 ms, now 1061500 ms gives 61 s, which is
            // over 60 and throws; at 1060900 ms the result truncates to 60 s and passes.
            int failDuration = getReadinessFailureLimit();
            long secondsSinceLastSuccessfulReadiness = TimeUnit.MILLISECONDS.toSeconds(
                    timeSupplier.getAsLong() - lastSuccessMillis);
            if (secondsSinceLastSuccessfulReadiness > failDuration) {
                throw new ServiceUnavailableException(
                        "Liveness failed: readiness state failed for more than " + failDuration + " seconds");
            }
        }
        log.trace("Artifactory is alive");
    }

    /**
     * Non-throwing variant of the readiness check that logs why readiness is false.
     */
    public boolean isReady() {
        ReadinessStatus readinessStatus = readinessStatusRef.get();
        if (readinessStatus == null) {
            log.warn("No readiness status yet. Artifactory is considered 'Not Ready'");
            return false;
        }
        if (!readinessStatus.isReady()) {
            log.warn(getReadinessStatusMsg(readinessStatus));
            return false;
        }
        return true;
    }

    private String getReadinessStatusMsg(ReadinessStatus readinessStatus) {
        return ARTIFACTORY_NOT_READY_MESSAGE + " " + readinessStatus.getStatusHolder().getStatusMsg();
    }

    /**
     * Always throws: 500 when status separation is enabled, otherwise 503.
     */
    private void handleReadinessStuck() {
        String stuckMessage = ARTIFACTORY_NOT_READY_MESSAGE + " The readiness job has not completed within "
                + TimeUnit.MILLISECONDS.toSeconds(readinessThresholdTimeoutMillis) + " seconds (stuck).";
        log.debug(stuckMessage);
        if (ConstantValues.readinessInternalExternalStatusSeparationEnabled.getBoolean()) {
            throw new InternalServerErrorException(stuckMessage);
        }
        throw new ServiceUnavailableException(stuckMessage);
    }

    /**
     * Always throws; a null status or a status whose holder has no errors is reported as
     * unavailable.
     */
    private void handleReadinessFailure(ReadinessStatus readinessStatus) {
        if (readinessStatus == null) {
            readinessStatusUnavailable();
        } else {
            BasicStatusHolder statusHolder = readinessStatus.getStatusHolder();
            // readinessStatusUnavailable throws, so the code below runs only when the holder has
            // errors.
            if (!statusHolder.hasErrors()) {
                readinessStatusUnavailable();
            }
            String readinessStatusMsg = getReadinessStatusMsg(readinessStatus);
            log.warn(readinessStatusMsg);

            if (ConstantValues.readinessInternalExternalStatusSeparationEnabled.getBoolean()) {
                // With separation enabled, the exception carried by the most important error entry
                // is thrown if present, otherwise a 500 with the status message.
                StatusEntry entry = statusHolder.getMostImportantErrorStatusCode();
                if (entry != null) {
                    throw entry.getRuntimeException()
                            .orElseGet(() -> new InternalServerErrorException(readinessStatusMsg));
                }
                throw new InternalServerErrorException(readinessStatusMsg);
            }
            throw new ServiceUnavailableException(readinessStatusMsg);
        }
    }

    /**
     * Always throws; the exception type follows the same separation flag as the other handlers.
     */
    private void readinessStatusUnavailable() {
        log.warn(READINESS_STATUS_UNAVAILABLE_MESSAGE);
        if (ConstantValues.readinessInternalExternalStatusSeparationEnabled.getBoolean()) {
            throw new InternalServerErrorException(READINESS_STATUS_UNAVAILABLE_MESSAGE);
        }
        throw new ServiceUnavailableException(READINESS_STATUS_UNAVAILABLE_MESSAGE);
    }

    private static boolean isLivenessDependentOnReadiness() {
        return ArtifactoryHome.get().getSysConfig().getBoolean(
                LIVENESS_FAIL_READINESS_ENABLED_KEY_NAME, DEFAULT_LIVENESS_FAIL_READINESS_ENABLED);
    }

    private static int getReadinessTimeoutThreshold() {
        return ArtifactoryHome.get().getSysConfig().getInt(
                READINESS_TIMEOUT_THRESHOLD_KEY_NAME, DEFAULT_READINESS_THRESHOLD_TIMEOUT);
    }

    /**
     * The metrics usage check runs on every call, even when the lock is busy and the readiness run
     * is skipped.
     */
    private void calculateAndUpdateReadinessStatus() {
        metricsFacade.checkMetricsLastUsage();

        // If another run is in progress, the call returns without changing any state.
        if (readinessLock.tryLock()) {
            long currentRunTimestamp = CURRENT_RUN_TIMESTAMP_NOT_INITIALIZED;
            try {
                log.trace("Readiness check has started");
                // The checks run one after another in builder order; each catches its own
                // exceptions and returns a fallback, so a single failing dependency does not stop
                // the status from being built.
                ReadinessStatus readinessStatus = ReadinessStatus.builder()
                        .running(checkIsRunning())
                        .offline(checkIsOffline())
                        .canWrite(checkCanWrite())
                        .storageServiceReady(checkStorageServiceReady())
                        .internalDbServiceHealthy(checkInternalDbServiceHealthy())
                        .accessServiceReady(checkAccessServiceReady())
                        .tomcatReady(checkTomcatIsReady())
                        .build();
                // Stored even when not ready, so a failed run replaces an earlier ready status.
                readinessStatusRef.set(readinessStatus);
                if (readinessStatus.isReady()) {
                    // Note: Timestamp should be stored only if the health check succeeds.
                    currentRunTimestamp = timeSupplier.getAsLong();
                    lastSuccessfulReadinessMillis.set(currentRunTimestamp);
                }
            } finally {
                // In finally, so the run timestamp is refreshed and the lock released even if
                // building the status throws.
                updateLastReadinessRunTimestamp(currentRunTimestamp);
                readinessLock.unlock();
            }
        }
    }

    /**
     * Example: a successful run at 5000 ms sets both success and run time to 5000; a failed run
     * sets only the run time, to the clock value read here.
     */
    private void updateLastReadinessRunTimestamp(long currentRunTimestamp) {
        if (currentRunTimestamp != CURRENT_RUN_TIMESTAMP_NOT_INITIALIZED) {
            lastReadinessRunMillis.set(currentRunTimestamp);
        } else {
            //We should update with current time even if it is not yet completed
            lastReadinessRunMillis.set(timeSupplier.getAsLong());
        }
    }

    /**
     * For example, a configured value of 1 returns 3, and a missing key returns 15.
     */
    private int getReadinessHealthCheckInterval() {
        return Math.max(ArtifactoryHome.get().getSysConfig().getInt(HEALTH_CHECK_INTERVAL_KEY_NAME,
                DEFAULT_HEALTH_CHECK_INTERVAL), MIN_HEALTH_CHECK_INTERVAL);
    }

    /**
     * For example, a configured value of -10 returns 0, and a missing key returns 60.
     */
    private int getReadinessFailureLimit() {
        return Math.max(ArtifactoryHome.get().getSysConfig().getInt(
                LIVENESS_FAIL_READINESS_DURATION_KEY_NAME, DEFAULT_LIVENESS_FAIL_READINESS_DURATION),
                MIN_LIVENESS_FAIL_READINESS_DURATION);
    }

    /**
     * Any exception while reading the member state counts as not running.
     */
    private boolean checkIsRunning() {
        try {
            boolean running = artifactoryServers.getCurrentMember().getServerState() == ArtifactoryServerState.RUNNING;
            if (running) {
                log.debug("Readiness running test success");
            }
            return running;
        } catch (Exception e) {
            log.warn("Readiness running test failed with the following error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Returns the offline flag itself, not a success flag; an exception counts as offline, which
     * is the failing value here.
     */
    private boolean checkIsOffline() {
        try {
            boolean offline = ContextHelper.get().isOffline();
            if (!offline) {
                log.debug("Readiness online test success");
            }
            return offline;
        } catch (Exception e) {
            log.warn("Readiness online test failed with the following error: {}", e.getMessage(), e);
            return true;
        }
    }

    /**
     * Both the data directory and the log directory must be writable; an exception counts as not
     * writable.
     */
    private boolean checkCanWrite() {
        try {
            boolean canWrite =
                    ArtifactoryHome.get().getDataDir().canWrite() && ArtifactoryHome.get().getLogDir().canWrite();
            if (canWrite) {
                log.debug("Readiness can write test success");
            }
            return canWrite;
        } catch (Exception e) {
            log.warn("Readiness can write test failed with the following error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Success means ping returned without throwing; any exception counts as not ready.
     */
    private boolean checkStorageServiceReady() {
        try {
            storageService.ping(true);
            log.debug("Readiness storage service ping success");
            return true;
        } catch (Exception e) {
            log.warn("Readiness storage service ping test failed with the following error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Success means health returned without throwing.
     */
    private boolean checkInternalDbServiceHealthy() {
        try {
            internalDbService.health();
            log.debug("Readiness internal DB service health success");
            return true;
        } catch (Exception e) {
            log.warn("Readiness internal DB service health test failed with the following error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * Success means readiness returned without throwing.
     */
    private boolean checkAccessServiceReady() {
        try {
            accessService.readiness();
            log.debug("Readiness Access service test success");
            return true;
        } catch (Exception e) {
            log.warn("Readiness Access service test failed with the following error: {}", e.getMessage(), e);
            return false;
        }
    }

    /**
     * The gap is measured from the end of the last finished run. Example: threshold 30000 ms, last
     * run at 100000 ms, now 131000 ms gives 31000 ms, which is over the threshold, so the check is
     * stuck.
     */
    private boolean isReadinessCheckStuck() {
        long currentLastReadinessRunMillis = lastReadinessRunMillis.get();
        // A zero value means no run has finished, which is reported as not stuck so startup probes
        // are not failed for it.
        if (currentLastReadinessRunMillis == 0L) {
            //Readiness job never started
            log.debug("Readiness job has never run.");
            return false;
        }

        boolean isReadinessStuck =
                timeSupplier.getAsLong() - currentLastReadinessRunMillis > readinessThresholdTimeoutMillis;
        if (isReadinessStuck) {
            log.warn("Readiness check is stuck. "
                            + "Last readiness check by the readiness job was at {}, which is more than {} seconds ago. "
                            + "Note this gap should be greater than intervalsSec ({}).",
                    DateUtils.formatBuildDate(currentLastReadinessRunMillis),
                    TimeUnit.MILLISECONDS.toSeconds(readinessThresholdTimeoutMillis),
                    getReadinessHealthCheckInterval());
        }

        return isReadinessStuck;
    }

    /**
     * Unlike the other checks, an exception here is treated as ready, so a failing monitor never
     * blocks readiness.
     */
    private boolean checkTomcatIsReady() {
        try {
            boolean result = serverReadinessMonitor.isReady();
            log.debug("Tomcat Server Readiness test completed with status {}", result);
            return result;
        } catch (Exception e) {
            log.warn("Tomcat Server Readiness test failed with the following error: {}. Will return true",
                    e.getMessage(), e);
            return true;
        }
    }
}
