/*
 * Collects usage metrics through one FeatureAdoptionProvider that the constructor wraps in a
 * MetricsHelper. On context creation the service checks FeatureAdoptionUtils and, if enabled,
 * creates a scheduled executor and starts periodic adoption reporting at an interval read from
 * system config. Every track method sends its sample through callProvider, which forwards to the
 * provider only while faServiceRunning is set and logs, rather than rethrows, any exception.
 * Samples sent before onContextCreated finishes, after destroy, or while disabled are dropped
 * without error.
 */
package org.talleto.metrics.framework.adoption;

import com.jfrog.sysconf.SysConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.api.metrics.FeatureAdoptionLabels;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.metrics.framework.MetricsExecutorServiceHelper;
import org.talleto.schedule.TaskService;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.Reloadable;
import org.jfrog.metrics.MetricsHelper;
import org.jfrog.metrics.model.MetricProvider;
import org.jfrog.metrics.model.TrackingSchema;
import org.jfrog.metrics.providers.FeatureAdoptionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation for a usage metric service around {@link FeatureAdoptionProvider}.
 *
 * <p>
 * This initializes the manager and from time to time calls the metric logging process.
 *
 * @see FeatureAdoptionProvider
 */
@Service
@Reloadable(beanClass = FeatureAdoptionService.class, initAfter = TaskService.class)
public class FeatureAdoptionServiceImpl implements FeatureAdoptionService, ContextCreationListener {

    private static final Logger log = LoggerFactory.getLogger(FeatureAdoptionServiceImpl.class);
    /**
     * Logger handed to startAdoption, so the periodic adoption output goes to the USAGE_METRICS
     * channel rather than to this class's logger.
     */
    private static final Logger faLogger = LoggerFactory.getLogger("USAGE_METRICS");

    private static final String SERVICE_NAME = "artifactory";
    static final String FEATURE_ADOPTION_DOMAIN = "adoption";

    static final String ARTIFACTORY_FA_METRICS_INTERVAL = "artifactory.usageMetrics.intervalSecs";
    /**
     * One hour, used when the property is absent, set to zero, or not a number.
     */
    static final Long DEFAULT_FA_METRIC_INTERVAL_SECONDS = 3600L;

    private final MetricsExecutorServiceHelper executorHelper;
    private final FeatureAdoptionProvider provider;
    private final MetricsHelper metricsHelper;

    private ScheduledExecutorService scheduledExecutorService;
    /**
     * Gate read by callProvider: false until onContextCreated has started reporting, and cleared
     * again by destroy.
     */
    private boolean faServiceRunning;

    @Autowired
    FeatureAdoptionServiceImpl(MetricsExecutorServiceHelper executorServiceHelper) {
        executorHelper = executorServiceHelper;
        // The provider exists from construction on, so the track methods can reference it even
        // when reporting never starts; MetricsHelper gets it as its only provider and an empty
        // second list.
        provider = new FeatureAdoptionProvider(SERVICE_NAME);
        List<MetricProvider> providers = new ArrayList<>(1);
        providers.add(provider);

        metricsHelper = new MetricsHelper(providers, Collections.emptyList());
    }

    @Override
    public void onContextCreated() {

        boolean featureAdoptionEnabled = FeatureAdoptionUtils.isFeatureAdoptionEnabled();
        log.info("Usage Metrics Service is enabled: {}", featureAdoptionEnabled);

        // Returns before creating an executor, so in this case destroy finds
        // scheduledExecutorService null and skips shutdown.
        if (!featureAdoptionEnabled) {
            faServiceRunning = false;
            return;
        }

        scheduledExecutorService = executorHelper.createMetricsScheduledExecutorService();
        // The interval is resolved here, at start, so a config change needs a new context creation
        // to take effect.
        metricsHelper.startAdoption(faLogger, initCollectionInterval(ArtifactoryHome.get().getSysConfig()), scheduledExecutorService);
        // Set only after startAdoption returns, so if starting throws, the flag stays false and
        // samples keep being dropped.
        faServiceRunning = true;
        log.info("Usage Metrics service is started and running in the background...");
    }

    @Override
    public void trackAdoption(FeatureAdoptionFeature featureFeature, FeatureAdoptionAction action, boolean success, FeatureAdoptionLabels labels) {
        // Each adoption event counts as one increment of value 1.0 in the "adoption" domain. The
        // sample is built before callProvider's try, so a null feature, action or labels throws to
        // the caller instead of being logged.
        trackIncrease(new TrackingSchema(featureFeature.featureName(), FEATURE_ADOPTION_DOMAIN, action.action(), 1.0, success, labels.labels()));
    }

    @Override
    public void trackIncrease(TrackingSchema sample) {
        callProvider(provider::trackIncrease, sample);
    }

    @Override
    public void trackDecrease(TrackingSchema sample) {
        callProvider(provider::trackDecrease, sample);
    }

    @Override
    public void trackAverage(TrackingSchema sample) {
        callProvider(provider::trackAverage, sample);
    }

    @Override
    public void trackSet(TrackingSchema sample) {
        callProvider(provider::trackSet, sample);
    }

    @Override
    public void trackUnset(TrackingSchema sample) {
        callProvider(provider::trackUnset, sample);
    }

    @Override
    public void destroy() {
        // Cleared before shutdown so that calls arriving during shutdown are no longer forwarded
        // to the provider.
        faServiceRunning = false;
        if (null != scheduledExecutorService) {
            scheduledExecutorService.shutdown();
        }
        log.info("Stopped feature adoption service.");
    }

    private long initCollectionInterval(SysConfig sysConfig) {
        long metricsCollectionIntervalInSecs;
        try {
            // Absent property gives 3600; "600" gives 600; "0" gives 3600, as only zero is
            // replaced; a non-numeric value such as "abc" lands in the catch below.
            long configuredInterval = sysConfig.getLong(ARTIFACTORY_FA_METRICS_INTERVAL, DEFAULT_FA_METRIC_INTERVAL_SECONDS);
            // A configured interval of 0 falls back to the default
            metricsCollectionIntervalInSecs = configuredInterval != 0 ? configuredInterval : DEFAULT_FA_METRIC_INTERVAL_SECONDS;
        } catch (NumberFormatException e) {
            log.warn("Usage Metrics interval configuration is not a number, hence using defaults {} seconds as the interval",
                    DEFAULT_FA_METRIC_INTERVAL_SECONDS);
            // Added exception as last parameter so that it will automatically print the stack trace
            log.debug(
                    String.format(
                            "Exception occurred while reading metrics interval configuration, hence using defaults %d seconds as the interval",
                            DEFAULT_FA_METRIC_INTERVAL_SECONDS), e);
            metricsCollectionIntervalInSecs = DEFAULT_FA_METRIC_INTERVAL_SECONDS;
        }
        return metricsCollectionIntervalInSecs;
    }

    private void callProvider(ConsumerWithThrowsException<TrackingSchema> consumer, TrackingSchema sample) {
        try {
            // When not running, the sample is ignored and nothing is logged.
            if (faServiceRunning) {
                consumer.accept(sample);
            }
        } catch (Exception e) {
            // The error line names only the feature; the exception and its stack trace appear at
            // debug level alone.
            log.error("Error providing feature adoption metrics for {}", sample.getFeatureName());
            log.debug(String.format("Exception occurred when providing feature adoption metrics for %s",
                    sample.getFeatureName()), e);
        }
    }

    /**
     * Lets callProvider accept method references whose targets may throw checked exceptions, which
     * java.util.function.Consumer cannot.
     */
    private interface ConsumerWithThrowsException<T> {
        void accept(T value) throws Exception;
    }

}
