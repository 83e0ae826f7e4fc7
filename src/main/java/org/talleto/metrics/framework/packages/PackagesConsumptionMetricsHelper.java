/*
 * Turns per-package-type usage counters into `Metric` objects and appends them to a list the
 * caller supplies. The four action collectors walk a map of counters from `PackageUsageCounter`,
 * skip zero entries and read each value with `getAndSet(0)`, so every call reports only what
 * accumulated since the previous call. For example, a download counter at 5 yields one metric of
 * value 5 labelled `action_type=download` and resets to 0; if nothing new arrives, the next call
 * adds nothing for that type. The count collector reports absolute gauges without resetting
 * anything.
 */
package org.talleto.metrics.framework.packages;

import java.util.List;
import java.util.Map;

import lombok.experimental.UtilityClass;

import org.talleto.addon.analytics.PackageUsageCounter;
import org.jfrog.metrics.model.Metric;

@UtilityClass
public final class PackagesConsumptionMetricsHelper {

    /**
     * These are the label keys attached to every metric built here.
     */
    public static final String PACKAGE_TYPE = "package_type";

    public static final String ACTION_TYPE = "action_type";

    /**
     * These are the values of the `ACTION_TYPE` label, one for each collector method.
     */
    public static final String ACTION_DOWNLOAD = "download";

    public static final String ACTION_UPLOAD = "upload";

    public static final String ACTION_REDIRECT = "redirect";

    public static final String ACTION_HEAD = "head";

    public static void collectPackagesDownloadMetrics(List<Metric> metrics, PackageUsageCounter packageUsageData) {
        packageUsageData.getSuccessfulPackagesDownloads().forEach((repoType, value) -> {
            // Zero counters are skipped, so types with no activity emit no metric at all.
            if (value.get() == 0) {
                return;
            }
            Metric metric = Metric.builder()
                    .name("")
                    .description("Successful packages downloads per type")
                    .value(value.getAndSet(0))
                    .labels(Map.of(PACKAGE_TYPE, repoType.getType(), ACTION_TYPE, ACTION_DOWNLOAD))
                    .type(Metric.MetricType.COUNT_COUNTER)
                    .build();
            metrics.add(metric);
        });
    }

    /**
     * Follows the same read-and-reset pattern as downloads, using the uploads map and the `upload`
     * action label.
     */
    public static void collectPackagesUploadMetrics(List<Metric> metrics, PackageUsageCounter packageUsageData) {
        packageUsageData.getSuccessfulPackagesUploads().forEach((repoType, value) -> {
            if (value.get() == 0) {
                return;
            }
            Metric metric = Metric.builder()
                    .name("")
                    .description("Successful packages uploads per type")
                    .value(value.getAndSet(0))
                    .labels(Map.of(PACKAGE_TYPE, repoType.getType(), ACTION_TYPE, ACTION_UPLOAD))
                    .type(Metric.MetricType.COUNT_COUNTER)
                    .build();
            metrics.add(metric);
        });
    }

    /**
     * Reads the redirected-downloads map and labels the results with the `redirect` action.
     */
    public static void collectPackagesRedirectMetrics(List<Metric> metrics, PackageUsageCounter packageUsageData) {
        packageUsageData.getRedirectedPackagesDownloads().forEach((repoType, value) -> {
            if (value.get() == 0) {
                return;
            }
            Metric metric = Metric.builder()
                    .name("")
                    .description("Successful packages redirects per type")
                    .value(value.getAndSet(0))
                    .labels(Map.of(PACKAGE_TYPE, repoType.getType(), ACTION_TYPE, ACTION_REDIRECT))
                    .type(Metric.MetricType.COUNT_COUNTER)
                    .build();
            metrics.add(metric);
        });
    }

    /**
     * Unlike the other action collectors, this one labels the package type with `getConfigName()`
     * rather than `getType()`.
     */
    public static void collectPackagesHeadRequestsMetrics(List<Metric> metrics, PackageUsageCounter packageUsageData) {
        packageUsageData.getSuccessfulPackagesHeadRequests().forEach((repoType, value) -> {
            if (value.get() == 0) {
                return;
            }
            Metric metric = Metric.builder()
                    .name("")
                    .description("Successful packages head requests per type")
                    .value(value.getAndSet(0))
                    .labels(Map.of(PACKAGE_TYPE, repoType.getConfigName(), ACTION_TYPE, ACTION_HEAD))
                    .type(Metric.MetricType.COUNT_COUNTER)
                    .build();
            metrics.add(metric);
        });
    }

    /**
     * Takes a plain map of counts, reads it without changing it, and emits `GAUGE` metrics. The
     * type key is lower-cased, so a `Maven` entry is labelled `maven`.
     */
    public static void collectPackagesCountMetrics(List<Metric> metrics, Map<String, Long> repoTypeToFilesCount) {
        repoTypeToFilesCount.forEach((type, filesCount) -> {
            if (filesCount == 0L) {
                return;
            }
            Metric metric = Metric.builder()
                    .name("")
                    .description("Packages count per type")
                    .value(filesCount)
                    .labels(Map.of(PACKAGE_TYPE, type.toLowerCase()))
                    .type(Metric.MetricType.GAUGE)
                    .build();
            metrics.add(metric);
        });
    }
}
