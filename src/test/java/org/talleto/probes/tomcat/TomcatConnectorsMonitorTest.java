/*
 * Starts the program with connector monitoring active, a limit of seven threads and a one-second
 * outage probe, then checks the monitors against the program's own HTTP connector. The connector
 * name is built once from the port, in the quoted form the monitors use as keys. Each test that
 * needs traffic sends a real request through the get helper so the connector has something to
 * count. The outage probe is created and destroyed by its test through the context's bean factory.
 */
package org.talleto.probes.tomcat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.talleto.system.load.monitor.OutageSelfProbeImpl;
import org.talleto.system.load.monitor.ProbeResult;
import org.talleto.test.TestProgram;

/**
 * The Tomcat monitors of the started program watch its own connector: the connector monitor reads
 * the connector's thread pool over JMX, the readiness check passes on it, and the outage self-probe
 * reaches its port.
 */
class TomcatConnectorsMonitorTest {
    @TempDir
    static File homeDir;
    private static TestProgram program;
    private static String connectorName;

    @BeforeAll
    static void start() throws IOException {
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), """
                artifactory.connectors.monitor.enabled=true
                artifactory.tomcat.monitor.mode=active
                artifactory.tomcat.connector.maxThreads=7
                artifactory.system.load.outage.probe.interval.seconds=1
                artifactory.system.load.outage.probe.timeout.seconds=5
                """));
        // The name includes the surrounding double quotes. For port 8081, for example, it is
        // "http-nio-8081" inside quotes, matching how the monitors list the connector.
        connectorName = "\"http-nio-" + program.port() + "\"";
    }

    @AfterAll
    static void stop() {
        // program stays null if start failed, and calling close on it would throw a
        // NullPointerException that hides the original error.
        if (program != null) {
            program.close();
        }
    }

    @Test
    void connectorMonitorReportsTheConnectorsThreadPool() throws Exception {
        ConnectorsMonitor monitor = program.bean(ConnectorsMonitor.class);
        assertTrue(monitor.getConnectorNames().contains(connectorName), monitor.getConnectorNames().toString());
        // The processed count before the request is the baseline the loop below waits to pass.
        long processed = monitor.getConnectorMetric(connectorName).orElseThrow().processedCount();
        get("/artifactory/");
        ConnectorMetric metric = monitor.getConnectorMetric(connectorName).orElseThrow();
        // the connector counts a request once its processing ends, which may follow the response
        for (int i = 0; i < 1200 && metric.processedCount() <= processed; i++) {
            Thread.sleep(100);
            metric = monitor.getConnectorMetric(connectorName).orElseThrow();
        }
        // 7 is the maxThreads value written to artifactory.properties; the busy thread count must
        // lie between 0 and that limit.
        assertEquals(7, metric.maxThreads());
        assertTrue(metric.currentThreadsBusy() >= 0 && metric.currentThreadsBusy() <= 7, metric.toString());
        assertTrue(metric.processedCount() > processed, metric.toString());
        assertTrue(monitor.getActiveConnectorsMetrics().stream().anyMatch(m -> m.name().equals(connectorName)));
    }

    @Test
    void tomcatReadinessCheckPasses() throws Exception {
        // assertInstanceOf checks that the bean is the Tomcat readiness monitor and returns it
        // already cast.
        TomcatReadinessMonitor readiness = assertInstanceOf(TomcatReadinessMonitor.class,
                program.bean(ServerReadinessMonitor.class));
        // Readiness is checked both before and after a request, so it holds idle as well as after
        // traffic.
        assertTrue(readiness.isReady());
        get("/artifactory/");
        assertTrue(readiness.isReady());
        assertTrue(readiness.getMetrics().containsKey(connectorName), readiness.getMetrics().toString());
    }

    /**
     * The probe bean is made only with the system load monitor, which needs the scheduler; here the
     * program's bean factory makes it with the program's settings, as the context would.
     */
    @Test
    void outageSelfProbeReachesThePortWithoutOutage() throws Exception {
        AutowireCapableBeanFactory factory = program.context().getAutowireCapableBeanFactory();
        // createBean autowires and initializes the probe with the program's settings. The wait
        // loop below relies on the probe then running by itself at the one-second interval from
        // the properties.
        OutageSelfProbeImpl probe = factory.createBean(OutageSelfProbeImpl.class);
        try {
            long deadline = System.currentTimeMillis() + 120_000;
            // A timestamp of 0 means no probe result exists yet; the loop waits up to 120 s for
            // the first one.
            while (probe.getLatestResult().timestamp() == 0 && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
            ProbeResult result = probe.getLatestResult();
            assertTrue(result.timestamp() > 0, "no probe reached the port");
            assertFalse(result.timedOut());
        } finally {
            // Destroyed in finally so the probe created here does not outlive the test when an
            // assertion fails.
            factory.destroyBean(probe);
        }
    }

    private static void get(String path) throws Exception {
        // A new client is made for each call and the response body and status are ignored; only
        // the request reaching the connector matters.
        HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + program.port() + path))
                .build(), HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Wraps the IOException so the helper can be called inside the start callback lambda.
     */
    private static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
