/*
 * Limits how many instances of each named activity run at once, counting per activity name or per
 * name plus resource. A process-wide mode decides whether a start over the limit is refused.
 * Callers get a handler from startActivity, check it with assertAllows and release it with
 * endActivity. Counts sit in a concurrent map and change only inside compute and computeIfPresent
 * callbacks. Micrometer gauges and counters expose peaks, thresholds, refused and let-through
 * starts, and the mode. The mode begins from configuration or deployment type, is stored with an
 * expiry through ConfigsService, and a single scheduled task restores the default when that expiry
 * comes.
 */
package org.talleto.throttling.lh.mode;

import io.micrometer.core.instrument.Clock;
import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.distribution.TimeWindowMax;

import jakarta.annotation.Nonnull;
import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import lombok.Getter;
import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.talleto.aol.AolService;
import org.talleto.exception.LoadHealerException;
import org.talleto.spring.ConditionalOnExpression;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.storage.fs.service.ConfigsServiceKey;
import org.talleto.throttling.lh.config.LoadHealerActivity;
import org.talleto.throttling.lh.config.LoadHealerDynamicActivitiesConfig;
import org.talleto.throttling.lh.model.ActivityConfig;
import org.talleto.throttling.lh.model.ActivityState;
import org.talleto.throttling.lh.model.ReactiveActivityState;
import org.talleto.throttling.lh.model.RunningActivityHandler;
import org.talleto.throttling.lh.service.LoadHealerRunnable;
import org.talleto.throttling.lh.service.LoadHealerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@ConditionalOnExpression("'${artifactory.load.healer.mode}' == 'enabled' or '${artifactory.load.healer.mode}' == 'simulation' or '${artifactory.load.healer.mode}' == 'reactive'")
@Slf4j
public final class EnabledLoadHealerServiceImpl implements LoadHealerService {

    /**
     * Configs keyed by activity name. A lookup here decides whether an activity is throttled at
     * all, and setActivitiesToReactiveMode changes these entries in place.
     */
    @Getter
    private final Map<String, ActivityConfig> registeredActivities;
    /**
     * Names whose count reached maxThreshold in REACTIVE mode. setActivitiesToReactiveMode
     * promotes them, and endActivity drops a name once its count falls to minThreshold.
     */
    @Getter
    private final Set<String> activitiesNameForReactiveMode;
    /**
     * Running counts keyed by activity name or by name:resource. endActivity removes an entry when
     * a decrement brings its count to zero.
     */
    private final Map<String, ActivityState> runningActivitiesStates;
    /**
     * One peak tracker per activity name, shared by all resources of that name; it is the object
     * the running-activities gauge polls.
     */
    private final Map<String, TimeWindowMax> activitySummaries;
    private final static String ACTIVITY = "activity";
    private final static String ACTIVITY_REACTIVE_STATE = "activity-reactive-state";
    private final static String LOAD_HEALER_RUNNING_MODE = "load-healer-running-mode";
    private final static String REASON = "reason";
    private final static String REASON_REACTIVE_MODE_NOT_STARTED = "reactive-mode-not-started";

    /**
     * Read without locks on every start, and replaced by updates, reloads and the auto-revert
     * task.
     */
    private final AtomicReference<LoadHealerMode> mode;
    /**
     * Fixed at construction; every auto-revert sets the mode back to this value.
     */
    private final LoadHealerMode defaultMode;
    private final MeterRegistry meterRegistry;
    /**
     * Keys whose running count is at or above this value are reported by getHeavyActivities.
     */
    private final long heavyActivityThreshold;
    /**
     * Lombok's lazy getter creates the single virtual-thread scheduler on the first getScheduler
     * call, so code must go through the getter rather than the field.
     */
    @Getter(lazy = true)
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(
            Thread.ofVirtual().name("load-healer-auto-revert").factory());
    /**
     * Read and replaced only inside synchronized methods, so at most one revert task is pending at
     * a time.
     */
    private ScheduledFuture<?> autoRevertFuture;

