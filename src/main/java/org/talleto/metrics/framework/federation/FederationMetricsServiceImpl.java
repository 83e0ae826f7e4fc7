/*
 * Runs the federation metrics collection in the background once the application context is created
 * and serves its output as open metrics text. When the enable flag is set, onContextCreated builds
 * a mirrors-lag metric provider and starts a collector on a scheduled executor. That collector
 * uses the clamped interval and writes to two dedicated loggers. getOpenMetrics reads from that
 * collector only while the running flag is set, and destroy clears the flag before shutting the
 * executor down.
 */
package org.talleto.metrics.framework.federation;

import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;

import org.talleto.common.ConstantValues;
import org.talleto.federation.FederatedStatusService;
import org.talleto.metrics.framework.MetricsExecutorServiceHelper;
import org.talleto.metrics.framework.federation.providers.MirrorsLagMetricsProvider;
import org.talleto.schedule.TaskService;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.Reloadable;
import org.jfrog.metrics.MetricsCollector;
import org.jfrog.metrics.MetricsHelper;
import org.jfrog.metrics.model.MetricProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = FederationMetricsService.class, initAfter = {TaskService.class})
public class FederationMetricsServiceImpl implements FederationMetricsService, ContextCreationListener {

    private static final Logger log = LoggerFactory.getLogger(FederationMetricsServiceImpl.class);

    // Named loggers passed to the metrics collector; one receives the metrics and the other the
    // metric events.
    private static final Logger fmLogger = LoggerFactory.getLogger("FEDERATION_METRICS");
    private static final Logger fmEventsLogger = LoggerFactory.getLogger("FEDERATION_METRICS_EVENTS");

    /**
     * We will allow a min 5 sec collection rate for the federation metrics.
     */
    private static final long MIN_ALLOWED_COLLECTION_INTERVAL_SEC = 5L;

    /**
     * True if the metrics service was successfully started and is running
     */
    private boolean fmServiceRunning;
    private final FederatedStatusService federatedStatusService;

    private final FederationMetricsHelper federationMetricsHelper;
    // Stays null when metrics are disabled, which is why destroy checks it before shutting down.
    private ScheduledExecutorService scheduledExecutorService;
    private MetricsCollector metricsCollector;
    private final MetricsExecutorServiceHelper executorServiceHelper;

    @Autowired
    public FederationMetricsServiceImpl(FederatedStatusService federatedStatusService,
                                        MetricsExecutorServiceHelper executorServiceHelper,
                                        FederationMetricsHelper federationMetricsHelper) {
        this.federatedStatusService = federatedStatusService;
        this.executorServiceHelper = executorServiceHelper;
        this.federationMetricsHelper = federationMetricsHelper;
    }

    /**
     * initialize the Federation Metrics service once the Spring context has been created and all beans have been injected
     */
    @Override
    public void onContextCreated() {
        // When the flag is false nothing is scheduled, the collector stays null and getOpenMetrics
        // returns an empty string.
        boolean federationMetricsEnabled = ConstantValues.federatedMetricsEnabled.getBoolean();
        log.info("Federation Metrics enabled: {}", federationMetricsEnabled);
        if (!federationMetricsEnabled) {
            fmServiceRunning = false;
            return;
        }

        /*
         * Create metric providers to hook onto the metric framework
         */
        List<MetricProvider> metricProviders = new ArrayList<>(1);
        // pass the federationMetricsHelper through which the provider will be able to easily access the repoService and centralConfigService
        // initialize metrics
        metricProviders.add(new MirrorsLagMetricsProvider(this.federatedStatusService, federationMetricsHelper));
        // The provider list holds the single mirrors-lag provider; the second argument is passed
        // as an empty list.
        MetricsHelper mHelper = new MetricsHelper(metricProviders, Collections.emptyList());
        // read the interval from the system properties
        long interval = initCollectionInterval();
        log.debug("Setting metrics collection interval to {} seconds", interval);

        // setup the scheduler
        scheduledExecutorService = executorServiceHelper.createMetricsScheduledExecutorService();
        // The executor comes from the shared helper, and start returns the collector that
        // getOpenMetrics later reads.
        metricsCollector = mHelper.start(fmLogger, fmEventsLogger, interval, scheduledExecutorService);

        // Set last, after the collector exists, so a failure in the steps above leaves the service
        // reported as not running.
        fmServiceRunning = true;
        log.info("Federation Metrics service is started and running in the background...");
    }

    @Nonnull
    @Override
    public String getOpenMetrics(boolean applicationMetricsOnly) {
        if (fmServiceRunning) {
            log.trace("Collecting open metrics for federation domain...");
            return this.metricsCollector.openMetricsCollect(applicationMetricsOnly);
        }
        // An empty string rather than null, matching the @Nonnull contract, both before startup
        // and after destroy.
        return "";
    }

    @Override
    public void destroy() {
        // Cleared first so later getOpenMetrics calls return an empty string instead of reading
        // the collector. shutdown stops new tasks from running but does not wait for one already
        // in progress.
        this.fmServiceRunning = false;
        if (null != scheduledExecutorService) {
            scheduledExecutorService.shutdown();
        }
        log.info("Stopped federation metrics service.");
    }

    /**
     * Initialize the metrics collection interval, ensuring it's above a set threshold
     *
     * @return metrics interval to use
     */
    @VisibleForTesting
    long initCollectionInterval() {
        // The configured value is in seconds; for example 2 is raised to 5 with a warning, 10
        // stays 10, and 0 or a negative value also becomes 5.
        long interval = ConstantValues.federatedMetricsCollectionInterval.getLong();
        if (interval < MIN_ALLOWED_COLLECTION_INTERVAL_SEC) {
            log.warn("Federation metrics collection interval is less than min allowed value. " +
                            "Min allowed value of {} sec will be used", MIN_ALLOWED_COLLECTION_INTERVAL_SEC);
            interval = MIN_ALLOWED_COLLECTION_INTERVAL_SEC;
        }
        return interval;
    }

}
