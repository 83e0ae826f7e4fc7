/*
 * Checks the request rate limiter of a program started with the limiter on in blocking mode: a
 * stored config sets permits per time frame for each upstream type, calls beyond them are refused
 * and counted, a servers update resets the counts, and deleting the config brings back a default.
 */
package org.talleto.throttling.rrl.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.DOCKERHUB_REQUEST_REMOTE_REPO;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.GCR_REQUEST_REMOTE_REPO;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.OTHER_REQUEST_OUT;
import static org.talleto.throtlling.rrl.enums.RequestRateLimiterType.QUAY_REQUEST_REMOTE_REPO;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.config.ConfigurationException;
import org.talleto.download.RateLimiterException;
import org.talleto.lifecycle.storage.db.servers.event.ServersUpdatedEvent;
import org.talleto.state.ArtifactoryServerState;
import org.talleto.storage.db.servers.model.ArtifactoryServer;
import org.talleto.test.TestProgram;
import org.talleto.throtlling.common.model.RateLimiterConfig;
import org.talleto.throtlling.common.model.RateLimiterSettings;
import org.talleto.throttling.rrl.strategy.RequestRateLimiterService;

/**
 * The per-type upstream request limiter of a program started with it on in blocking mode.
 */
class RequestRateLimiterServiceImplTest {

    @Test
    void limitedTypesAreRefusedOverTheStoredLimit(@TempDir File homeDir) throws Exception {
        // Files.writeString does not create parent folders, so etc must exist first;
        // TestProgram.start then adds its own settings to the same folder.
        Files.createDirectories(homeDir.toPath().resolve("etc"));
        Files.writeString(homeDir.toPath().resolve("etc/artifactory.properties"), """
                artifactory.rrlEnabled=true
                artifactory.rrlIsBlockingModeEnabled=true
                """);
        // Closing the program at the end of the block also drops its test database.
        try (TestProgram program = TestProgram.start(homeDir)) {
            RequestRateLimiterServiceImpl rrl = (RequestRateLimiterServiceImpl) program.bean(RequestRateLimiterService.class);
            // A config naming only the Docker Hub type is refused, while the one below, naming
            // three remote types, is accepted.
            assertThrows(ConfigurationException.class, () -> rrl.updateConfig(new RateLimiterConfig(
                    Set.of(new RateLimiterSettings(DOCKERHUB_REQUEST_REMOTE_REPO, 3, 3000)))));
            RateLimiterConfig config = new RateLimiterConfig(Set.of(new RateLimiterSettings(DOCKERHUB_REQUEST_REMOTE_REPO, 3, 3000),
                    new RateLimiterSettings(GCR_REQUEST_REMOTE_REPO, 60, 60000), new RateLimiterSettings(QUAY_REQUEST_REMOTE_REPO, 60, 60000)));
            rrl.updateConfig(config);
            assertEquals(config, rrl.getConfig());

            // Docker Hub allows 3 permits per 3000 ms, so three calls in a row pass and the fourth
            // is refused.
            for (int i = 0; i < 3; i++) {
                rrl.acquirePermit(DOCKERHUB_REQUEST_REMOTE_REPO);
            }
            assertThrows(RateLimiterException.class, () -> rrl.acquirePermit(DOCKERHUB_REQUEST_REMOTE_REPO));
            // Twenty calls stay under Quay's 60 per 60000 ms; OTHER_REQUEST_OUT has no stored
            // settings and is not refused either.
            for (int i = 0; i < 20; i++) {
                rrl.acquirePermit(OTHER_REQUEST_OUT);
                rrl.acquirePermit(QUAY_REQUEST_REMOTE_REPO);
            }
            // Four Docker Hub calls give a total of 3, so the refused call counts only as a drop.
            assertEquals(Map.of("Drop Count", 1L, "Total Count", 3L), rrl.getMetrics().get(DOCKERHUB_REQUEST_REMOTE_REPO));
            // Only configured types get metrics; the twenty OTHER_REQUEST_OUT calls leave no
            // entry.
            assertEquals(Set.of(DOCKERHUB_REQUEST_REMOTE_REPO, GCR_REQUEST_REMOTE_REPO, QUAY_REQUEST_REMOTE_REPO), rrl.getMetrics().keySet());

            // a budget smaller than the server count still gives each server a permit
            long now = System.currentTimeMillis();
            rrl.onApplicationEvent(new ServersUpdatedEvent(this, IntStream.range(0, 4)
                    .mapToObj(i -> new ArtifactoryServer("s" + i, ArtifactoryServerState.RUNNING, "1", now)).toList()));
            rrl.acquirePermit(DOCKERHUB_REQUEST_REMOTE_REPO);
            // The counters start again from zero after the servers update.
            assertEquals(Map.of("Drop Count", 0L, "Total Count", 1L), rrl.getMetrics().get(DOCKERHUB_REQUEST_REMOTE_REPO));

            rrl.deleteConfig();
            // Once the stored config is deleted, the test expects the default of 100 permits per
            // time frame.
            assertEquals(100, rrl.getConfig().rlSettings().iterator().next().getPermitsPerTimeFrame());
        }
    }
}
