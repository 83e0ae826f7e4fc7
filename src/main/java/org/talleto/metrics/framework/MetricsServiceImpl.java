/*
 * Runs the metrics framework once the application context exists. When it is enabled by system
 * config or by the metricsEnabled constant, it merges predefined, injected and feature-adoption
 * providers and logs duplicate provider names. It then starts a MetricsHelper that writes on a
 * schedule to the METRICS and METRICS_EVENTS loggers, and it can also launch an external Filebeat
 * process configured through environment variables. getOpenMetrics appends the output of the
 * OpenMetricsWriter beans to the collector's text, and trackAdoption feeds the shared
 * FeatureAdoptionProvider. destroy stops the process and the executor and clears the running flag
 * that trackAdoption checks.
 */
package org.talleto.metrics.framework;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;
import com.jfrog.sysconf.SysConfig;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.ConstantValues;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.schedule.TaskService;
import org.talleto.security.access.AccessService;
import org.talleto.spring.ContextCreationListener;
import org.talleto.spring.Reloadable;
import org.jfrog.client.util.PathUtils;
import org.jfrog.metrics.MetricsCollector;
import org.jfrog.metrics.MetricsHelper;
import org.jfrog.metrics.model.MetricProvider;
import org.jfrog.metrics.model.Providers;
import org.jfrog.metrics.model.TrackingSchema;
import org.jfrog.metrics.providers.FeatureAdoptionProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@Reloadable(beanClass = MetricsService.class, initAfter = {TaskService.class})
public class MetricsServiceImpl implements ContextCreationListener, MetricsService {
    private static final Logger log = LoggerFactory.getLogger(MetricsServiceImpl.class);
    // Collected metrics and metric events go to these named loggers, which are handed to
    // MetricsHelper.start.
    private static final Logger metricsLogger = LoggerFactory.getLogger("METRICS");
    private static final Logger metricEventsLogger = LoggerFactory.getLogger("METRICS_EVENTS");
    public static final String ARTIFACTORY_METRICS_ENABLED = "artifactory.metrics.enabled";
    private static final String ARTIFACTORY_METRICS_EXCLUDE = "artifactory.metrics.exclude";
    private static final String ARTIFACTORY_METRICS_INTERVAL = "artifactory.metrics.intervalSecs";
    private static final String METRICS_ELASTICSEARCH_URL = "shared.metrics.filebeat.elasticsearch.url";
    private static final String METRICS_ELASTICSEARCH_USERNAME = "shared.metrics.filebeat.elasticsearch.username";
    private static final String METRICS_ELASTICSEARCH_CREDENTIAL = "shared.metrics.filebeat.elasticsearch.password";
    private static final String METRICS_FILEBEAT_SSL_VERIFICATION_MODE = "shared.metrics.filebeat.elasticsearch.ssl.verification_mode";
    private static final String METRICS_FILEBEAT_BINARY = "shared.metrics.filebeat.binary";
    private static final String METRICS_FILEBEAT_CONFIGURATION = "shared.metrics.filebeat.configuration";
    private static final String METRICS_FILEBEAT_LOG_TO_FILES = "shared.metrics.filebeat.log.enabled";
    private static final String METRICS_FILEBEAT_LOG_LEVEL = "shared.metrics.filebeat.log.level";
    private static final String METRICS_FILEBEAT_LOG_PATH = "shared.metrics.filebeat.log.path";
    private static final String METRICS_FILEBEAT_LOG_KEEPFILES = "shared.metrics.filebeat.log.keepfiles";
    private static final String METRICS_FILEBEAT_ENABLED = "shared.metrics.filebeat.enabled";
    public static final String METRICS_PLATFORM_DEPENDANT_LINE_BREAKS = "artifactory.metrics.logging.lineBreaks.platformDependant";

    private static final String ES_USERNAME_DEFAULT = "admin";
    private static final String ES_CREDENTIAL_DEFAULT = "password";
    private static final String APP_THIRD_PARTY_FILEBEAT = "app/third-party/filebeat/";
    // Both of these relative paths are resolved against the home directory to build the default
    // Filebeat binary and configuration locations.
    private static final String FILEBEAT_YAML = "var/etc/";

