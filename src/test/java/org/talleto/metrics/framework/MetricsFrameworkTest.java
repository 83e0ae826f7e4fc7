/*
 * Starts one program with metrics, usage metrics and federation metrics on, and with a small shell
 * script configured as the log shipper binary. The tests check the open-metrics scrapes,
 * idle-scrape warnings, adoption counters and the shipper's start arguments and environment. They
 * also cover federation metrics, mirror-lag summaries and back-office metric logging. Log output
 * is read through in-memory appenders attached to named loggers. Each test attaches a fresh
 * appender, so it sees only what was logged after that point. Waits for asynchronous work poll
 * every 100 ms for up to two minutes.
 */
package org.talleto.metrics.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import io.micrometer.core.instrument.MeterRegistry;
import org.jfrog.metrics.model.Metric;
import org.jfrog.security.crypto.EncryptionWrapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.metrics.FeatureAdoptionAction;
import org.talleto.api.metrics.FeatureAdoptionAndMetricsLogService;
import org.talleto.api.metrics.FeatureAdoptionFeature;
import org.talleto.federation.DefaultFederatedStatusServiceImpl;
import org.talleto.federation.MirrorInfo;
import org.talleto.federation.MirrorLagInfo;
import org.talleto.metrics.backoffice.ArtifactoryBackofficeMetricLogger;
import org.talleto.metrics.framework.federation.FederationMetricsHelper;
import org.talleto.metrics.framework.federation.FederationMetricsService;
import org.talleto.metrics.framework.federation.providers.MirrorsLagMetricsProvider;
import org.talleto.security.access.AccessService;
import org.talleto.test.TestProgram;

/**
 * The metrics framework of a program started with metrics, usage metrics, federation metrics and
 * a Filebeat stand-in (a script that records how it was started) switched on.
 */
class MetricsFrameworkTest {
    /**
     * Written as the program's master key and also used here to encrypt the shipper password, so
     * the program can decrypt it back.
     */
    static final String MASTER_KEY = "00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff";
    /**
     * Static so the parameterless BeforeAll method can use it; JUnit injects one directory for the
     * class.
     */
    @TempDir
    static File homeDir;
    static TestProgram program;
    static File filebeatOut;

