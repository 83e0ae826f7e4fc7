/*
 * Checks the call-home feature groups that a started program builds from its services' state. Each
 * test seeds state in a service or the access server, then reads the feature group from the
 * matching bean and compares its attributes and nested groups.
 */
package org.talleto.metrics.providers.features;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.jfrog.access.client.project.ProjectEntity;
import org.jfrog.access.client.project.ProjectMemberEntity;
import org.jfrog.access.client.project.ProjectResourceEntity;
import org.jfrog.access.common.ResourceType;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.access.server.AccessServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.callhome.FeatureGroup;
import org.talleto.aql.AqlStatsCollectionService;
import org.talleto.aql.callhome.RemoteSearchStats;
import org.talleto.api.security.SecurityService;
import org.talleto.repo.interceptor.modle.RemoteRepoOfflineTriggersConfig;
import org.talleto.security.access.AccessService;
import org.talleto.service.RemoteRepoOfflineGuardService;
import org.talleto.test.TestProgram;

/**
 * The call-home feature groups of a started program, built from its services' state.
 */
class CallHomeFeaturesTest {
    /**
     * One program is shared by all tests, and none of them resets the state it changes.
     */
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void projectsAreReportedWithAdminsQuotaAndSharedRepos() {
        AccessServer access = (AccessServer) program.bean(AccessService.class).getAccessClient();
        // Only ann exists as a user, so of the two admins named later, ghost refers to no known
        // user.
        access.cachedUsers().createUser(UserWithGroups.builder().username("ann").email("ann@example.test")
                .status(UserStatus.ENABLED).groups(List.of()).build(), "ann-pw", Set.of());
        ProjectMemberEntity admin = new ProjectMemberEntity(Set.of("Project Admin"));
        // The default project is created only to show it is left out of the totals.
        access.projects().createProject(ProjectEntity.builder().projectKey("default").name("Default").build());
        // A storage quota of 0 is expected to report the quota as disabled with a 0-byte limit.
        access.projects().createProject(ProjectEntity.builder().projectKey("team").name("Team").storageQuotaBytes(0)
                .users(Map.of("ann", admin, "ghost", admin)).build());
        // Of the project's two repositories, only team-local is shared with another project, so
        // the count of shared repositories is 1.
        access.projects().upsertProjectResource("team", ResourceType.REPO, ProjectResourceEntity.builder()
                .resourceName("team-local").environments(Set.of("DEV")).sharedWithProjects(Set.of("other")).build(), true);
        access.projects().addProjectResource("team", ResourceType.REPO, "team-private", Set.of("DEV"), true);

        FeatureGroup feature = program.bean(ProjectsFeature.class).getFeature();
        // Two projects exist but the default one is excluded, leaving 1.
        assertEquals(1, feature.getAttributes().get("total_projects"));
        FeatureGroup team = feature.getFeatures().getFirst();
        assertEquals(List.of("Team"), feature.getFeatures().stream().map(FeatureGroup::getName).toList());
        assertEquals(1, team.getAttributes().get("project_admins"), "an unknown user is no admin");
        // Both named members are counted as users, even the unknown one, while only ann counts as
        // an admin.
        assertEquals(2, team.getAttributes().get("users"));
        assertEquals(1, team.getAttributes().get("project_shared_repos"));
        assertEquals(Map.of("storage_quota_enabled", false, "storage_quota_limit_bytes", 0L),
                team.getFeatures().getFirst().getAttributes());
    }

    @Test
    void remoteSearchStatsAreSummedUpAndClearedWhenRead() {
        AqlStatsCollectionService stats = program.bean(AqlStatsCollectionService.class);
        stats.getRemoteSearchesPerRepo().put("a", new AtomicLong(10));
        stats.getRemoteSearchesPerRepo().put("b", new AtomicLong(2));
        stats.getRemoteSearchesPerRepo().put("c", new AtomicLong(3));
        stats.getResponseCodeStats().put("200", new AtomicLong(14));
        RemoteSearchFeature feature = program.bean(RemoteSearchFeature.class);

        // From searches of 10, 2 and 3: the top is 10, the total 15 over 3 repositories, and the
        // average is 15 / 3 = 5.0; response codes are passed through.
        assertEquals(List.of(10L, 15L, 3L, 5.0, Map.of("200", 14L)), figures(feature.getFeature()));
        // Reading the feature clears the collected stats, so a second read returns zeros and an
        // empty map.
        assertEquals(List.of(0L, 0L, 0L, 0.0, Map.of()), figures(feature.getFeature()));
    }

    static List<Object> figures(FeatureGroup feature) {
        RemoteSearchStats stats = (RemoteSearchStats) feature.getAttributes().get("statistics");
        // Orders the figures as top, total, repository count, average and response codes, matching
        // the expected lists above.
        return List.of(stats.getTopRemoteSearchesPerRepo(), stats.getTotalRemoteSearchesInAllRepos(),
                stats.getTotalNumberOfSearchedRepos(), stats.getAvgRemoteSearchesPerRepo(), stats.getResponseCodeStats());
    }

    @Test
    void firewallGuardVendorsAreInferredFromTheTriggers() {
        RemoteRepoOfflineTriggersConfig triggers = new RemoteRepoOfflineTriggersConfig();
        triggers.setMode(RemoteRepoOfflineTriggersConfig.Mode.PFW3_OFF);
        triggers.setUrlSubstrings(Set.of("sdk.socket.dev", "bsocket.example"));
        triggers.setHeaderNames(Set.of("x-endor-token", "x-socket-id"));
        program.bean(SecurityService.class).authenticateAsAdmin();
        // The triggers update runs as admin, authenticated just before.
        program.bean(RemoteRepoOfflineGuardService.class).updateTriggers(triggers);

        FeatureGroup guards = program.bean(ThirdPartyFirewallGuards.class).getFeature();
        Map<String, Object> offline = guards.getFeatures().get(0).getAttributes();
        assertEquals("PFW3_OFF", offline.get("mode"));
        // Compared as a set because the order of the vendor list is not fixed; three vendors are
        // inferred from two URL substrings and two header names.
        assertEquals(Set.of("socket", "other", "endor"), new HashSet<>((List<?>) offline.get("vendors")));
        assertEquals(0, offline.get("offlined_repos_count"));
        // The second group must report exactly a probe mode and a single vendor.
        assertEquals(Map.of("mode", "PFW3_PROBE", "vendors", List.of("socket")), guards.getFeatures().get(1).getAttributes());
    }

    @Test
    void retentionIsLeftOutWithoutItsLicence() {
        // The feature returns null, which leaves the retention group out of the report.
        assertNull(program.bean(ArtifactRetentionFeature.class).getFeature());
    }
}