    private final AccessService accessService;
    private ScheduledExecutorService scheduledExecutorService;
    // Set to true only at the end of startMetricsHelper and back to false by destroy;
    // trackAdoption drops calls while it is false.
    private boolean metricServiceRunning;
    // Null unless Filebeat was enabled and its launch did not fail.
    private Process filebeatProcess;
    private MetricsCollector metricsCollector;
    // Always appended to the configured exclusion list, so these providers are excluded even when
    // nothing is configured.
    private static final String EXCLUDED_METRICS = "sys_memory,sys_cpu";
    private final MetricsExecutorServiceHelper executorHelper;
    private final List<MetricProvider> metricProviders;
    private final FeatureAdoptionProvider featureAdoptionProvider;
    // Run in list order after the collector output on every getOpenMetrics call.
    private final List<OpenMetricsWriter> additionalWriters;
    // Initial capacity for the next additional-metrics buffer, reset to the length of the last
    // output so repeated scrapes start near the right size.
    private volatile int metricsBufferSize = 16;

    @Autowired
    public MetricsServiceImpl(AccessService accessService,
            MetricsExecutorServiceHelper executorHelper,
            List<MetricProvider> metricProviders,
            List<OpenMetricsWriter> additionalWriters) {
        this.accessService = accessService;
        this.executorHelper = executorHelper;
        this.metricProviders = metricProviders;
        // One adoption provider instance is both registered with the collector and used by
        // trackAdoption, so tracked counts show up in the collected metrics.
        featureAdoptionProvider = new FeatureAdoptionProvider("artifactory");
        // List.copyOf also rejects a null writer with a NullPointerException.
        this.additionalWriters = List.copyOf(additionalWriters);
    }

    // When metrics are disabled nothing is started, so the executor, the collector and the running
    // flag all stay unset.
    @Override
    public void onContextCreated() {
        ArtifactoryHome artifactoryHome = ArtifactoryHome.get();
        SysConfig sysConfig = artifactoryHome.getSysConfig();
        boolean metricsEnabled = isMetricsEnabled(sysConfig);
        log.info("Metric Framework Service is enabled: {}", metricsEnabled);
        if (!metricsEnabled) {
            return;
        }
        List<MetricProvider> providers = Providers.getPredefinedProviders(artifactoryHome.getVarDir().getAbsolutePath());
        // The order is predefined, then injected, then the adoption provider, and validate only
        // logs duplicate names among them.
        providers.addAll(metricProviders);
        providers.add(featureAdoptionProvider);
        startMetricsHelper(sysConfig, providers);

        // Filebeat is started only after collection is running, and it defaults to off.
        boolean pushMetricsToFilebeat = sysConfig.getBoolean(METRICS_FILEBEAT_ENABLED, false);
        if (pushMetricsToFilebeat) {
            log.debug("Pushing metrics to Filebeat is enabled");
            // Stays null when the URL, binary or configuration is missing or the launch throws.
            filebeatProcess = startFilebeat(artifactoryHome, sysConfig);
        } else {
            log.debug("Filebeat is not enabled, hence ignoring to start Filebeat.");
        }
    }

    private void startMetricsHelper(SysConfig sysConfig, List<MetricProvider> metricProviders) {
        // A fresh executor is created per start, and destroy shuts it down.
        this.scheduledExecutorService = executorHelper.createMetricsScheduledExecutorService();
        List<String> excludedProvidersList = excludedProviders(sysConfig);
        validate(metricProviders);
        MetricsHelper mHelper = new MetricsHelper(metricProviders, excludedProvidersList);
        log.debug("Final metric providers list in Artifactory, {}", mHelper.getProviders());
        // The interval is in seconds; 60 is used when the key is absent or, through the catch
        // below, not a number.
        long interval = 60;
        try {
            interval = sysConfig.getLong(ARTIFACTORY_METRICS_INTERVAL, 60);
        } catch (NumberFormatException e) {
            log.warn("Metrics interval configuration is not a number, hence using defaults 60 seconds as the interval");
            log.debug("Exception occurred while reading metrics interval configuration, hence using defaults 60 seconds as the interval", e);
        }
        // The returned collector is kept for getOpenMetrics and for the line-break setting.
        this.metricsCollector = mHelper.start(metricsLogger, metricEventsLogger,
                interval, scheduledExecutorService);
        // Must run after start, because it configures the collector that start returns.
        setLineBreakConfig(sysConfig);
        this.metricServiceRunning = true;
        log.info("Metric Framework service is started and is running in background...");
    }

