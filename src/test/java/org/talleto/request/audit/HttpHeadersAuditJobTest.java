/*
 * Starts a program whose properties switch the header audit on, with a Quartz cron that fires
 * every second. The test then feeds the audit service one proxied servlet request that offers
 * three header names, two of which differ only in case. A logback list appender on the service's
 * logger captures the log lines, and the test waits through the job runner until one matches. The
 * expected message accepts both orders of the two names, so the test does not depend on set
 * ordering.
 */
package org.talleto.request.audit;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.LoggerFactory;
import org.talleto.test.ManualJobRun;
import org.talleto.test.TestProgram;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

/**
 * With the audit on, the program schedules the header-name audit job on its cron, and each run logs
 * the distinct, lower-cased header names recorded so far.
 */
class HttpHeadersAuditJobTest {

    @Test
    void auditJobLogsTheDistinctHeaderNamesOnItsCron(@TempDir File homeDir) throws Exception {
        // The cast holds only when logback backs SLF4J at test time. The appender has to be
        // started before it records events.
        Logger logger = (Logger) LoggerFactory.getLogger(HttpHeadersAuditServiceImpl.class);
        ListAppender<ILoggingEvent> appender = new ListAppender<>();
        appender.start();
        logger.addAppender(appender);
        try (TestProgram program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.httpHeadersAuditEnabled=true\nartifactory.httpHeadersAuditCron=* * * * * ?\n"))) {
            // The proxy answers getHeaderNames and returns null for every other call; that is all
            // the request gives recordHeaderNames.
            HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) ->
                            method.getName().equals("getHeaderNames") ?
                                    Collections.enumeration(List.of("X-Trace-Id", "x-trace-id", "Accept")) : null);
            program.bean(HttpHeadersAuditService.class).recordHeaderNames(request);
            // The condition scans a fresh snapshot of the captured events on each check, looking
            // for the audit line with either order of names.
            ManualJobRun.awaitRuns(program, HttpHeadersAuditJob.class, () -> logged(appender).stream().anyMatch(event ->
                    event.getFormattedMessage().matches("HTTP headers audit: distinct header names observed: "
                            + "\\[(x-trace-id, accept|accept, x-trace-id)]")));
        } finally {
            // Detaching in finally keeps this appender off the shared logger even when the wait
            // fails.
            logger.detachAppender(appender);
        }
    }

    private static List<ILoggingEvent> logged(ListAppender<ILoggingEvent> appender) {
        // Logback's AppenderBase synchronizes appends on the appender itself, so copying under the
        // same monitor gives a stable snapshot while job threads log.
        synchronized (appender) {
            return List.copyOf(appender.list);
        }
    }

    /**
     * Writes the properties file into the etc directory handed to the setup callback. I/O failures
     * are rethrown unchecked so the lambda can call it.
     */
    private static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