    /**
     * Field-injected, so it is still null while the constructor runs; the first database read
     * happens in postConstruct.
     */
    @Autowired
    private ConfigsService configsService;

    public EnabledLoadHealerServiceImpl(
            @Value("${artifactory.load.healer.mode:}") @Nonnull String configuredMode,
            LoadHealerDynamicActivitiesConfig activitiesConfig,
            MeterRegistry meterRegistry,
            AolService aolService) {
        this.registeredActivities = new HashMap<>();
        this.activitiesNameForReactiveMode = new CopyOnWriteArraySet<>();
        this.runningActivitiesStates = new ConcurrentHashMap<>();
        this.activitySummaries = new ConcurrentHashMap<>();
        this.defaultMode = resolveDefaultMode(configuredMode, aolService);
        this.mode = new AtomicReference<>(defaultMode);
        this.meterRegistry = meterRegistry;
        // The cast truncates toward zero: 50 max threads give 10, 7 give 1 (from 1.4), and fewer
        // than 5 give 0, which makes every registered key heavy.
        this.heavyActivityThreshold = (long) (activitiesConfig.getMaxThreads() * 0.2);

        // The mode tag on every gauge registered here is the default mode, because the stored mode
        // is loaded only later in postConstruct.
        for (ActivityConfig activityConfig : activitiesConfig.getActivitiesMap().values()) {
            registerActivity(activityConfig);
        }

        log.info("Initialized Load Healer with {} total activities", registeredActivities.size());
    }

