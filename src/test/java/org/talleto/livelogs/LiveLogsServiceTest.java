/*
 * Starts the program with two extra sensitive patterns in its properties and checks the live log
 * service. The config test writes lines straight into a log file under the log directory and reads
 * them back through the service. It reads first from pointer 0 and then from the returned file
 * size, so only appended text comes back. The throttling test relies on request state kept per
 * user and per log, so the order of its calls matters.
 */
package org.talleto.livelogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.context.ContextHelper;
import org.talleto.api.security.SecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.exception.http.BadRequestException;
import org.talleto.exception.http.NotFoundException;
import org.talleto.exception.http.TooManyRequestsException;
import org.talleto.missioncontrol.MissionControlService;
import org.talleto.test.TestProgram;

/**
 * The live log view of the started program: the offered logs (no Mission Control logs, as Mission Control is
 * off under this licence) and this node, blocks of a log file read on from the last pointer with secrets and the
 * configured extra patterns masked; a request for log data is throttled per user and log, and refused without
 * the live logs entitlement.
 */
class LiveLogsServiceTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static LiveLogsService service;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(),
                        "artifactory.systemLiveLogsAdditionalSensitiveRegex=acct-[0-9]+ , tenant-[a-z]+\n");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
        program.bean(SecurityService.class).authenticateAsAdmin();
        service = program.bean(LiveLogsService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void offersTheWhitelistedLogsAndReadsThemOnFromThePointerMasked() throws IOException {
        MissionControlService missionControl = program.bean(MissionControlService.class);
        assertFalse(missionControl.isMissionControlEnabled());
        // With the service off, asking it for a token throws instead of returning one.
        assertThrows(UnsupportedOperationException.class, missionControl::getServiceToken);
        LiveLogsConfig config = service.getLiveLogsConfig();
        assertTrue(config.getLogs().contains("artifactory-service.log"));
        assertFalse(config.getLogs().contains("mc-service.log"));
        assertEquals(List.of(ContextHelper.get().getServerId()), config.getNodes());
        // The only node listed is this server, and the refresh rate is 10,000 ms.
        assertEquals(10_000L, config.getRefreshRateMillis());

        File log = new File(ArtifactoryHome.get().getLogDir(), "artifactory-service.log");
        String first = "login password=hunter2 for acct-42 of tenant-blue\n";
        Files.writeString(log.toPath(), first);
        LiveLogsData data = service.getLiveLogsData("artifactory-service.log", 0);
        // The password value and the text matched by the two extra patterns, acct-42 and
        // tenant-blue, are each replaced by *****, and the rest of the line is kept.
        assertEquals("login password=***** for ***** of *****\n", data.getLogContent());
        // The size is counted on the unmasked file; the first line is all ASCII, so its length in
        // characters equals its bytes, and it becomes the pointer for the next read.
        assertEquals(first.length(), data.getFileSize());
        Files.writeString(log.toPath(), "next line\n", StandardOpenOption.APPEND);
        // Reading on from that pointer returns only the appended line.
        assertEquals("next line\n", service.getLiveLogsData("artifactory-service.log", data.getFileSize()).getLogContent());
    }

    @Test
    void logDataRequestIsThrottledPerUserAndLogAndRefusedWithoutTheEntitlement() throws InterruptedException {
        assertThrows(BadRequestException.class, () -> service.assertCanGetLogData(" "));
        BadRequestException refused = assertThrows(BadRequestException.class,
                () -> service.assertCanGetLogData("console.log"));
        assertEquals(LiveLogsServiceImpl.BAD_LICENSE_ERROR_MESSAGE, refused.getMessage());
        // The first refused call still counts toward the throttle, so asking again at once for the
        // same log gets TooManyRequestsException instead of the licence error.
        assertThrows(TooManyRequestsException.class, () -> service.assertCanGetLogData("console.log"));
        // another log is throttled apart; after 10 s / 10 sessions + 10 ms the same one may be asked again
        assertThrows(BadRequestException.class, () -> service.assertCanGetLogData("artifactory-request.log"));
        // 1,100 ms exceeds the 1,010 ms window from the comment above: 10 s over 10 sessions is
        // 1,000 ms, plus 10 ms.
        Thread.sleep(1100);
        assertThrows(BadRequestException.class, () -> service.assertCanGetLogData("console.log"));
        // A path that climbs out of the log directory is reported as not found.
        assertThrows(NotFoundException.class, () -> service.assertRequestedLogIsValid("../etc/db.properties"));
    }
}
