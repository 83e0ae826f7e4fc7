package org.talleto.probes.tomcat;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;

import jakarta.annotation.PostConstruct;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.talleto.spring.ConditionalOnExpression;
import org.talleto.throttling.lh.service.LoadHealerReactiveModeMonitorService;
import org.talleto.throttling.lh.service.LoadHealerService;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * The bean is created only when the property is exactly lowercase "monitor" or "active". The
 * case-insensitive parsing in the constructor does not widen this.
 */
@Slf4j
@Component
@ConditionalOnExpression(
        "'${artifactory.connectors.monitor.enabled}' == 'true' and ('${artifactory.tomcat.monitor.mode}' == 'monitor' or '${artifactory.tomcat.monitor.mode}' == 'active')"
)
public class TomcatReadinessMonitor implements ServerReadinessMonitor {

    /**
     * Last metric received for each connector, keyed by connector name.
     * Initialized lazily on first access, see {@link #getMetrics()}.
     */
    private final AtomicReference<Object> metrics = new AtomicReference<>();

    /**
     * Source of the connectors names and their metrics.
     */
    private final ConnectorsMonitor connectorsMonitor;

    /**
     * Keep track on the number of times the server was reported as not ready. On a successful evaluation, the value is
     * reset.
     */
    private final AtomicInteger failedMetricsCount;

    /**
     * Whether the monitor is OFF / MONITOR / ACTIVE.
     * Property artifactory.tomcat.monitor.mode
     */
    private final TomcatMonitorMode mode;

    /**
     * The failed count required before activating load healer reactive mode
     * Property artifactory.tomcat.monitor.reactive.mode.failed.count
     */
    private final int reactiveModeFailedCount;

    /**
     * How many times the server was reported as not ready in a row before it is reported as not ready
     * Property artifactory.tomcat.monitor.max.failed.count
     */
    private final int maxFailedMetricsCount;

    /**
     * Configuration property pertaining to the minimum number of requests the thread pool must have processed in order
     * to be considered as "processing requests" and not "stuck"
     */
    private final int minProcessedRequestsCount;

    /**
     * Load healer service, used for checking the heavy load state of the active connectors
     */
    private final LoadHealerService loadHealerService;

    /**
     * Activates the load healer reactive mode once the failed count is reached.
     */
    private final LoadHealerReactiveModeMonitorService loadHealerReactiveModeMonitorService;

    /**
     * Names of the active connectors at startup. The heavy load state is checked only for these connectors.
     */
    private final Set<String> activeConnectorsNames;

    @Autowired
    public TomcatReadinessMonitor(ConnectorsMonitor connectorsMonitor,
                                  MeterRegistry meterRegistry,
                                  @Value("${artifactory.tomcat.monitor.mode}")
                                  String mode,
                                  @Value("${artifactory.tomcat.monitor.reactive.mode.failed.count}")
                                  int reactiveModeFailedCount,
                                  @Value("${artifactory.tomcat.monitor.max.failed.count}")
                                  int maxFailedMetricsCount,
                                  @Value("${artifactory.tomcat.monitor.min.request.count}")
                                  int minProcessedRequestsCount,
                                  LoadHealerService loadHealerService,
                                  LoadHealerReactiveModeMonitorService loadHealerReactiveModeMonitorService) {
        this.connectorsMonitor = connectorsMonitor;
        // This snapshot is taken once at construction, so connectors that become active later
        // never get a heavy-load check.
        this.activeConnectorsNames = connectorsMonitor.getActiveConnectorsMetrics()
                                                      .stream()
                                                      .map(ConnectorMetric::name)
                                                      .collect(Collectors.toSet());
        this.mode = TomcatMonitorMode.fromString(mode);
        this.reactiveModeFailedCount = reactiveModeFailedCount;
        this.maxFailedMetricsCount = maxFailedMetricsCount;
        this.minProcessedRequestsCount = minProcessedRequestsCount;
        this.loadHealerService = loadHealerService;
        this.loadHealerReactiveModeMonitorService = loadHealerReactiveModeMonitorService;

        this.failedMetricsCount = new AtomicInteger(0);
        // Exposes the current streak of failed checks. It reads the live counter, so it drops back
        // to 0 as soon as a check passes.
        Gauge.builder("tomcat.failed.metrics", failedMetricsCount::get).
             description("The number of failed Tomcat metrics at the moment")
             .register(meterRegistry);

        // Log important config values for supportability.
        log.info("TomcatReadinessMonitor properties mode: {}, reactiveModeFailedCount: {}, maxFailedMetricsCount: {}, minProcessedRequestsCount: {}",
                mode, reactiveModeFailedCount, maxFailedMetricsCount, minProcessedRequestsCount);
    }