    /**
     * An explicit setting wins and goes through fromString, so an unknown value becomes REACTIVE.
     * With no setting, the mode is REACTIVE when aolService.isAol() is true and SIMULATION
     * otherwise.
     */
    private static LoadHealerMode resolveDefaultMode(String configuredMode, AolService aolService) {
        if (StringUtils.isNotEmpty(configuredMode)) {
            LoadHealerMode explicit = LoadHealerMode.fromString(configuredMode);
            log.info("Load Healer mode explicitly configured to {} via artifactory.load.healer.mode", explicit);
            return explicit;
        }
        boolean isAol = aolService.isAol();
        LoadHealerMode autoDefault = isAol ? LoadHealerMode.REACTIVE : LoadHealerMode.SIMULATION;
        log.info("Load Healer mode auto-defaulted to {} ({} deployment)", autoDefault, isAol ? "AOL" : "on-prem");
        return autoDefault;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void registerActivity(@Nonnull ActivityConfig activityConfig) {
        // Registering a name again replaces its config, while putIfAbsent keeps any running count
        // already held under the bare name key.
        registeredActivities.put(activityConfig.name(), activityConfig);
        runningActivitiesStates.putIfAbsent(activityConfig.name(), new ActivityState());
        TimeWindowMax timeWindowMax = createNewTimeWindow();
        // The mode name is captured once as a tag value, so these gauges keep this tag after later
        // mode changes.
        String currentModeName = mode.get().name();

        // The activitySummaries entry also keeps this window strongly reachable, which the gauge
        // alone does not, since Micrometer gauges hold their state object weakly.
        Gauge.builder("load.healer.running.activities.max", timeWindowMax, TimeWindowMax::poll)
                .description("The maximum number of running activities within a rolling window")
                .tag(ACTIVITY, activityConfig.name())
                .tag(ACTIVITY_REACTIVE_STATE, activityConfig.reactiveState().name())
                .tag(LOAD_HEALER_RUNNING_MODE, currentModeName)
                .register(meterRegistry);
        activitySummaries.put(activityConfig.name(), timeWindowMax);

        Gauge.builder("load.healer.max.threshold", activityConfig::maxThreshold)
                .description("The maximum threshold for running activities.")
                .tag(ACTIVITY, activityConfig.name())
                .tag(ACTIVITY_REACTIVE_STATE, activityConfig.reactiveState().name())
                .tag(LOAD_HEALER_RUNNING_MODE, currentModeName)
                .register(meterRegistry);

        Gauge.builder("load.healer.min.threshold", activityConfig::minThreshold)
                .description("The minimum threshold for running activities.")
                .tag(ACTIVITY, activityConfig.name())
                .tag(ACTIVITY_REACTIVE_STATE, activityConfig.reactiveState().name())
                .tag(LOAD_HEALER_RUNNING_MODE, currentModeName)
                .register(meterRegistry);
    }

    private TimeWindowMax createNewTimeWindow() {
        // Rotates every 10000 ms over 6 buffers, so poll returns roughly the highest count
        // recorded in the last minute.
        return new TimeWindowMax(Clock.SYSTEM, 10000, 6);
    }

    @Override
    public RunningActivityHandler startActivity(LoadHealerActivity activity) {
        // With no resource, the key is the bare activity name.
        return startActivity(activity, null);
    }

    @Override
    public RunningActivityHandler startActivity(LoadHealerActivity lhActivity, String resource) {
        String activityName = lhActivity.getActivityName();
        log.debug("Starting activity '{}'", activityName);
        // Unregistered names are never throttled and all receive the shared non-blocking handler.
        ActivityConfig activityConfig = registeredActivities.get(activityName);
        if (activityConfig == null) {
            log.debug("Activity '{}' is not registered, returning nonBlockingActivityHandler", activityName);
            return RunningActivityHandler.nonBlockingActivityHandler;
        }

        String activityKey = getActivityKey(activityName, resource);
        return getPermit(activityKey, activityConfig, resource);
    }

    private RunningActivityHandler getPermit(String activityKey, ActivityConfig activityConfig, String resource) {
        // The handler starts unblocked with no decrement owed; the compute callback below sets
        // both flags.
        RunningActivityHandler handler = new RunningActivityHandler(this, activityConfig.name(), resource, false, false);
        // compute makes the check and the increment one step per key, so two concurrent starts
        // cannot both pass when one slot is left. The first start for a key creates its state
        // here.
        runningActivitiesStates.compute(activityKey, (key, existingState) -> {
            ActivityState stateToUpdate = existingState != null ? existingState : new ActivityState();

            // Example with maxThreshold 10: a count of 9 passes and becomes 10, while a count of
            // 10 goes to the over-limit path in isBlocked.
            if (isBlocked(activityKey, activityConfig, stateToUpdate.getRunningActivities().get())) {
                LoadHealerMode currentMode = mode.get();
                boolean isSimulation = currentMode == LoadHealerMode.SIMULATION;
                // Only SIMULATION lets an over-limit start proceed. Such a start is not counted,
                // and because no decrement is owed, endActivity leaves the count alone.
                handler.setBlocked(!isSimulation);
                handler.setShouldDecreaseRunningActivities(false);
            } else {
                handler.setBlocked(false);
                handler.setShouldDecreaseRunningActivities(true);
                long currentRunning = stateToUpdate.getRunningActivities().incrementAndGet();
                // The per-name peak receives the per-key count, so with resources it records the
                // busiest single key rather than a total.
                updateMaxRunningActivities(activityConfig.name(), currentRunning);
            }

            return stateToUpdate;
        });

        return handler;
    }

    private String getActivityKey(String name, String resource) {
        // Example: "upload" with resource "repo1" gives "upload:repo1", and a null or empty
        // resource gives "upload".
        return name + (StringUtils.isNotEmpty(resource) ? ":" + resource : "");
    }

    private void updateMaxRunningActivities(String activityName, long currentRunning) {
        TimeWindowMax summary = activitySummaries.get(activityName);
        summary.record(currentRunning);
    }

    /**
     * A count below maxThreshold never blocks. At or above it, REACTIVE mode records the name for
     * later promotion and refuses only activities already in the REACTIVE state. The other modes
     * count a blocked request and return true, and getPermit then lets SIMULATION through.
     */
    private boolean isBlocked(String activityKey, @Nonnull ActivityConfig activityConfig, Long currentCount) {
        if (currentCount < activityConfig.maxThreshold()) {
            return false;
        }

        LoadHealerMode currentMode = mode.get();
        if (currentMode == LoadHealerMode.REACTIVE) {
            activitiesNameForReactiveMode.add(activityConfig.name());
            if (activityConfig.reactiveState() != ReactiveActivityState.REACTIVE) {
                log.debug("Activity '{}' exceeded threshold but is not yet in REACTIVE state, not blocking",
                        activityConfig.name());
                incrementSkippedBlockedRequests(activityKey, currentMode);
                return false;
            }
        }

        // Tagged with the full key, so each resource gets its own counter series.
        meterRegistry.counter("load.healer.blocked.requests",
                ACTIVITY, activityKey,
                ACTIVITY_REACTIVE_STATE, activityConfig.reactiveState().name(),
                LOAD_HEALER_RUNNING_MODE, currentMode.name()).increment();
        return true;
    }

    private void incrementSkippedBlockedRequests(String activityKey, LoadHealerMode currentMode) {
        // Counts over-limit starts let through in REACTIVE mode because the activity has not been
        // promoted yet.
        meterRegistry.counter("load.healer.skipped.blocked.requests",
                ACTIVITY, activityKey,
                LOAD_HEALER_RUNNING_MODE, currentMode.name(),
                REASON, REASON_REACTIVE_MODE_NOT_STARTED).increment();
    }

    @Override
    public void endActivity(@Nonnull RunningActivityHandler handler) {
        log.debug("Ending activity '{}'", handler.getActivityName());
        String activityKey = getActivityKey(handler.getActivityName(), handler.getResource());

        // computeIfPresent does nothing when the key is gone, and it applies the decrement under
        // the same per-key lock as getPermit.
        runningActivitiesStates.computeIfPresent(activityKey, (key, state) -> {
            // Only handlers counted at start decrement, so blocked or simulated starts leave the
            // count untouched.
            if (handler.isShouldDecreaseRunningActivities()) {
                state.getRunningActivities().decrementAndGet();
                updateMaxRunningActivities(handler.getActivityName(), state.getRunningActivities().get());

                ActivityConfig activityConfig = registeredActivities.get(handler.getActivityName());
                // An unknown name gives a null config, which the helper treats as no removal.
                if (shouldRemoveActivityNameFromReactiveModeSet(state, activityConfig)) {
                    activitiesNameForReactiveMode.remove(handler.getActivityName());
                }

                if (state.getRunningActivities().get() == 0) {
                    // Returning null removes the key; a later start recreates it with a fresh
                    // state.
                    return null;
                }
            }
            return state;
        });

        log.debug("Ended activity '{}' for resource '{}'", handler.getActivityName(), handler.getResource());
    }

    private boolean shouldRemoveActivityNameFromReactiveModeSet(ActivityState state, ActivityConfig activityConfig) {
        LoadHealerMode currentMode = mode.get();
        // Example with minThreshold 3: after a decrement to 3 in REACTIVE mode the name leaves the
        // promotion set, while at 4 it stays.
        return currentMode == LoadHealerMode.REACTIVE && activityConfig != null && state.getRunningActivities().get() <= activityConfig.minThreshold();
    }

    @Override
    public void assertAllows(RunningActivityHandler handler) {
        // Throws LoadHealerException only for handlers that getPermit marked as blocked.
        if (handler.isBlocked()) {
            log.debug("Load healer blocked polling for {}", handler.getActivityName());
            throw new LoadHealerException("Unable to process activity due to too many other requests.");
        }
    }

    @Override
    @SneakyThrows
    public void executeWithActivity(LoadHealerActivity activity, String resource, LoadHealerRunnable runnable) {
        // Registered activities run inside try-with-resources, so the handler is closed even when
        // assertAllows throws and the runnable never runs. @SneakyThrows lets checked exceptions
        // from the runnable pass through undeclared.
        if (getRegisteredActivities().containsKey(activity.getActivityName())) {
            try (RunningActivityHandler handler = startActivity(activity, resource)) {
                assertAllows(handler);
                runnable.run();
            }
        } else {
            log.debug("Activity '{}' is not registered, executing runnable without load healer control",
                    activity.getActivityName());
            runnable.run();
        }
    }

    @PostConstruct
    public void postConstruct() {
        // This reload runs here rather than in the constructor because configsService is injected
        // only after construction. A stored, unexpired mode overrides the default and schedules
        // its own revert.
        reloadModeFromConfig();
        log.info("Artifactory Load Healer running on {} mode", mode.get().name());

        // Each per-mode gauge reads the shared AtomicReference, so its value switches as soon as
        // the mode changes.
        for (LoadHealerMode lhMode : LoadHealerMode.values()) {
            Gauge.builder("load.healer.mode", mode, ref -> ref.get() == lhMode ? 1.0 : 0.0)
                    .description("LoadHealer mode indicator: 1 = current mode, 0 = inactive. Exactly one tag value is 1 per pod at any time.")
                    .tag(LOAD_HEALER_RUNNING_MODE, lhMode.name())
                    .register(meterRegistry);
        }
    }

    @PreDestroy
    public synchronized void preDestroy() {
        cancelPendingRevert();
        getScheduler().shutdown();
    }

    private synchronized void cancelPendingRevert() {
        if (autoRevertFuture != null && !autoRevertFuture.isDone()) {
            // Passing false lets a revert that is already running finish rather than interrupting
            // it.
            autoRevertFuture.cancel(false);
            log.info("Cancelled previous auto-revert schedule");
        }
    }

    private synchronized void scheduleAutoRevert(Instant revertAt) {
        // Any pending revert is replaced, so the latest expiry passed in wins.
        cancelPendingRevert();

        // Example: a revertAt 30000 ms ahead gives a 30000 ms delay, while a time at or before now
        // reverts at once without scheduling anything.
        long delayMs = Instant.now().until(revertAt, ChronoUnit.MILLIS);
        if (delayMs <= 0) {
            mode.set(defaultMode);
            log.info("Revert time already passed ({}), immediately reverted Load Healer mode to default: {}", revertAt, defaultMode);
            return;
        }

        autoRevertFuture = getScheduler().schedule(() -> {
            mode.set(defaultMode);
            log.info("Auto-reverted Load Healer mode to default: {}", defaultMode);
        }, delayMs, TimeUnit.MILLISECONDS);

        log.info("Scheduled auto-revert to default mode ({}) at {}", defaultMode, revertAt);
    }

    @Override
    public Map<String, ActivityState> getHeavyActivities() {
        Map<String, ActivityState> heavyActivities = new HashMap<>();
        runningActivitiesStates.forEach((activityKey, activityState) -> {
            // Extract activity name from key (could be just name or name:resource)
            String activityName = extractActivityName(activityKey);
            ActivityConfig config = registeredActivities.get(activityName);
            
            if (config != null && activityState.getRunningActivities().get() >= heavyActivityThreshold) {
                heavyActivities.put(activityKey, activityState);
            }
        });
        return heavyActivities;
    }

    /**
     * Extract the activity name from a key that may include a resource parameter.
     * Keys are formatted as either "activityName" or "activityName:resource".
     * 
     * @param activityKey The full activity key which may include resource
     * @return The activity name without the resource suffix
     */
    private String extractActivityName(String activityKey) {
        // Cuts at the first colon; for example, "upload:repo1" gives "upload".
        int colonIndex = activityKey.indexOf(':');
        return colonIndex != -1 ? activityKey.substring(0, colonIndex) : activityKey;
    }

    @Override
    public void setActivitiesToReactiveMode() {
        // Promotes each collected name by mutating its shared config, after which over-limit
        // starts for it are refused in REACTIVE mode. The collected set is not cleared here.
        log.info("Setting activities to reactive mode: {}", activitiesNameForReactiveMode);
        activitiesNameForReactiveMode.forEach(activityName -> registeredActivities.computeIfPresent(activityName, (key, config) -> {
            config.setReactiveState(ReactiveActivityState.REACTIVE);
            return config;
        }));
    }

    @Override
    public void restoreActivitiesFromReactiveMode() {
        // Demotes every REACTIVE config to IDLE and clears the collected names, so promotion
        // starts over.
        registeredActivities.values().forEach(config -> {
            if (config.reactiveState() == ReactiveActivityState.REACTIVE) {
                config.setReactiveState(ReactiveActivityState.IDLE);
                log.info("Restored activity '{}' from reactive mode to IDLE", config.name());
            }
        });
        activitiesNameForReactiveMode.clear();
    }

    @Override
    public String getCurrentMode() {
        return mode.get().name();
    }

    @Override
    public ModeUpdateResult updateMode(String modeString, Instant revertAt) {
        // Normalize to ms precision to match DB storage
        Instant revertAtMs = revertAt.truncatedTo(ChronoUnit.MILLIS);
        // An unrecognized mode string becomes REACTIVE via fromString.
        LoadHealerMode newMode = LoadHealerMode.fromString(modeString);
        LoadHealerModeConfig currentConfig = loadConfigFromDB();

        // Only a stored record with the same mode name that is still unexpired takes the same-mode
        // path. Anything else, including a missing record, writes a new record.
        if (isSameModeAndActive(currentConfig, newMode)) {
            return handleSameModeUpdate(newMode, currentConfig, revertAtMs);
        }

        return applyNewMode(newMode, revertAtMs);
    }

    /**
     * Handles the case where the target mode matches an already-active mode in the DB.
     * Distinguishes two sub-cases:
     * <ul>
     *   <li>No-op: both DB and local mode already match, and the expiry is not being extended</li>
     *   <li>Sync: DB already records the target mode but this pod hasn't applied it yet</li>
     * </ul>
     */
    private ModeUpdateResult handleSameModeUpdate(LoadHealerMode newMode, LoadHealerModeConfig currentConfig, Instant revertAt) {
        // True when the database already holds newMode but this pod still runs another mode.
        boolean localModeChanging = mode.get() != newMode;

        // Example: with the stored expiry ten minutes ahead, a request for twenty minutes ahead
        // extends it, while a request for five minutes ahead keeps the stored expiry.
        if (revertAt.isAfter(currentConfig.expiresAt())) {
            return extendModeExpiry(newMode, currentConfig, revertAt, localModeChanging);
        }

        log.info("Load Healer mode update is a no-op: mode={}, expiresAt={}, localModeChanging={}, reason={}",
                newMode, currentConfig.expiresAt(), localModeChanging, localModeChanging ? "db-already-active-syncing-local" : "already-active");
        // Keeps the stored expiry; if the local mode already matches, the pending revert is left
        // as it was.
        syncLocalMode(newMode, currentConfig.expiresAt());
        return new ModeUpdateResult(
                localModeChanging ? ModeUpdateStatus.UPDATED : ModeUpdateStatus.ALREADY_ACTIVE,
                currentConfig.expiresAt());
    }

    private ModeUpdateResult extendModeExpiry(LoadHealerMode newMode, LoadHealerModeConfig currentConfig, Instant revertAt, boolean localModeChanging) {
        log.info("Load Healer mode expiry extended: mode={}, previousExpiresAt={}, newExpiresAt={}, localModeChanging={}",
                newMode, currentConfig.expiresAt(), revertAt, localModeChanging);
        LoadHealerModeConfig extendedConfig = LoadHealerModeConfig.of(newMode.name(), revertAt);
        configsService.addOrUpdateConfig(ConfigsServiceKey.ARTIFACTORY_LOAD_HEALER_MODE, extendedConfig, System.currentTimeMillis());
        syncLocalMode(newMode, revertAt);
        // Rescheduled even when the local mode already matched, so the pending revert moves to the
        // new expiry; if syncLocalMode has just scheduled one, this call replaces it.
        scheduleAutoRevert(revertAt);
        return new ModeUpdateResult(
                localModeChanging ? ModeUpdateStatus.UPDATED : ModeUpdateStatus.EXTENDED,
                revertAt);
    }

    private ModeUpdateResult applyNewMode(LoadHealerMode newMode, Instant revertAt) {
        LoadHealerMode oldMode = mode.get();
        log.info("Updating Load Healer mode: {} -> {} (revert to {} at {})", oldMode, newMode, defaultMode, revertAt);

        LoadHealerModeConfig newConfig = LoadHealerModeConfig.of(newMode.name(), revertAt);
        try {
            // The database write comes first. If it throws, the exception is rethrown and both the
            // local mode and the pending revert stay unchanged.
            configsService.addOrUpdateConfig(ConfigsServiceKey.ARTIFACTORY_LOAD_HEALER_MODE, newConfig, System.currentTimeMillis());
            log.debug("Successfully saved Load Healer mode config to DB");
        } catch (Exception e) {
            log.warn("Failed to save Load Healer mode config to DB: {} -> {}", oldMode, newMode, e);
            throw e;
        }

        mode.set(newMode);
        log.debug("Updated local Load Healer mode: {} -> {}", oldMode, newMode);

        // A revertAt already in the past sets the default back immediately after the new mode was
        // stored.
        scheduleAutoRevert(revertAt);
        return new ModeUpdateResult(ModeUpdateStatus.UPDATED, revertAt);
    }

    @Override
    public void reloadModeFromConfig() {
        LoadHealerModeConfig config = loadConfigFromDB();

        // A missing or expired record leaves the current mode and any pending revert in place
        // rather than forcing the default.
        if (isConfigNullOrExpired(config)) {
            log.debug("No valid Load Healer config in DB, keeping current mode: {}", mode.get());
            return;
        }

        LoadHealerMode newMode = LoadHealerMode.fromString(config.currentMode());
        // When the mode already matches, the existing revert schedule is kept even if the stored
        // expiry differs.
        if (mode.get() == newMode) {
            log.debug("Load Healer mode already {}, no change needed", newMode);
            return;
        }

        LoadHealerMode oldMode = mode.getAndSet(newMode);
        log.info("Load Healer mode synced: {} -> {} (expires at {})", oldMode, newMode, config.expiresAt());

        // Reverts this pod when the stored expiry is reached.
        scheduleAutoRevert(config.expiresAt());
    }

    /**
     * Updates the local in-memory mode and (re)schedules auto-revert.
     * Does NOT touch DB config — only syncs local state.
     */
    private void syncLocalMode(LoadHealerMode newMode, Instant expiresAt) {
        // Nothing is rescheduled when the mode already matches; extendModeExpiry reschedules on
        // its own for that case.
        if (mode.get() != newMode) {
            LoadHealerMode oldMode = mode.getAndSet(newMode);
            log.info("Load Healer mode synced locally: {} -> {} (expires at {})", oldMode, newMode, expiresAt);
            scheduleAutoRevert(expiresAt);
        } else {
            log.info("Load Healer mode is already {}, skipping update", newMode);
        }
    }

    private LoadHealerModeConfig loadConfigFromDB() {
        return configsService.getConfig(ConfigsServiceKey.ARTIFACTORY_LOAD_HEALER_MODE, LoadHealerModeConfig.class);
    }

    private boolean isSameModeAndActive(LoadHealerModeConfig config, LoadHealerMode newMode) {
        // Compares the stored name with the enum name exactly, so a stored lower-case name does
        // not match and takes the write path.
        return config != null && config.currentMode().equals(newMode.name()) && !config.isExpired();
    }

    private boolean isConfigNullOrExpired(LoadHealerModeConfig config) {
        return config == null || config.isExpired();
    }
}
