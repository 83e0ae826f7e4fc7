/*
 * Runs the program against a local HTTP server that serves agent metadata and an agent document.
 * It checks two jobs that the program schedules from its properties file, each on a cron that
 * fires every second. The server, the program and the counters are created once for the whole
 * class. The handlers read metadataSha and bump agentFetches on the server's threads, which is why
 * both are atomic holders. Each test waits through ManualJobRun.awaitRuns until its condition
 * holds.
 */
package org.talleto.repo.remote.interceptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The remote-request jobs that the started program schedules itself: the user-agent fetch and the
 * outbound header audit, both on a cron of every second.
 */
class ScheduledRemoteJobsTest {
    private static final String AGENT_JSON = "{\"agent\":\"TestAgent/2.0\"}";

    @TempDir
    static File homeDir;
    static TestProgram program;
    static HttpServer server;
    /**
     * Read on each /meta request, so the test can change the reported checksum between job runs;
     * before any set, the reply carries the text null.
     */
    static final AtomicReference<String> metadataSha = new AtomicReference<>();
    /**
     * Counts /agent requests so a test can wait for fresh fetches.
     */
    static final AtomicInteger agentFetches = new AtomicInteger();

    @BeforeAll
    static void start() throws IOException {
        // Port 0 lets the system pick a free port, and the base URL is then built from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/meta", exchange -> reply(exchange, "{\"sha\":\"" + metadataSha.get() + "\"}"));
        server.createContext("/agent", exchange -> {
            agentFetches.incrementAndGet();
            reply(exchange, AGENT_JSON);
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        // The properties are written into etc before the program starts; they point both agent
        // URLs at this server and set both jobs' crons to every second.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"), String.join("\n",
                "artifactory.jfrog.user.agent.default.url=DefaultAgent/1.0",
                "artifactory.jfrog.user.agent.download.url=" + base + "/agent",
                "artifactory.jfrog.user.agent.get.metadata.url=" + base + "/meta",
                "artifactory.jfrog.user.agent.url.job.cron=* * * * * ?",
                "artifactory.jfrog.user.agent.for.remote.requests.enabled=true",
                "artifactory.jfrog.user.agent.download.from.remote.enabled=true",
                "artifactory.remoteRepoOutboundHeadersAuditEnabled=true",
                "artifactory.remoteRepoOutboundHeadersAuditCron=* * * * * ?", "")));
    }

    @AfterAll
    static void stop() {
        program.close();
        server.stop(0);
    }

    @Test
    void userAgentJobTakesTheFetchedAgentOnlyWhenItsChecksumMatches() throws Exception {
        JFrogUserAgentService service = program.bean(JFrogUserAgentService.class);
        metadataSha.set("0000000000000000000000000000000000000000");
        int fetches = agentFetches.get();
        // Requiring two fetches beyond the snapshot, not one, keeps a run that was already in
        // progress when the checksum was set from ending the wait on its own.
        ManualJobRun.awaitRuns(program, JFrogUserAgentURLJob.class, () -> agentFetches.get() > fetches + 1);
        // The assertion expects the fetched agent to be refused under this checksum, so the
        // default from the properties stays in use.
        assertEquals("DefaultAgent/1.0", service.getUserAgent());

        // Now the metadata carries the service's own checksum of the served body, so a later run
        // is expected to adopt TestAgent/2.0.
        metadataSha.set(service.calculateSha1FromResponseBody(AGENT_JSON));
        ManualJobRun.awaitRuns(program, JFrogUserAgentURLJob.class,
                () -> "TestAgent/2.0".equals(service.getUserAgent()));
    }

    @Test
    void outboundHeaderAuditJobLogsTheRecordedHeaderNames() throws Exception {
        Logger logger = (Logger) LoggerFactory.getLogger(RemoteRepoOutboundHeaderAuditServiceImpl.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try {
            BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
            response.addHeader("X-Upstream-Trace", "1");
            // One recorded response with one header, so the job's log line is expected to report a
            // single distinct name.
            program.bean(RemoteRepoOutboundHeaderAuditService.class).record("npm-remote", "https://upstream", response);
            ManualJobRun.awaitRuns(program, RemoteRepoOutboundHeaderAuditJob.class, () -> logged(appender).stream()
                    .anyMatch(event -> event.getFormattedMessage().contains(
                            "repoKey=npm-remote repoUrl=https://upstream distinctHeaderNames=1 headers=[X-Upstream-Trace]")));
        } finally {
            // Detaching in finally keeps the appender off the shared logger for later tests, even
            // when the wait fails.
            logger.detachAppender(appender);
        }
    }

    private static void reply(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static List<ILoggingEvent> logged(ListAppender<ILoggingEvent> appender) {
        // Logback appends while holding the appender's lock, so copying under the same lock avoids
        // reading the list while the job thread adds to it.
        synchronized (appender) {
            return List.copyOf(appender.list);
        }
    }

    private static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            // Wrapped unchecked so the call can sit inside the setup lambda given to
            // TestProgram.start.
            throw new IllegalStateException(e);
        }
    }
}