    // Groups provider classes by provider name and reports any name with more than one class. For
    // example, two providers both named "jvm" give one error listing both classes, and both still
    // reach MetricsHelper.
    private void validate(List<MetricProvider> metricProviders) {
        ListMultimap<String, Class<? extends MetricProvider>> validationMap = ArrayListMultimap.create();

        for (MetricProvider metricProvider : metricProviders) {
            validationMap.put(
                    metricProvider.getName(),
                    metricProvider.getClass());
        }

        validationMap.asMap().forEach((key, collection) -> {
            if (collection.size() > 1) {
                printValidationErrorMessage(key, collection);
            }
        });

    }

    // Logs only, so a duplicate name never stops startup.
    void printValidationErrorMessage(String key, Collection<Class<? extends MetricProvider>> collection) {
        log.error("Potential data loss! Found more than 1 metric provider for the same name '{}'\nproviders:{}", key, collection);
    }

    private void setLineBreakConfig(SysConfig sysConfig) {
        // Only an explicit false changes the collector; true leaves it as MetricsHelper created
        // it.
        boolean platformDependantLineBreak = sysConfig.getBoolean(METRICS_PLATFORM_DEPENDANT_LINE_BREAKS, true);
        log.info("platformDependantLineBreak set config : {}", platformDependantLineBreak);
        if (!platformDependantLineBreak) {
            metricsCollector.setPlatformDependentLineBreak(false);
            log.info("Config for platformDependantLineBreak set in metricsCollector");

        }
    }

    private List<String> excludedProviders(SysConfig sysConfig) {
        // Example: "a,b" becomes "a,b," then "a,b,sys_memory,sys_cpu", which gives four names. An
        // empty setting gives just the two built-in names, and "a," keeps its own comma so no
        // empty entry appears. Entries are not trimmed.
        String excludedProvidersStr = sysConfig.get(ARTIFACTORY_METRICS_EXCLUDE, "");
        if (StringUtils.isNotEmpty(excludedProvidersStr) && !excludedProvidersStr.endsWith(",")) {
            excludedProvidersStr += ",";
        }
        excludedProvidersStr += EXCLUDED_METRICS;
        List<String> excludedProvidersList = Stream.of(excludedProvidersStr.split(",")).toList();
        log.debug("Excluded metrics in Artifactory: {}", excludedProvidersList);
        return excludedProvidersList;
    }

    private boolean isMetricsEnabled(SysConfig sysConfig) {
        // Either the system-config key or the metricsEnabled constant is enough, and
        // getOpenMetrics re-evaluates this on every call.
        return sysConfig.getBoolean(ARTIFACTORY_METRICS_ENABLED, false) || ConstantValues.metricsEnabled.getBoolean();
    }

