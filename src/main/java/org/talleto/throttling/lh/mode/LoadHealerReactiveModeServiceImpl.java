package org.talleto.throttling.lh.mode;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.spring.ConditionalOnExpression;
import org.talleto.system.load.event.SystemLoadEvent;
import org.talleto.system.load.event.SystemLoadState;
import org.talleto.system.load.listener.SystemLoadEventListener;
import org.talleto.throttling.lh.service.LoadHealerReactiveModeMonitorService;
import org.talleto.throttling.lh.service.LoadHealerService;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@ConditionalOnExpression("'${artifactory.load.healer.mode}' == 'reactive'")
public class LoadHealerReactiveModeServiceImpl implements LoadHealerReactiveModeMonitorService, SystemLoadEventListener {

    private final LoadHealerService loadHealerService;
    private final AtomicBoolean reactiveModeActive = new AtomicBoolean(false);

    public LoadHealerReactiveModeServiceImpl(LoadHealerService loadHealerService) {
        this.loadHealerService = loadHealerService;
    }

    /**
     * Handles system load events and reacts accordingly:
     * <ul>
     *   <li>OVERLOADED — syncs Load Healer mode from DB</li>
     *   <li>OUTAGE — activates reactive mode</li>
     *   <li>Any other state — an active reactive mode thread is left to complete its duration</li>
     * </ul>
     *
     * @param event the system load event containing the new system load state
     */
    @Override
    public void onSystemLoadEvent(SystemLoadEvent event) {
        // Events are ignored unless the current mode is REACTIVE, so other modes never trigger a
        // reload or an activation.
        if (isNotReactiveMode()) {
            return;
        }

        SystemLoadState currentState = event.systemLoadState();
        log.debug("Received system load event: {}", currentState);

        if (currentState == SystemLoadState.OVERLOADED) {
            log.info("System is overloaded, syncing Load Healer mode from DB");
            loadHealerService.reloadModeFromConfig();
        } else if (currentState == SystemLoadState.OUTAGE) {
            log.info("System outage detected — activating reactive mode");
            activateReactiveMode();
        } else if (reactiveModeActive.get()) {
            // Recovery does not stop the running thread; it keeps sleeping until its full duration
            // ends.
            log.info("System recovered from outage, but reactive mode thread is still running and will complete its duration");
        }
    }

    /**
     * Activates reactive mode for Load Healer activities.
     * <p>
     * This method starts a managed virtual thread that handles the complete reactive mode lifecycle.
     * The {@link AtomicBoolean} ensures only one reactive mode thread can be active at a time.
     */
    @Override
    public void activateReactiveMode() {
        if (isNotReactiveMode()) {
            return;
        }

        // Only the caller that flips the flag starts a thread; OUTAGE events during a run are
        // dropped, neither queued nor extending it.
        if (!reactiveModeActive.compareAndSet(false, true)) {
            log.debug("Reactive mode already active, skipping activation");
            return;
        }

        // The log line comes after the start, so the thread may already be running when it prints.
        startReactiveModeThread();

        log.info("Reactive mode activated for {} milliseconds",
                ConstantValues.loadHealerReactiveModeDurationMs.getLong());
    }

    private boolean isNotReactiveMode() {
        return !LoadHealerMode.REACTIVE.name().equals(loadHealerService.getCurrentMode());
    }

    private void startReactiveModeThread() {
        Thread.ofVirtual()
                .name("load-healer-reactive-mode")
                .start(() -> {
                    try {
                        log.info("Starting reactive mode management virtual thread");

                        loadHealerService.setActivitiesToReactiveMode();

                        long durationMillis = ConstantValues.loadHealerReactiveModeDurationMs.getLong();
                        log.debug("Reactive mode virtual thread sleeping for {} milliseconds", durationMillis);
                        // The duration is read once per activation, so changing the constant does
                        // not affect a sleep already in progress.
                        Thread.sleep(durationMillis);

                        // The finally block restores again, so restoreActivitiesFromReactiveMode
                        // must tolerate being called twice in a row.
                        loadHealerService.restoreActivitiesFromReactiveMode();
                        log.info("Reactive mode virtual thread completed - activities restored to normal");

                    } catch (InterruptedException e) {
                        log.info("Reactive mode virtual thread interrupted");
                        // Catching InterruptedException clears the interrupt status, so it is set
                        // again; an interrupt still restores activities via finally.
                        Thread.currentThread().interrupt();
                    } catch (Exception e) {
                        log.error("Error in reactive mode virtual thread", e);
                    } finally {
                        try {
                            loadHealerService.restoreActivitiesFromReactiveMode();
                        } catch (Exception e) {
                            log.error("Error restoring activities in finally block", e);
                        }
                        // The flag is cleared after the restore, so a new activation cannot be
                        // undone by this restore.
                        reactiveModeActive.set(false);
                    }
                });
    }
}
