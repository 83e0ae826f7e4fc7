/*
 * Computes one overall system load state from the load states of the active connectors and pushes
 * it to listeners when it changes. `init` collects listener beans, seeds the name-to-metric map
 * and schedules a repeating job that calls `monitorSystemLoad`. Each run replaces the stored
 * metrics, drops connectors that are no longer active, and takes the heaviest connector state. A
 * timed-out outage self-probe escalates that state to OUTAGE, and the result is stored in an
 * atomic reference that `getSystemLoadState` reads. Listeners are notified when a connector's
 * state changed or the overall state differs from the previous one.
 */
package org.talleto.system.load.monitor;

import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.PostConstruct;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.probes.tomcat.ConnectorMetric;
import org.talleto.probes.tomcat.ConnectorsMonitor;
import org.talleto.schedule.Task;
import org.talleto.schedule.TaskService;
import org.talleto.schedule.TaskUtils;
import org.talleto.spring.ConditionalOnExpression;
import org.talleto.system.load.event.ConnectorLoadState;
import org.talleto.system.load.event.SystemLoadEventData;
import org.talleto.system.load.event.SystemLoadState;
import org.talleto.system.load.listener.SystemLoadEventListener;
import org.talleto.system.load.monitor.job.SystemLoadMonitorJob;
import org.talleto.util.LogUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that monitors the system load by observing the Artifactory connectors load and weighting
 * them to output an overall system load. The observed connectors are active connectors and their
 * load state is updated at regular intervals (see {@link #SYSTEM_LOAD_CHECK_INTERVAL_KEY_NAME} for
 * interval configuration). The monitor sends events to registered {@link SystemLoadEventListener}s
 * on global load events that can affect the system overall load.
 */
@Slf4j
@Service
@ConditionalOnExpression("'${artifactory.connectors.monitor.enabled}' == 'true' and '${artifactory.system.load.monitor.enabled}' == 'true'")
public class SystemLoadMonitorServiceImpl implements InternalSystemLoadMonitorService, SystemLoadProvider {

    /**
     * The interval (in milliseconds) between consecutive executions of the system load check job. The value
     * driving the interval is {@link #DEFAULT_SYSTEM_LOAD_CHECK_INTERVAL_MILLIS} by default, with the minimal
     * value of {@link #MIN_SYSTEM_LOAD_CHECK_INTERVAL_MILLIS}.
     */
    private static final String SYSTEM_LOAD_CHECK_INTERVAL_KEY_NAME = "artifactory.system.load.check.interval.millis";

    /**
     * When the configured interval is below the minimum, the minimum is used: a setting of 1000
     * gives 3000 ms, and no setting gives 15000 ms.
     */
    private static final int DEFAULT_SYSTEM_LOAD_CHECK_INTERVAL_MILLIS = (int) TimeUnit.SECONDS.toMillis(15);
    private static final int MIN_SYSTEM_LOAD_CHECK_INTERVAL_MILLIS = (int) TimeUnit.SECONDS.toMillis(3);

    private final ConnectorsMonitor connectorsMonitor;
    private final TaskService taskService;
    /**
     * Entries of connectors that are no longer reported as active are removed on each check, so
     * the overall state weighs only the metrics of active connectors.
     */
    private final Map<String, ConnectorMetric> connectorNameToMetrics = new ConcurrentHashMap<>();
    /**
     * Written by the scheduled job and read through `getSystemLoadState` by other callers. Until
     * the first check completes it reports HEALTHY.
     */
    private final AtomicReference<SystemLoadState> systemLoadStateAtomicRef = new AtomicReference<>(
        SystemLoadState.HEALTHY);

    /**
     * Registered listeners, held in a copy-on-write set as they are iterated on every notification.
     */
    private Set<SystemLoadEventListener> listeners;
    /**
     * Supplies the timestamp put into each event; tests can swap it for a fixed clock.
     */
    @VisibleForTesting
    @Setter(AccessLevel.PACKAGE)
    private LongSupplier timeSupplier = System::currentTimeMillis;
    /**
     * Read on every check, so a probe replaced through the package setter takes effect from the
     * next run.
     */
    @VisibleForTesting
    @Getter(AccessLevel.PACKAGE)
    @Setter(AccessLevel.PACKAGE)
    private OutageSelfProbe outageSelfProbe;

    @Autowired
    public SystemLoadMonitorServiceImpl(ConnectorsMonitor connectorsMonitor, TaskService taskService, OutageSelfProbe outageSelfProbe) {
        this.connectorsMonitor = connectorsMonitor;
        this.taskService = taskService;
        this.outageSelfProbe = outageSelfProbe;
    }

    @PostConstruct
    public void init() {
        // Picks up every listener bean that exists at startup; `registerListener` can add more
        // later, and a listener already in the set is not added twice.
        listeners = new CopyOnWriteArraySet<>(getSystemLoadEventListeners());
        // Metrics are seeded before the job is scheduled. Otherwise the first run would find no
        // stored metric for any connector, treat each as changed and notify.
        initConnectorMetrics();
        scheduleSystemLoadMonitoring();
    }

    /** Runs and is responsible of monitoring the current system load. */
    @SuppressWarnings("UnstableApiUsage")
    @Override
    public void monitorSystemLoad() {
        log.debug("System load monitor started");
        Set<ConnectorMetric> activeConnectorsMetrics = connectorsMonitor.getActiveConnectorsMetrics();
        log.debug("Found active connectors to monitor: {}", activeConnectorsMetrics);
        boolean changed = false;
        for (ConnectorMetric newMetric : activeConnectorsMetrics) {
            // `updateMetric` comes first so it runs for every connector; with `changed ||` first,
            // short-circuiting would skip storing metrics once a change was found.
            changed = updateMetric(newMetric) || changed;
        }
        // A connector's removal does not set `changed`. It can still lower the overall state, and
        // that is caught by the previous/current comparison below.
        connectorNameToMetrics.keySet().removeIf(
            name -> activeConnectorsMetrics.stream().noneMatch(metric -> metric.name().equals(name)));

        boolean probeTimedOut = isProbeTimedOut();
        // The state is captured before the update so that a shift caused only by the probe or by a
        // removed connector still triggers a notification.
        SystemLoadState previousState = getSystemLoadState();
        updateSystemLoadState(probeTimedOut);
        SystemLoadState currentState = getSystemLoadState();
        if (changed || previousState != currentState) {
            String reason = probeTimedOut ? "outage self-probe timed out" : "connector(s) load state changed";
            LogUtil.log(log, currentState.getLevel(), "System load state changed ({}). Overall system load state: {}. Notifying listeners.", reason, currentState);
            notifyListeners(currentState);
        }
    }

    @Override
    public SystemLoadState getSystemLoadState() {
        return systemLoadStateAtomicRef.get();
    }

    @Override
    public void registerListener(SystemLoadEventListener listener) {
        listeners.add(listener);
    }

    private void scheduleSystemLoadMonitoring() {
        int intervalMillis = getSystemLoadCheckIntervalMillis();
        log.info("Scheduling SystemLoadMonitorJob to run every {} milliseconds", intervalMillis);
        Task task = TaskUtils.createRepeatingTask(SystemLoadMonitorJob.class, intervalMillis, 0L);
        taskService.startTask(task, false);
        log.info("Scheduled SystemLoadMonitorJob");
    }

    private int getSystemLoadCheckIntervalMillis() {
        return Math.max(
            ArtifactoryHome.get().getSysConfig().getInt(SYSTEM_LOAD_CHECK_INTERVAL_KEY_NAME,
                DEFAULT_SYSTEM_LOAD_CHECK_INTERVAL_MILLIS),
            MIN_SYSTEM_LOAD_CHECK_INTERVAL_MILLIS
        );
    }

    private boolean updateMetric(ConnectorMetric newMetric) {
        String connectorName = newMetric.name();
        // `put` returns the earlier metric for this name, or null the first time the connector is
        // seen. In that case the null old state differs from the new one and counts as a change.
        ConnectorMetric oldMetric = connectorNameToMetrics.put(connectorName, newMetric);
        ConnectorLoadState oldConnectorLoadState = oldMetric != null ? oldMetric.getConnectorLoadState() : null;
        ConnectorLoadState newConnectorLoadState = newMetric.getConnectorLoadState();
        log.debug("Checking connector: '{}' metrics. Old metric: '{}, new metric: '{}'", connectorName, oldMetric,
            newMetric);

        // If connector load state changed, return true to trigger system update, otherwise return false
        if (oldConnectorLoadState != newConnectorLoadState) {
            log.debug("Connector: '{}' state changed from: '{}' to: '{}'. {}",
                connectorName, oldConnectorLoadState, newConnectorLoadState, newConnectorLoadState.getDescription());
            return true;
        }
        return false;
    }

    @VisibleForTesting
    void updateSystemLoadState() {
        updateSystemLoadState(isProbeTimedOut());
    }

    private void updateSystemLoadState(boolean probeTimedOut) {
        log.debug("Calculating overall system load state based on connector metrics");
        Collection<ConnectorMetric> activeConnectorsMetrics = connectorNameToMetrics.values();

        // Evaluate overall state based on _every_ connector's metric state
        ConnectorLoadState overallState = ConnectorLoadState.HEALTHY;
        // Only a strictly greater weight replaces the current maximum, so the result is the
        // heaviest state seen. With no connectors it stays HEALTHY.
        for (ConnectorMetric metric : activeConnectorsMetrics) {
            ConnectorLoadState connectorLoadState = metric.getConnectorLoadState();
            if (connectorLoadState.getWeight() > overallState.getWeight()) {
                overallState = connectorLoadState;
            }
        }

        // A timeout forces OUTAGE whatever the connectors report. For example, all-HEALTHY
        // connectors plus a timed-out probe give OUTAGE.
        if (probeTimedOut && overallState != ConnectorLoadState.OUTAGE) {
            log.debug("Outage self-probe timed out — escalating system load state from {} to OUTAGE", overallState);
            overallState = ConnectorLoadState.OUTAGE;
        }

        // The highest connector state is converted to the system-level enum and published
        // atomically for readers on other threads.
        SystemLoadState systemLoadState = SystemLoadState.fromConnectorLoadState(overallState);
        systemLoadStateAtomicRef.set(systemLoadState);
    }

    private boolean isProbeTimedOut() {
        return outageSelfProbe.getLatestResult().timedOut();
    }

    private void notifyListeners(SystemLoadState newSystemLoadState) {
        // Each listener gets its own event object with a fresh timestamp. An exception from one
        // listener is logged and does not stop the others.
        for (SystemLoadEventListener listener : listeners) {
            try {
                log.debug("Notifying listener: {}", listener);
                listener.onSystemLoadEvent(new SystemLoadEventData(newSystemLoadState, timeSupplier.getAsLong()));
            } catch (Exception e) {
                log.error("Failed during listener: '{}' system load event change notification", listener, e);
            }
        }
    }

    // Seeds the metrics map with the current metrics of the active connectors.
    @VisibleForTesting
    void initConnectorMetrics() {
        Set<ConnectorMetric> allConnectorMetrics = connectorsMonitor.getActiveConnectorsMetrics();
        for (ConnectorMetric metric : allConnectorMetrics) {
            connectorNameToMetrics.put(metric.name(), metric);
            log.debug("Initialized connector metric: {}", metric);
        }
    }

    private static Collection<SystemLoadEventListener> getSystemLoadEventListeners() {
        // Listeners are found as beans in the application context rather than injected.
        return ContextHelper.get().beansForType(SystemLoadEventListener.class).values();
    }
}
