package org.talleto.throttling.lh.mode;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.annotation.PostConstruct;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnExpression;
import org.talleto.throttling.lh.config.LoadHealerActivity;
import org.talleto.throttling.lh.model.ActivityConfig;
import org.talleto.throttling.lh.model.RunningActivityHandler;
import org.talleto.throttling.lh.service.LoadHealerRunnable;
import org.talleto.throttling.lh.service.LoadHealerService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Because LoadHealer is not enabled, this service is not doing anything since no other load healer impl beans are active.
 */
@Slf4j
@Service
@ConditionalOnExpression("!('${artifactory.load.healer.mode}' == 'enabled' or '${artifactory.load.healer.mode}' == 'simulation' or '${artifactory.load.healer.mode}' == 'reactive')")
public final class DisabledLoadHealerServiceImpl implements LoadHealerService {

    /**
     * Kept only for the startup log message.
     */
    private final LoadHealerMode mode;

    /**
     * This bean is active only when the mode property is not enabled, simulation or reactive.
     * Those values select other implementations. The empty default keeps injection from failing
     * when the property is unset.
     */
    public DisabledLoadHealerServiceImpl(@Nonnull @Value("${artifactory.load.healer.mode:}") String mode) {
        this.mode = LoadHealerMode.fromString(mode);
    }

    /**
     * Returns false to indicate that the load healer is not enabled
     *
     * @return false indicating that the load healer is not enabled
     */
    @Override
    public boolean isEnabled() {
        return false;
    }

    /**
     * Does nothing, since the Load Healer is not enabled
     * It simply logs a debug message
     *
     * @param activityConfig The {@link ActivityConfig} of the activity
     */
    @Override
    public void registerActivity(@Nonnull ActivityConfig activityConfig) {
        log.debug("Load healer is disabled, activity {} is not registered", activityConfig.name());
    }

    /**
     * Does nothing, returns a no-op {@link RunningActivityHandler}
     *
     * @param activity The {@link LoadHealerActivity} being attempted
     * @param resource The resource associated with the activity
     * @return A no-op handler
     */
    @Override
    public RunningActivityHandler startActivity(LoadHealerActivity activity, @Nullable String resource) {
        log.debug("Load healer is disabled, activity {} is not started", activity.getActivityName());
        // Never returns null, so callers can end or assert the handler the same way whether or not
        // the load healer is active.
        return new RunningActivityHandler(this, activity.getActivityName(), resource, false, false);
    }

    /**
     * Does nothing, returns a no-op {@link RunningActivityHandler}
     *
     * @param activity The {@link LoadHealerActivity} being attempted
     * @return A no-op handler
     */
    @Override
    public RunningActivityHandler startActivity(LoadHealerActivity activity) {
        // Delegates with a null resource, so both overloads log and build the handler the same
        // way.
        return startActivity(activity, null);
    }

    /**
     * Does nothing, since the Load Healer is not enabled
     * It simply logs a debug message
     *
     * @param handler The {@link RunningActivityHandler} of the activity
     */
    @Override
    public void endActivity(@Nonnull RunningActivityHandler handler) {
        log.debug("Load healer is disabled, activity {} is not ended", handler.getActivityName());
    }


    /**
     * Does nothing, since the Load Healer is not enabled
     * It simply logs a debug message
     *
     * @param handler The {@link RunningActivityHandler} of the activity
     */
    @Override
    public void assertAllows(RunningActivityHandler handler) {
        log.debug("Load healer is disabled, activity {} is not asserted", handler.getActivityName());
    }

    /**
     * Executes the given runnable without activity tracking
     *
     * @param activity The {@link LoadHealerActivity} to check
     * @param resource The resource associated with the activity
     * @param runnable The runnable to execute
     */
    @Override
    @SneakyThrows
    public void executeWithActivity(LoadHealerActivity activity, String resource, LoadHealerRunnable runnable) {
        log.debug("Load healer is disabled, executing runnable without activity tracking for activity {}", activity.getActivityName());
        // Runs on the caller's thread with no load check. @SneakyThrows lets checked exceptions
        // from the runnable propagate unchanged without a throws clause.
        runnable.run();
    }

    /**
     * Logs the resolved mode once, after construction, so the mode is visible at startup even
     * though this service does nothing.
     */
    @PostConstruct
    public void postConstruct() {
        log.info("Artifactory Load Healer running on {} mode.", mode.name());
    }
}
