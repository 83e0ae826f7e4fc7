/*
 * Probes the local readiness endpoint on a fixed schedule and publishes the latest outcome through
 * getLatestResult. start detects the Tomcat ports and builds the HTTP URL, plus the HTTPS URL when
 * an HTTPS port exists, and only then schedules safeExecuteProbe on a single-thread executor. Each
 * cycle probes both connectors with the shared client and records per-connector latency timers and
 * timeout counters. It merges the two outcomes into one ProbeResult held in an AtomicReference, so
 * readers on other threads see whole results. stop shuts the executor down and closes the client.
 */
package org.talleto.system.load.monitor;

import com.google.common.annotations.VisibleForTesting;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Timer;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.LongSupplier;

import lombok.AccessLevel;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.talleto.spring.ConditionalOnExpression;
import org.talleto.util.TomcatListeningDetector;
import org.jfrog.client.http.HttpBuilder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Periodically issues an HTTP GET to the local readiness endpoint to detect outages.
 * Runs continuously, even with no user traffic, and produces a {@link ProbeResult}.
 * <p>
 * <b>Cluster safety:</b> Because the probe targets {@code localhost}, this bean is
 * activated only when explicitly enabled via {@code artifactory.system.load.outage.probe.enabled=true}.
 * When absent, the {@link DisabledOutageSelfProbe} returns healthy records and no HTTP traffic is issued.
 */
@Component
@ConditionalOnExpression(SystemLoadMonitorConditions.OUTAGE_SELF_PROBE_ENABLED_EXPRESSION)
@Slf4j
public class OutageSelfProbeImpl implements OutageSelfProbe {

    static final String METRIC_LATENCY = "system.load.probe.latency";
    static final String METRIC_TIMEOUT = "system.load.probe.timeout";
    static final String TAG_CONNECTOR = "connector";
    static final String CONNECTOR_HTTP = "http";
    static final String CONNECTOR_HTTPS = "https";
    /**
     * Used when no HTTPS port is detected; any port not above 0 makes start leave httpsUrl null,
     * so HTTPS is not probed.
     */
    private static final int NO_HTTPS_PORT = -1;

    /**
     * Starts as INITIAL and is replaced only at the end of a cycle in which at least one connector
     * produced a non-skipped outcome.
     */
    private final AtomicReference<ProbeResult> latestResult = new AtomicReference<>(ProbeResult.INITIAL);
    private final int timeoutSeconds;
    private final CloseableHttpClient httpClient;
    private final ScheduledExecutorService executor;
    private final int intervalSeconds;
    private final Timer httpLatency;
    private final Timer httpsLatency;
    private final Counter httpTimeoutCounter;
    private final Counter httpsTimeoutCounter;
    /**
     * Set by start before scheduling begins; httpsUrl stays null when HTTPS is off, and
     * executeProbe then skips that connector.
     */
    private String httpUrl;
    private String httpsUrl;

    @VisibleForTesting
    @Setter(AccessLevel.PACKAGE)
    private LongSupplier timeSupplier = System::currentTimeMillis;

    /**
     * Constructor called when the outage probe is enabled.
     */
    @Autowired
    OutageSelfProbeImpl(@Value("${artifactory.system.load.outage.probe.timeout.seconds:25}") int timeoutSeconds,
                        @Value("${artifactory.system.load.outage.probe.interval.seconds:15}") int intervalSeconds,
                        MeterRegistry meterRegistry) {
        // Defaults are a 25 s timeout and a 15 s interval, so one slow connector can take longer
        // than a full interval.
        this(timeoutSeconds,
                intervalSeconds,
                buildHttpClient(timeoutSeconds),
                createDefaultExecutor(),
                meterRegistry);
    }