    @Override
    public boolean isReady() {
        if (TomcatMonitorMode.OFF == mode) {
            return true;
        }
        update();
        int count = failedMetricsCount.get();
        if (count > 0) {
            log.info("Tomcat failed metrics count: {}", count);
        }

        // Activate reactive mode once the failed count reaches the configured threshold.
        if (count >= reactiveModeFailedCount) {
            // This fires on every call while the streak is at or above the threshold, including in
            // MONITOR mode. A threshold of 0 or less fires even when healthy.
            log.info("Activating reactive mode due Tomcat readiness failure");
            this.loadHealerReactiveModeMonitorService.activateReactiveMode();
        }

        // In monitor mode the server is always reported as ready.
        boolean isReady = count < maxFailedMetricsCount;
        log.debug("Tomcat readiness {}", isReady);
        // ACTIVE turns not ready once the streak reaches maxFailedMetricsCount; with 3, that is
        // the third consecutive failing check. A value of 0 or less means ACTIVE is never ready.
        return TomcatMonitorMode.MONITOR == mode || isReady;
    }

    @PostConstruct
    public void postConstruct() {
        log.info("Server readiness monitor mode {}", mode);
    }

    /**
     * Entrance point for triggering a check for updating the {@link #metrics} and validating the state of each
     * thread pool.
     */
    private void update() {
        // The key set is fixed at first access, so connectors absent then are never checked. Each
        // update only replaces the value of an existing key, which is not a structural change, so
        // iterating while updating is allowed.
        boolean failed = false;
        // Analyze the threads of all available connectors from Tomcat.
        for (String name : getMetrics().keySet()) {
            boolean isReady = updateMetric(name, getMetrics(), this::isReady);
            if (!isReady) {
                log.warn("Connector {} is not ready.", name);
            }
            // One failing connector fails the whole pass, but the loop still samples the rest so
            // their baselines stay current.
            failed |= !isReady;
        }
        // Any failing pass extends the streak, and a fully ready pass resets it to 0. After a
        // reset, the logged value is the streak before it.
        int counter = failed ? failedMetricsCount.incrementAndGet() : failedMetricsCount.getAndSet(0);
        log.debug("Failed metrics counter : {}", counter);
    }

    /**
     * Validates the current state for given connector by comparing its busy threads and processed requests with the
     * previous metric. In addition, whether the heavy load state should be triggered is handled.
     */
    private boolean isReady(ConnectorMetric oldMetric, ConnectorMetric newMetric) {
        // checkHeavyLoadState needs to be triggered only for active metrics.
        if (activeConnectorsNames.contains(newMetric.name())) {
            // Runs before the readiness comparison, including on a connector's first sample.
            newMetric.checkHeavyLoadState(loadHealerService);
        }

        if (oldMetric != null) {
            // Example: maxThreads 200, busy 200, processed 1000 then 1003, minimum 5. The delta of
            // 3 fails. Busy 199 passes whatever the delta.
            long processed = newMetric.processedCount() - oldMetric.processedCount();
            // consider the thread-pool unhealthy if all threads are in use and it hasn't processed at least
            // minProcessedRequestsCount requests since the last check.
            return (newMetric.currentThreadsBusy() < newMetric.maxThreads()) || processed >= minProcessedRequestsCount;
        } else {
            // If there's no old metric, its likely first time seen - assume the thread pool is OK for now by returning true.
            return true;
        }
    }

    /**
     * Fetches the current metric of the connector, stores it in the given map and tests it against the previous one.
     */
    private boolean updateMetric(String name, Map<String, ConnectorMetric> metrics, BiPredicate<ConnectorMetric,
            ConnectorMetric> readinessPredicate) {
        Optional<ConnectorMetric> optional = connectorsMonitor.getConnectorMetric(name);
        // A missing sample counts as ready and keeps the old baseline, so the next delta spans
        // more than one interval.
        if (optional.isEmpty()) {
            log.warn("No metric received for connector {}", name);
            return true;
        }
        ConnectorMetric newMetric = optional.get();
        // put returns the previous sample, or null on first sight, which the predicate treats as
        // ready.
        ConnectorMetric oldMetric = metrics.put(name, newMetric);
        log.debug("Added metric for connector {} : {}", name, newMetric);
        return readinessPredicate.test(oldMetric, newMetric);
    }

    /**
     * Initialize the metrics map.
     */
    private Map<String, ConnectorMetric> initMetrics() {
        Map<String, ConnectorMetric> metricsFound = new HashMap<>();
        connectorsMonitor.getConnectorNames()
                         .forEach(name -> updateMetric(name, metricsFound, (oldMetric, newMetric) -> true));
        log.info("Initial connectors metrics");
        metricsFound.keySet().forEach(name -> log.info("Connector name {}, metric {}", name, metricsFound.get(name)));
        return metricsFound;
    }

    /**
     * Lazily initializes the metrics map on first access.
     */
    public Map<String, ConnectorMetric> getMetrics() {
        Object value = metrics.get();
        if (value == null) {
            synchronized (metrics) {
                value = metrics.get();
                if (value == null) {
                    Map<String, ConnectorMetric> actualValue = initMetrics();
                    // The reference itself marks a null result, so a null map is cached rather
                    // than recomputed, and it is returned as null below.
                    value = (actualValue == null) ? metrics : actualValue;
                    metrics.set(value);
                }
            }
        }
        return (Map) ((value == metrics) ? null : value);
    }
}
