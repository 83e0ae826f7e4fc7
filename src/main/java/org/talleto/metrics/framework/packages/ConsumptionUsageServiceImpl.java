/*
 * Starts scheduled collection of package consumption and package count metrics once the
 * application context is created, if the consumption usage setting is on. `onContextCreated`
 * builds two providers, one from the addons manager and one from the storage summary service, and
 * hands them to a `MetricsHelper`. It then starts a collector that writes to the
 * `CONSUMPTION_USAGE` logger at the configured interval, and applies the line-break setting. The
 * injected collaborators must be set before the context callback. `destroy` stops the executor
 * that the callback created.
 */
package org.talleto.metrics.framework.packages;

import com.jfrog.sysconf.SysConfig;

import java.util.Collections;
import java.util.concurrent.ScheduledExecutorService;

import lombok.extern.slf4j.Slf4j;

import org.talleto.addon.AddonsManager;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.metrics.framework.MetricsExecutorServiceHelper;
import org.talleto.metrics.framework.providers.PackageConsumptionMetricProvider;
import org.talleto.metrics.framework.providers.PackageCountMetricProvider;
import org.talleto.schedule.TaskService;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.Reloadable;
import org.talleto.storage.StorageSummaryService;
import org.javers.common.collections.Lists;
import org.jfrog.metrics.MetricsCollector;
import org.jfrog.metrics.MetricsHelper;
import org.jfrog.metrics.model.MetricProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Slf4j
@Service
@Reloadable(beanClass = ConsumptionUsageService.class, initAfter = {TaskService.class})
public class ConsumptionUsageServiceImpl implements ConsumptionUsageService,
        ContextCreationListener {

    // This category logger is passed to `start`, so the collector's periodic output goes to it and
    // not to the class logger.
    private static final Logger faLogger = LoggerFactory.getLogger("CONSUMPTION_USAGE");
    private MetricsExecutorServiceHelper executorHelper;
    // Both this field and `metricsCollector` stay null until `onContextCreated` runs with the
    // setting enabled; `destroy` relies on that null check.
    private ScheduledExecutorService scheduledExecutorService;
    private MetricsCollector metricsCollector;
    @Autowired
    public void setExecutorHelper(MetricsExecutorServiceHelper executorHelper) {
        this.executorHelper = executorHelper;
    }
    private AddonsManager addonsManager;
    private StorageSummaryService storageSummaryService;

    @Autowired
    public void setAddonsManager(AddonsManager addonsManager) {
        this.addonsManager = addonsManager;
    }

    @Autowired
    public void setStorageSummaryService(StorageSummaryService storageSummaryService) {
        this.storageSummaryService = storageSummaryService;
    }

    @Override
    public void onContextCreated() {
        // Returning here creates no executor, so a later `destroy` only logs.
        if (!isPackageUsageMetricsEnabled()) {
            log.info("Consumption usage service is disabled");
            return;
        }

        MetricProvider packageConsumptionMetricProvider =
                new PackageConsumptionMetricProvider(addonsManager);
        MetricProvider packageCountMetricProvider =
                new PackageCountMetricProvider(storageSummaryService);



        MetricsHelper metricsHelper = new MetricsHelper(
                Lists.asList(packageConsumptionMetricProvider, packageCountMetricProvider),
                Collections.emptyList());

        // The interval is read once, at context creation, so later changes to the constant do not
        // reschedule the running collector.
        long interval = ConstantValues.consumptionUsageMetricsCollectorIntervalSeconds.getLong();
        log.info("Scheduled consumption usage metrics collector to run every {} seconds",
                interval);

        // The helper creates the executor, but this service keeps it and is the one that shuts it
        // down in `destroy`.
        scheduledExecutorService = this.executorHelper.createMetricsScheduledExecutorService();
        metricsCollector = metricsHelper.start(faLogger, null, interval,
                scheduledExecutorService);

        // This must come after `start`, because it dereferences `metricsCollector`, which is
        // assigned only by that call.
        setLineBreakConfig();
    }

    private void setLineBreakConfig()
    {
        // The default is true, so the collector is changed only when the system config explicitly
        // sets this key to false.
        boolean platformDependantLineBreak = getArtifactorySystemConfigField(
                "artifactory.metrics.logging.lineBreaks.platformDependant", true);
        if (!platformDependantLineBreak) {
            metricsCollector.setPlatformDependentLineBreak(false);
            log.info("Config for platformDependantLineBreak set in consumption usage metricsCollector");
        }
    }

    @Override
    public void destroy() {
        if (null != scheduledExecutorService) {
            scheduledExecutorService.shutdown();
        }
        log.info("Stopped consumption usage service");
    }

    // Package-private, and read on every call; `onContextCreated` consults it once.
    boolean isPackageUsageMetricsEnabled() {
        return ConstantValues.consumptionUsageMetricsEnabled.getBoolean();
    }

    // Reads from the current home's `SysConfig` and passes `defaultValue` through to its
    // `getBoolean`.
    private static boolean getArtifactorySystemConfigField(String fieldName, boolean defaultValue) {
        ArtifactoryHome artifactoryHome = ArtifactoryHome.get();
        SysConfig sysConfig = artifactoryHome.getSysConfig();
        return sysConfig.getBoolean(fieldName, defaultValue);
    }
}