    /**
     * Package-private constructor for unit tests that need to inject a mock HTTP client and executor.
     */
    @VisibleForTesting
    OutageSelfProbeImpl(int timeoutSeconds,
                        int intervalSeconds,
                        CloseableHttpClient httpClient,
                        ScheduledExecutorService executor,
                        MeterRegistry meterRegistry) {
        this.timeoutSeconds = timeoutSeconds;
        this.intervalSeconds = intervalSeconds;
        this.httpClient = httpClient;
        this.executor = executor;
        // Both connector tags get a timer and a counter even when HTTPS is never probed, so the
        // https meters are registered but stay empty.
        this.httpLatency = buildLatencyTimer(meterRegistry, CONNECTOR_HTTP);
        this.httpsLatency = buildLatencyTimer(meterRegistry, CONNECTOR_HTTPS);
        this.httpTimeoutCounter = buildTimeoutCounter(meterRegistry, CONNECTOR_HTTP);
        this.httpsTimeoutCounter = buildTimeoutCounter(meterRegistry, CONNECTOR_HTTPS);
    }

    private static Timer buildLatencyTimer(MeterRegistry registry, String connector) {
        return Timer.builder(METRIC_LATENCY)
                .tag(TAG_CONNECTOR, connector)
                .description("Self-diagnostic probe round-trip latency per cycle")
                .register(registry);
    }

    private static Counter buildTimeoutCounter(MeterRegistry registry, String connector) {
        return Counter.builder(METRIC_TIMEOUT)
                .tag(TAG_CONNECTOR, connector)
                .description("Number of self-diagnostic probe timeouts")
                .register(registry);
    }

    @Override
    @PostConstruct
    public void start() {
        // A port of 0 or less means no listener was found; the method then returns without
        // scheduling, and getLatestResult keeps returning INITIAL.
        int httpPort = TomcatListeningDetector.detectMainListeningPort();
        if (httpPort <= 0) {
            log.warn("Could not detect Tomcat HTTP listening port — outage self-probe will not start");
            return;
        }
        int httpsPort = TomcatListeningDetector.detectHttpsListeningPort().orElse(NO_HTTPS_PORT);
        start(httpPort, httpsPort);
    }

    @VisibleForTesting
    void start(int httpPort, int httpsPort) {
        this.httpUrl = buildUrl(CONNECTOR_HTTP, httpPort);
        this.httpsUrl = httpsPort > 0 ? buildUrl(CONNECTOR_HTTPS, httpsPort) : null;

        log.info("Starting outage self-diagnostic probe: interval={}s, timeout={}s, http={}, https={}",
                intervalSeconds, timeoutSeconds, httpUrl,
                httpsUrl != null ? httpsUrl : "disabled");
        // The first probe runs one interval after start and then once per interval. On this
        // single-thread executor a cycle that overruns, such as a 25 s timeout against a 15 s
        // interval, delays the next run instead of overlapping it.
        executor.scheduleAtFixedRate(
                this::safeExecuteProbe,
                intervalSeconds,
                intervalSeconds,
                TimeUnit.SECONDS);
    }

    @PreDestroy
    @Override
    public void stop() {
        log.info("Shutting down outage self-diagnostic probe");
        // shutdownNow interrupts a probe in flight and stops scheduling before the client is
        // closed, so no new cycle starts against a closed client.
        executor.shutdownNow();
        try {
            httpClient.close();
        } catch (IOException e) {
            log.warn("Failed to close outage self-probe HTTP client", e);
        }
    }

    @Override
    public ProbeResult getLatestResult() {
        return latestResult.get();
    }

    /**
     * Wraps {@link #executeProbe()} in a defensive try-catch so that an unexpected
     * {@link RuntimeException} never kills the scheduler thread (a {@link ScheduledExecutorService}
     * silently stops scheduling future tasks if a scheduled task throws).
     */
    private void safeExecuteProbe() {
        try {
            executeProbe();
        } catch (Exception e) {
            log.error("Unexpected error in outage self-probe, probe will continue on next cycle", e);
        }
    }