    private Map<String, String> getEnvVarsForFilebeat(ArtifactoryHome artifactoryHome, SysConfig sysConfig) {
        String elasticsearchURL = getESUrlFromSysConfig(sysConfig);
        // A blank URL returns null, which startFilebeat treats as "do not launch".
        if (StringUtils.isBlank(elasticsearchURL)) {
            log.warn("Elasticsearch Url is not available in system.yaml, hence not starting Filebeat.");
            return null;
        } else {
            Map<String, String> envVars = new HashMap<>();
            envVars.put("METRICS_LOG_ENABLED", "true");
            // startFilebeat adds these variables to the launched process's environment.
            envVars.put("NODE_ID", ContextHelper.get().getServerId());
            envVars.put("ARTIFACTORY_SERVICE_ID", accessService.getArtifactoryServiceId().getFormattedName());
            envVars.put("ELASTICSEARCH_URL", elasticsearchURL);
            envVars.put("ELASTICSEARCH_USERNAME", sysConfig.get(METRICS_ELASTICSEARCH_USERNAME, ES_USERNAME_DEFAULT));
            // The configured password goes through the master encryption wrapper's
            // decryptIfNeeded, and the decrypted value is placed in the environment.
            envVars.put("ELASTICSEARCH_PASSWORD", artifactoryHome.getMasterEncryptionWrapper().decryptIfNeeded(
                    sysConfig.get(METRICS_ELASTICSEARCH_CREDENTIAL, ES_CREDENTIAL_DEFAULT)).getDecryptedData());
            envVars.put("FILEBEAT_LOG_LEVEL", sysConfig.get(METRICS_FILEBEAT_LOG_LEVEL, "info"));
            envVars.put("FILEBEAT_LOG_PATH", sysConfig.get(METRICS_FILEBEAT_LOG_PATH, ""));
            envVars.put("FILEBEAT_LOG_TOFILES", Boolean.toString(sysConfig.getBoolean(METRICS_FILEBEAT_LOG_TO_FILES, false)));
            envVars.put("FILEBEAT_LOG_KEEPFILES", sysConfig.get(METRICS_FILEBEAT_LOG_KEEPFILES, "2"));
            envVars.put("ARTIFACTORY_HOME", artifactoryHome.getHomeDir().getAbsolutePath());

            String verificationModeInConfig = sysConfig.get(METRICS_FILEBEAT_SSL_VERIFICATION_MODE, "");
            log.debug("VerificationMode as set in config : {}", verificationModeInConfig);
            // Unset verification mode falls back to full certificate verification
            String verificationMode = Objects.equals(verificationModeInConfig, "") ? "full" : verificationModeInConfig;
            log.debug("VerificationMode resolved as : {}", verificationMode);
            // Any non-empty value is passed on unchanged, without checking it against known modes.
            envVars.put("SSL_VERIFICATION_MODE", verificationMode);
            return envVars;
        }
    }

    // Unlike getFilebeatStartCommand, which checks the raw setting, this URL goes through
    // PathUtils.addTrailingSlash, and a missing key yields null.
    @Nullable
    String getESUrlFromSysConfig(SysConfig sysConfig) {

        return sysConfig.get(METRICS_ELASTICSEARCH_URL).map(PathUtils::addTrailingSlash).orElse(null);
    }

    Process startFilebeat(ArtifactoryHome artifactoryHome, SysConfig sysConfig) {
        Process process = null;
        // Both the command and the environment must be non-null; if either is missing, the launch
        // is skipped and null is returned.
        String startCommand = getFilebeatStartCommand(artifactoryHome, sysConfig);
        Map<String, String> env = getEnvVarsForFilebeat(artifactoryHome, sysConfig);
        if (null != env && null != startCommand) {
            try {
                // The whole command string runs through bash -c, with the entries added on top of
                // the environment the builder inherits from this process.
                ProcessBuilder builder = new ProcessBuilder("bash", "-c", startCommand, "&");
                builder.environment().putAll(env);
                log.debug("Starting Filebeat.. {}", startCommand);
                // The child process is not waited on; it keeps running until destroy calls
                // Process.destroy.
                process = builder.start();
                log.debug("Filebeat started successfully.");
            } catch (IOException e) {
                // A launch failure is logged and not rethrown, so metrics collection continues
                // without Filebeat.
                log.warn("Unable to start Filebeat, hence metrics may not be available in JFrog Mission Control.", e);
            }
        }

        return process;
    }