    @BeforeAll
    static void start() {
        // The file the script writes its record to; the shipper test waits for it to appear.
        filebeatOut = new File(homeDir, "filebeat.out");
        program = TestProgram.start(homeDir, etc -> {
            File script = new File(homeDir, "filebeat.sh");
            // The script writes its arguments and the selected environment variables, sorted in
            // the C locale for a stable order, to a temporary file and then renames it, so the
            // test never reads a half-written record.
            write(script, "#!/bin/sh\n{ echo \"args=$*\"; env | grep -E '^(ELASTICSEARCH_|SSL_VERIFICATION_MODE|NODE_ID|ARTIFACTORY_SERVICE_ID)' | LC_ALL=C sort; } > "
                    + filebeatOut + ".tmp && mv " + filebeatOut + ".tmp " + filebeatOut + "\n");
            script.setExecutable(true);
            new File(etc, "security").mkdirs();
            write(new File(etc, "security/master.key"), MASTER_KEY);
            // Metrics are collected every second and the jfrt_shadow provider is excluded; the
            // shipper gets the script as binary, a configuration path under the home directory and
            // the encrypted password.
            write(new File(etc, "system.yaml"), """
                    artifactory:
                      metrics: {enabled: true, intervalSecs: 1, exclude: jfrt_shadow}
                      usageMetrics: {intervalSecs: 1}
                    shared:
                      metrics:
                        filebeat:
                          enabled: true
                          binary: %s
                          configuration: %s/filebeat.yaml
                          elasticsearch: {url: "http://localhost:9200", username: elastic, password: "%s"}
                    """.formatted(script, homeDir, new EncryptionWrapper(MASTER_KEY).encryptIfNeeded("es-secret")));
            // The idle-warning test sleeps 600 ms, past this 500 ms timeout, and the mirror-lag
            // test measures lags against this 1000 ms threshold.
            write(new File(etc, "artifactory.properties"), "artifactory.collectMetricsTimeout=500\n"
                    + "artifactory.federatedMetricsEnabled=true\nartifactory.federatedMetricSyncThresholdTimeMs=1000\n");
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void scrapeJoinsProvidersAndRegistriesAndTheProvidersAreLoggedOnTheInterval() throws Exception {
        // The appender is attached before scraping so the interval logging of provider metrics is
        // captured.
        ListAppender<ILoggingEvent> logged = capture("METRICS");
        // One counter goes to the primary registry and one to the application registry, to show
        // which scrape includes which.
        program.bean(MeterRegistry.class).counter("metrics.test.hits").increment();
        program.context().getBean("applicationMeterRegistry", MeterRegistry.class).counter("metrics.test.app").increment();
        MetricsFacade facade = program.bean(MetricsFacade.class);

        String all = facade.getAllOpenMetrics();
        // The full scrape joins several sources yet must hold exactly one EOF marker, placed at
        // the end.
        assertTrue(all.endsWith("# EOF\n") && all.indexOf("# EOF") == all.lastIndexOf("# EOF"), "one EOF marker, at the end");
        assertTrue(all.contains("jfrt_runtime_heap_maxmemory_bytes " + Runtime.getRuntime().maxMemory()), all);
        assertTrue(all.contains("jfrt_db_connections_max_active 20"), all);
        assertTrue(all.contains("sys_disk_total_bytes"), all);
        assertFalse(all.contains("sys_cpu") || all.contains("jfrt_shadow"), "excluded providers");
        assertTrue(all.contains("metrics_test_hits_total{application=\"Artifactory\"} 1.0"), all);
        assertTrue(all.contains("metrics_test_app_total{application=\"Artifactory\"} 1.0"), all);
        assertTrue(all.contains("logback_events_total"), all);
        // The application scrape carries the provider metrics and the application registry, but
        // neither system disk metrics nor the primary registry's counter.
        String app = facade.getApplicationOpenMetrics();
        assertTrue(app.contains("jfrt_runtime_heap_maxmemory_bytes") && app.contains("metrics_test_app_total"), app);
        assertFalse(app.contains("sys_disk") || app.contains("metrics_test_hits"), app);

        // Provider metrics are logged on the one-second interval, so the log line is awaited.
        waitFor(() -> logged.list.stream().anyMatch(e -> e.getFormattedMessage().contains("jfrt_runtime_heap_freememory_bytes ")));
    }

    @Test
    void anIdleScrapeIsWarnedOfOncePerIdlePeriod() throws Exception {
        ListAppender<ILoggingEvent> warnings = capture(LastUsageMonitor.class.getName());
        MetricsFacade facade = program.bean(MetricsFacade.class);
        // A full scrape just before the check means nothing is idle yet and no warning is given.
        facade.getAllOpenMetrics();
        facade.checkMetricsLastUsage();
        assertEquals(0, count(warnings));
        // After 600 ms idle two checks give a single warning, as each idle period is warned of
        // only once.
        Thread.sleep(600);
        facade.checkMetricsLastUsage();
        facade.checkMetricsLastUsage();
        assertEquals(1, count(warnings));
        // An application scrape is no usage, and this period was already warned of, so the count
        // stays at one.
        facade.getApplicationOpenMetrics();
        facade.checkMetricsLastUsage();
        assertEquals(1, count(warnings), "an application scrape is no usage and the period was told of");
        // A full scrape starts a new period, so the next idle check warns again and the count
        // reaches two.
        facade.getAllOpenMetrics();
        Thread.sleep(600);
        facade.checkMetricsLastUsage();
        assertEquals(2, count(warnings));
    }

    @Test
    void adoptionIsCountedInTheScrapeAndWrittenToTheUsageLog() throws Exception {
        ListAppender<ILoggingEvent> usage = capture("USAGE_METRICS");
        FeatureAdoptionAndMetricsLogService adoption = program.bean(FeatureAdoptionAndMetricsLogService.class);
        // Tracking the same adoption twice yields a counter of 2.0 labelled with feature,
        // operation, repo and success, feature and operation in lower case.
        for (int i = 0; i < 2; i++) {
            adoption.trackAdoptionMetrics(FeatureAdoptionFeature.PUB_REPOSITORY, FeatureAdoptionAction.REGISTERED, true,
                    Map.of("repo", "pub-local"));
        }
        assertTrue(program.bean(MetricsFacade.class).getAllOpenMetrics().contains("artifactory_usage_adoption_total{"
                + "feature=\"pub_repository\",operation=\"registered\",repo=\"pub-local\",success=\"true\"} 2.0"));
        // The usage log is written on its own interval, so the line is awaited.
        waitFor(() -> usage.list.stream().anyMatch(e -> e.getFormattedMessage().contains("feature=\"pub_repository\"")));
    }

    @Test
    void filebeatIsStartedWithTheElasticsearchSettingsAndTheDecryptedPassword() throws Exception {
        // The script writes its record only once the program has started it, so the file is
        // awaited.
        waitFor(filebeatOut::isFile);
        List<String> lines = Files.readAllLines(filebeatOut.toPath());
        // Arguments come first, then the environment sorted by name; the URL gains a trailing
        // slash and the password arrives decrypted.
        assertEquals(List.of("args=-c " + homeDir + "/filebeat.yaml",
                "ARTIFACTORY_SERVICE_ID=" + program.bean(AccessService.class).getArtifactoryServiceId().getFormattedName(),
                "ELASTICSEARCH_PASSWORD=es-secret", "ELASTICSEARCH_URL=http://localhost:9200/",
                "ELASTICSEARCH_USERNAME=elastic", "NODE_ID=" + ContextHelper.get().getServerId(),
                "SSL_VERIFICATION_MODE=full"), lines);
    }

    @Test
    void federationMetricsMeetTheEditionWithoutFederation() throws Exception {
        ListAppender<ILoggingEvent> failures = capture("org.jfrog.metrics.MetricsCollector");
        // In this edition the federation scrape is empty, and the collector logs the provider's
        // failure as an unsupported operation.
        assertEquals("", program.bean(FederationMetricsService.class).getOpenMetrics(false));
        assertTrue(failures.list.stream().anyMatch(e -> e.getFormattedMessage()
                .equals("Metric provider 'jfrt_federation' failed to collect: Unsupported operation: federated")));
    }

    @Test
    void mirrorLagsAreSummedUpAgainstTheThreshold() {
        // Against the 1000 ms threshold, lags of 1500 and 3000 exceed it: two mirrors, both of
        // repository a, so one repository, and a maximum lag of 3000.
        List<MirrorLagInfo> lags = List.of(lag("a", "b1", 500), lag("a", "b2", 1500), lag("a", "b3", 3000));
        // The status service is subclassed so the provider sees this fixed lag list.
        MirrorsLagMetricsProvider provider = new MirrorsLagMetricsProvider(new DefaultFederatedStatusServiceImpl() {
            @Override
            public List<MirrorLagInfo> getMirrorsLag() {
                return lags;
            }
        }, program.bean(FederationMetricsHelper.class));
        List<Metric> metrics = provider.collect();
        // Unlabelled metrics form the summary; labelled ones are emitted per exceeding mirror and
        // carry its remote repository key.
        Map<String, Long> summary = metrics.stream().filter(m -> m.getLabels() == null)
                .collect(Collectors.toMap(Metric::getName, m -> m.getValue().longValue()));
        assertEquals(Map.of("max_lag_ms", 3000L, "num_mirrors_exceeding_lag_threshold", 2L,
                "num_repos_exceeding_lag_threshold", 1L), summary);
        assertEquals(List.of("b2", "b3"), metrics.stream().filter(m -> m.getLabels() != null)
                .map(m -> m.getLabels().get("remote_repo_key")).toList());
    }

    @Test
    void backofficeMetricIsHandedToTheMetricsLoggerAddon() throws Exception {
        // The appender is attached and the level raised to DEBUG before logging so the metric line
        // reaches the list.
        ListAppender<ILoggingEvent> logged = capture(ArtifactoryBackofficeMetricLogger.class.getName());
        ((Logger) LoggerFactory.getLogger(ArtifactoryBackofficeMetricLogger.class)).setLevel(Level.DEBUG);
        program.bean(ArtifactoryBackofficeMetricLogger.class).logMetric(Map.of("package_type", "npm"), "downloads", 3);
        // getFirst throws if nothing was logged.
        String message = logged.list.getFirst().getFormattedMessage();
        assertTrue(message.contains("downloads") && message.contains("package_type=npm") && message.contains("3"), message);
    }

    /**
     * Only the local repository, the remote repository key and the lag vary; the URL and last
     * argument are fixed.
     */
    static MirrorLagInfo lag(String localRepo, String remoteRepo, long lag) {
        return new MirrorLagInfo(new MirrorInfo(localRepo, "http://localhost:1/artifactory", remoteRepo), lag, 0);
    }

    /**
     * Counts only idle warnings, recognised by their message prefix.
     */
    static long count(ListAppender<ILoggingEvent> appender) {
        return appender.list.stream().filter(e -> e.getFormattedMessage().startsWith("Metrics are not collected")).count();
    }

    static ListAppender<ILoggingEvent> capture(String loggerName) {
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        // A copy-on-write list lets logging threads append while the test thread streams over the
        // entries.
        appender.list = new CopyOnWriteArrayList<>();
        appender.start();
        ((Logger) LoggerFactory.getLogger(loggerName)).addAppender(appender);
        return appender;
    }

    /**
     * Polls every 100 ms and fails once two minutes have passed.
     */
    static void waitFor(Supplier<Boolean> condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 120_000;
        while (!condition.get()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(100);
        }
    }

    static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
