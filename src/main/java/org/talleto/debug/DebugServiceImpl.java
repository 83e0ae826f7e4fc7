/*
 * Temporarily changes logback logger levels with a timed rollback, mirrors those changes on other
 * servers through the HA addon, and collects thread dumps. The saved levels and the pending
 * restore task are shared between request threads and the scheduler thread, guarded by the
 * instance lock. A change is validated, applied, given a restore task, then sent out; other
 * servers receive it through propagateLoggersSettings.
 */
package org.talleto.debug;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.HaAddon;
import org.talleto.api.context.ContextHelper;
import org.talleto.debug.threads.SingleThreadDump;
import org.talleto.debug.threads.ThreadDumpResponse;
import org.talleto.exception.http.BadRequestException;
import org.talleto.util.ThreadDumpUtils;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class DebugServiceImpl implements DebugService {
    private final AddonsManager addonsManager;
    /**
     * One thread runs every scheduled restore, so restores never overlap each other.
     */
    private final ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
    /**
     * Levels the changed loggers had before the change. A second change before the restore adds
     * its loggers and keeps the levels saved by the first.
     */
    private Map<String, Level> oldConfigState = new HashMap<>();
    /**
     * Pending restore, or null when none is scheduled; volatile because restoreDebugSettings reads
     * it without the lock.
     */
    private volatile ScheduledFuture<?> restoreLoggersTask;

    @Override
    public String getLogLevelFromClass(String className) {
        return getLogLevel(className).toString();
    }

    /**
     * Uses the logger's own level, falling back to the ROOT level when none is set: a logger
     * without a level under ROOT at WARN reports WARN.
     */
    private Level getLogLevel(String className) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        return Optional.ofNullable(lc.getLogger(className).getLevel()).orElse(lc.getLogger("ROOT").getLevel());
    }

    /**
     * Validation comes first, so a rejected request changes nothing here or on other servers.
     */
    public void changeLogLevel(DebugLevelConfig config) {
        assertInputConfig(config);
        configLogLevel(config);
        propagateRequest(config);
    }

    /**
     * Classes must be non-null and at most 100, and the timer at least 1 second; otherwise a
     * BadRequestException is thrown.
     */
    private void assertInputConfig(DebugLevelConfig config) {
        if (config.classes() == null) {
            throw new BadRequestException("Classes mandatory field");
        }
        if (config.timer() <= 0) {
            throw new BadRequestException("Timer must be greater then 0");
        }
        if (config.classes().size() > 100) {
            throw new BadRequestException("Number of classes is greater than 100");
        }
    }

    private synchronized void configLogLevel(DebugLevelConfig debugLevelConfig) {
        Map<String, Level> snapshot = debugLevelConfig.classes().keySet().stream()
                .collect(Collectors.toMap(k -> k, this::getLogLevel));
        // Older saved levels overwrite the fresh snapshot, so the first saved level wins: a logger
        // at INFO set to DEBUG, then TRACE, stays saved as INFO.
        snapshot.putAll(oldConfigState);
        oldConfigState = snapshot;

        setLoggingLevel(debugLevelConfig.classes());

        // An earlier scheduled restore is cancelled: this one restores its loggers as well.
        if (restoreLoggersTask != null) {
            restoreLoggersTask.cancel(false);
        }
        // With timer 60 the rollback runs 60 seconds after the latest change and covers every
        // logger saved so far.
        restoreLoggersTask = executorService.schedule(this::restoreLoggersToOriginalState,
                debugLevelConfig.timer(), TimeUnit.SECONDS);
        log.debug("Scheduled restore loggers settings in {} seconds", debugLevelConfig.timer());
    }

    private void setLoggingLevel(Map<String, Level> state) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        state.forEach((className, level) -> {
            lc.getLogger(className).setLevel(level);
            log.debug("Set class: {} logger level: {}", className, level);
        });
    }

    /**
     * Runs on the scheduler thread or from cancelTaskIfNeeded; the cleared map and null task mark
     * that nothing is pending.
     */
    private synchronized void restoreLoggersToOriginalState() {
        log.debug("Start loggers level rollback");
        setLoggingLevel(oldConfigState);
        oldConfigState.clear();
        restoreLoggersTask = null;
    }

    /**
     * Rolls back here, then sends the EMPTY config so other servers roll back too; when nothing is
     * pending here, other servers are not told.
     */
    public void restoreDebugSettings() {
        if (restoreLoggersTask == null) {
            log.debug("No loggers settings to delete");
            return;
        }
        cancelTaskIfNeeded();
        propagateRequest(DebugLevelConfig.EMPTY);
    }

    private synchronized void cancelTaskIfNeeded() {
        if (restoreLoggersTask == null) {
            log.debug("No loggers settings to delete");
            return;
        }
        // True means the task had not started, so the rollback runs now on this thread; otherwise
        // the scheduled run handles it.
        boolean taskNotStarted = restoreLoggersTask.cancel(false);
        if (taskNotStarted) {
            log.debug("Found loggers settings to delete");
            restoreLoggersToOriginalState();
        } else {
            log.debug("Delete loggers config task already started");
        }
    }

    private void propagateRequest(DebugLevelConfig debugLevelConfig) {
        log.debug("Start propagate loggers config");
        addonsManager.addonByType(HaAddon.class).propagateDebugLevelChange(debugLevelConfig);
    }

    /**
     * Receives configs from another server: EMPTY rolls back now, anything else is applied and
     * scheduled here, without validation or further sending.
     */
    public void propagateLoggersSettings(DebugLevelConfig debugLevelConfig) {
        if (debugLevelConfig.equals(DebugLevelConfig.EMPTY)) {
            cancelTaskIfNeeded();
        } else {
            configLogLevel(debugLevelConfig);
        }

        log.debug("Finished propagate loggers config");
    }

    /**
     * The local dump comes first, followed by dumps from other servers when propagatePods is true.
     */
    public ThreadDumpResponse generateThreadDump(boolean propagatePods) {
        ThreadDumpResponse threadDumpResponse = new ThreadDumpResponse();
        threadDumpResponse.addSingleThreadDump(generateSingleThreadDump());

        if (propagatePods) {
            List<SingleThreadDump> singleThreadDumps = addonsManager.addonByType(HaAddon.class).propagateThreadDumps();
            threadDumpResponse.addAllThreadDumps(singleThreadDumps);
        }
        return threadDumpResponse;
    }

    public SingleThreadDump generateSingleThreadDump() {
        String dump = ThreadDumpUtils.getSingleThreadDump();
        // Each dump carries this server's id so merged dumps can be told apart.
        String serverName = ContextHelper.get().getServerId();

        return new SingleThreadDump(serverName, dump);
    }
}
