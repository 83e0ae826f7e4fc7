package org.talleto.throttling.lh.service;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.time.Instant;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.talleto.throttling.lh.config.LoadHealerActivity;
import org.talleto.throttling.lh.mode.ModeUpdateResult;
import org.talleto.throttling.lh.mode.ModeUpdateStatus;
import org.talleto.throttling.lh.model.ActivityConfig;
import org.talleto.throttling.lh.model.ActivityState;
import org.talleto.throttling.lh.model.RunningActivityHandler;

/**
 * Service for tracking and throttling load-healer activities.
 */
public interface LoadHealerService {

    /**
     * Checks the status of the load-healer.
     *
     * @return true if the load-healer is enabled, false otherwise.
     */
    boolean isEnabled();

    /**
     * Register the load-healer activity.
     *
     * @param activity Data class containing details of the activity.
     */
    void registerActivity(@Nonnull ActivityConfig activity);

    /**
     * Mark the start of a load-healer activity.
     *
     * @param activityName The exposed name of the activity.
     * @param carrierId    The ID for the carrier the activity is associated to.
     * @return the running activity handler.
     */
    RunningActivityHandler startActivity(LoadHealerActivity activityName, @Nullable String carrierId);

    /**
     * Mark the start of a load-healer activity without carrier.
     *
     * @param activityName The exposed name of the activity.
     * @return the running activity handler.
     */
    RunningActivityHandler startActivity(LoadHealerActivity activityName);

    /**
     * Mark the end of a load-healer activity.
     *
     * @param handler The handler for the currently running activity.
     */
    void endActivity(@Nonnull RunningActivityHandler handler);

    /**
     * Check if the activity potentially constitutes a load risk based on the configured metric limits.
     *
     * @param handler The handler for the currently running activity.
     */
    void assertAllows(RunningActivityHandler handler);

    /**
     * Use {@link LoadHealerService} as a wrapper around high load code snippets.
     *
     * @param activityName The exposed name of the activity.
     * @param carrierId    The ID for the carrier the activity is associated to.
     * @param task         The high load code snippet to be executed.
     */
    void executeWithActivity(LoadHealerActivity activityName, @Nullable String carrierId, LoadHealerRunnable task);

    /**
     * Get all registered activities, using name as key. Empty by default.
     *
     * @return unmodifiable registered activities map
     */
    default Map<String, ActivityConfig> getRegisteredActivities() {
        // The default map is immutable and always empty, so callers must not add entries to it.
        return Collections.emptyMap();
    }

    /**
     * Return activities names that are considered as consuming high resources from configured load healer flags.
     *
     * @return unmodifiable set of activities names for reactive mode, empty set by default
     */
    default Set<String> getActivitiesNameForReactiveMode() {
        // With this default, no activity name counts as heavy for reactive mode, and the returned
        // set is immutable.
        return Collections.emptySet();
    }

    /**
     * Set all the current registered activities to consume more resources in the system.
     */
    default void setActivitiesToReactiveMode() {
    }

    /**
     * Restore the current registered activities from reactive mode.
     */
    default void restoreActivitiesFromReactiveMode() {
    }

    /**
     * Return all the running activities that consume more resources in the system.
     *
     * @return map of running activities and their current states
     */
    default Map<String, ActivityState> getHeavyActivities() {
        // The default always reports no heavy activities; the empty map it returns is immutable.
        return Collections.emptyMap();
    }

    /**
     * Return the current running mode of load healer.
     *
     * @return The current running mode of load healer
     */
    default String getCurrentMode() {
        // A fixed literal rather than tracked state, so without an override the reported mode
        // never changes. Callers comparing modes must match this exact spelling.
        return "DISABLED";
    }

    /**
     * Update the running mode of load healer.
     *
     * @return The result of the mode update
     */
    default ModeUpdateResult updateMode(final String mode, final Instant revertAt) {
        // The requested mode is ignored. The result always reports UNCHANGED and passes revertAt
        // back exactly as given, null included.
        return new ModeUpdateResult(ModeUpdateStatus.UNCHANGED, revertAt);
    }

    /**
     * To restore the modes as per the configuration
     */
    default void reloadModeFromConfig() {
    }

}