    private void executeProbe() {
        ConnectorProbeOutcome httpOutcome = runConnectorProbe(httpUrl, CONNECTOR_HTTP,
                httpLatency, httpTimeoutCounter);
        ConnectorProbeOutcome httpsOutcome = httpsUrl != null
                ? runConnectorProbe(httpsUrl, CONNECTOR_HTTPS, httpsLatency, httpsTimeoutCounter)
                : ConnectorProbeOutcome.SKIPPED;

        // With HTTPS off its outcome is always SKIPPED, so a non-timeout HTTP failure alone is
        // enough to keep the old result.
        if (httpOutcome.skipped() && httpsOutcome.skipped()) {
            return; // both failed non-timeout — keep previous result
        }
        // A timeout on EITHER connector is an outage signal
        boolean timedOut = httpOutcome.timedOut() || httpsOutcome.timedOut();
        // SKIPPED carries a latency of 0, so the other connector's latency wins. For example, HTTP
        // at 40 ms and an HTTPS timeout at 25000 ms give 25000 ms with timedOut true.
        long latencyMs = Math.max(httpOutcome.latencyMs(), httpsOutcome.latencyMs());
        // The timestamp is taken after both probes finish, so it marks the end of the cycle.
        latestResult.set(new ProbeResult(latencyMs, timedOut, timeSupplier.getAsLong()));
    }

    private ConnectorProbeOutcome runConnectorProbe(String url, String connectorTag,
                                                    Timer latency, Counter timeoutCounter) {
        long startTime = timeSupplier.getAsLong();
        // try-with-resources closes the response. Consuming the entity first reads the whole body,
        // so the measured latency includes the body and the connection can be reused.
        try (CloseableHttpResponse response = httpClient.execute(new HttpGet(url))) {
            EntityUtils.consume(response.getEntity());
            // Any HTTP response (success or error) means the port is accepting connections — healthy
            long latencyMs = timeSupplier.getAsLong() - startTime;
            latency.record(latencyMs, TimeUnit.MILLISECONDS);
            log.debug("Self-diagnostic probe [{}] completed in {}ms", connectorTag, latencyMs);
            return new ConnectorProbeOutcome(latencyMs, false, false);
        } catch (ConnectTimeoutException | SocketTimeoutException e) {
            long latencyMs = timeSupplier.getAsLong() - startTime;
            latency.record(latencyMs, TimeUnit.MILLISECONDS);
            timeoutCounter.increment();
            log.warn("Self-diagnostic probe [{}] timed out after {}ms (threshold={}s, cause={}: {}) — treating as outage",
                    connectorTag, latencyMs, timeoutSeconds,
                    e.getClass().getSimpleName(), e.getMessage());
            return new ConnectorProbeOutcome(latencyMs, true, false);
        } catch (IOException e) {
            log.warn("Outage probe [{}] failed (non-timeout) — leaving previous result unchanged", connectorTag, e);
            return ConnectorProbeOutcome.SKIPPED;
        }
    }

    private static String buildUrl(String scheme, int port) {
        // Always targets localhost on the given port, so the probe measures only this node.
        return scheme + "://localhost:" + port + "/artifactory/api/v1/system/readiness";
    }

    /**
     * Builds the probe's outbound HTTP client with the configured timeout for both
     * {@code connectTimeout} and {@code socketTimeout}.
     */
    private static CloseableHttpClient buildHttpClient(int timeoutSeconds) {
        // 25 seconds becomes 25000 ms. noRetry keeps a timeout from being retried, which would
        // stretch one probe past the configured limit. The certificate options let the HTTPS probe
        // to localhost complete with a self-signed certificate or one not issued for localhost.
        int timeoutMs = (int) TimeUnit.SECONDS.toMillis(timeoutSeconds);
        return new HttpBuilder()
                .connectionTimeout(timeoutMs)
                .socketTimeout(timeoutMs)
                .trustSelfSignCert(true)
                .noHostVerification(true)
                .noRetry()
                .build();
    }

    private static ScheduledExecutorService createDefaultExecutor() {
        // One virtual thread named outage-self-probe runs every cycle, so cycles never run
        // concurrently.
        return Executors.newSingleThreadScheduledExecutor(
                Thread.ofVirtual().name("outage-self-probe").factory());
    }

    /**
     * Result of a single per-connector probe cycle.
     */
    private record ConnectorProbeOutcome(long latencyMs, boolean timedOut, boolean skipped) {
        /**
         * Has zero latency and skipped set. executeProbe ignores it in the max and drops the cycle
         * when both connectors return it.
         */
        static final ConnectorProbeOutcome SKIPPED = new ConnectorProbeOutcome(0L, false, true);
    }
}