    @Nullable
    private String getFilebeatStartCommand(ArtifactoryHome artifactoryHome, SysConfig sysConfig) {
        String fileBeatBinary = SystemUtils.IS_OS_WINDOWS ? "filebeat.exe" : "filebeat";
        // The defaults are home/var/etc/filebeat.yaml and home/app/third-party/filebeat/filebeat
        // (filebeat.exe on Windows), and each can be overridden in system config.
        String filebeatYamlPath = new File(artifactoryHome.getHomeDir(), FILEBEAT_YAML + "filebeat.yaml").getAbsolutePath();
        String filebeatBinaryPath = new File(artifactoryHome.getHomeDir(), APP_THIRD_PARTY_FILEBEAT + fileBeatBinary).getAbsolutePath();
        String elasticsearchURL = sysConfig.get(METRICS_ELASTICSEARCH_URL, "");
        if (elasticsearchURL.isEmpty()) {
            log.warn("Elasticsearch Url is empty, hence not starting Filebeat.");
            return null;
        }
        String binary = sysConfig.get(METRICS_FILEBEAT_BINARY, filebeatBinaryPath);
        String configurationPath = sysConfig.get(METRICS_FILEBEAT_CONFIGURATION, filebeatYamlPath);
        // An explicitly empty binary or configuration setting stops the launch.
        if (binary.isEmpty() || configurationPath.isEmpty()) {
            log.warn("Binary and configuration for Filebeat are empty, hence not starting Filebeat. Please set in system.yaml");
            return null;
        }
        // Example result: "home/app/third-party/filebeat/filebeat -c home/var/etc/filebeat.yaml".
        return binary + " -c " + configurationPath;

    }

    @Override
    public void destroy() {
        // The null checks cover the disabled case, in which onContextCreated started neither the
        // process nor the executor.
        if (null != filebeatProcess) {
            filebeatProcess.destroy();
        }
        if (null != scheduledExecutorService) {
            // Periodic collection stops being scheduled, and shutdown does not wait for a run
            // already in progress.
            scheduledExecutorService.shutdown();
        }
        this.metricServiceRunning = false;
        log.info("Stopped metric service.");
    }

    @Override
    public void trackAdoption(String feature, String operation, boolean success, Map<String, String> extraLabels) {
        // Calls made before startup, after destroy, or with metrics disabled are dropped.
        if (!metricServiceRunning) {
            log.trace("Metrics service is not running. Ignoring the track adoption call...");
            return;
        }
        try {
            log.trace("Logging adoption to metrics: {}, {}", feature, operation);
            // Each call counts one increment (1.0) under the literal "adoption" for the feature
            // and operation, with the success flag and the extra labels attached.
            featureAdoptionProvider.trackIncrease(new TrackingSchema(feature,"adoption", operation,
                    1.0, success, extraLabels));
        } catch (Exception e) {
            // Any exception is logged and never thrown to the caller, so tracking cannot break the
            // operation being tracked.
            log.error("Error providing adoption metrics for {}", feature);
            log.debug(String.format("Exception occurred when providing adoption metrics for %s", feature),e);
        }
    }

    @Override
    public boolean isMetricServiceRunning() {
        return metricServiceRunning;
    }

    @Override
    public @Nonnull String getOpenMetrics(boolean applicationMetricsOnly) {
        // Read on every call, so disabling metrics in system config makes this method return an
        // empty string.
        boolean metricsEnabled = isMetricsEnabled(ArtifactoryHome.get().getSysConfig());
        if (!metricsEnabled) {
            return "";
        }
        String metrics = metricsCollector.openMetricsCollect(applicationMetricsOnly);
        if (!additionalWriters.isEmpty()) {
            // Built only when writers exist and sized from the previous scrape; for example, a
            // 2,000-character result makes the next buffer start at 2,000.
            StringWriter writer = new StringWriter(metricsBufferSize);
            writeAdditionalMetrics(writer, applicationMetricsOnly);
            metricsBufferSize = writer.getBuffer().length();
            // The writer output follows the collector text with no separator added.
            metrics += writer.toString();
        }
        return metrics;
    }

    // Runs each writer in turn against the shared buffer, recording the buffer length first so
    // that a failing writer's partial output can be cut off. Example: if the buffer holds 500
    // characters and a writer throws after writing 40, the length is reset to 500 and the next
    // writer still runs.
    protected void writeAdditionalMetrics(StringWriter target, boolean applicationMetricsOnly) {
        for (OpenMetricsWriter writer : additionalWriters) {
            int offset = target.getBuffer().length();
            // Only IOException is caught; a runtime exception from a writer propagates out of
            // getOpenMetrics.
            try {
                writer.write(target, applicationMetricsOnly);
            } catch (IOException error) {
                log.error("{} writer failed writing additional metrics", writer.getClass().getName(), error);
                // drop whatever the failed writer had partially written
                target.getBuffer().setLength(offset);
            }
        }
    }
}
