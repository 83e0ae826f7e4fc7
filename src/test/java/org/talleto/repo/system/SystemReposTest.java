/*
 * Tests system repository configs in a started program as a single admin-authenticated instance
 * shared by both tests. The first test builds system repositories through the factory bean and
 * then checks their package types and layout, the missing trash config, and when
 * FirstStartupHelper still counts as a first start. The second test checks only the static key
 * rules on SystemRepoConfig and SystemRepos.
 */
package org.talleto.repo.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.system.SystemRepos.SystemRepoConfig;
import org.talleto.test.TestProgram;

/**
 * System repositories are built from their suppliers into the repository configs, follow their
 * rules (hidden, import, delete by super user only) and do not count against a first start.
 */
class SystemReposTest {
    static TestProgram program;
    static RepositoryConfigService repos;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        repos = program.bean(RepositoryConfigService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void systemReposAreBuiltFromTheirSuppliersAndOnlyDefaultReposCountAsAFirstStart() throws Exception {
        // Checked before any repository is built or any file is deployed.
        assertTrue(FirstStartupHelper.onlyDefaultReposExist());
        SystemRepoConfigFactory factory = program.bean(SystemRepoConfigFactory.class);
        // The usage repository is built with an extra argument, unlike the other three.
        factory.buildSystemRepo(SystemRepoConfig.BUILDINFO);
        factory.buildSystemRepo(SystemRepoConfig.GRID_INFO);
        factory.buildSystemRepo(SystemRepoConfig.USAGE, "jfrog-usage-logs");
        factory.buildSystemRepo(SystemRepoConfig.TRASHCAN);

        RepoConfig buildInfo = repos.getRepoConfigByKey(SystemRepos.BUILDINFO_REPO_KEY);
        assertEquals(RepoType.BuildInfo, buildInfo.getPackageType());
        assertEquals("simple-default", buildInfo.getBaseConfig().getRepoLayoutRef());
        assertEquals(RepoType.Generic, repos.getRepoConfigByKey(SystemRepos.GRID_INFO_REPO_KEY).getPackageType());
        assertNull(repos.getRepoConfigByKey(SystemRepos.TRASH_REPO_KEY), "the trash can has no supplier");
        assertTrue(FirstStartupHelper.onlyDefaultReposExist(), "system repositories are not counted");

        // A newly created example repository that holds no files still counts as a first start.
        repos.bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("example-repo-local", RepoType.Generic)), false);
        assertTrue(FirstStartupHelper.onlyDefaultReposExist());
        // Deploying one file into it is what makes the helper report false.
        program.bean(InternalRepositoryService.class).deploy(RepoPathFactory.create("example-repo-local", "a.txt"),
                new ByteArrayInputStream("a".getBytes(StandardCharsets.UTF_8)));
        assertFalse(FirstStartupHelper.onlyDefaultReposExist(), "the example repository holds a file");
    }

    @Test
    void systemRepoRulesFollowTheirKeysInAnyCase() {
        // A key in mixed case is still recognized as a system repository.
        assertTrue(SystemRepoConfig.isSystemRepo("JFrog-Grid-Info"));
        assertTrue(SystemRepoConfig.isInvisibleSystemRepo(SystemRepos.IN_TRANSIT_REPO_KEY));
        assertFalse(SystemRepoConfig.isInvisibleSystemRepo(SystemRepos.BUILDINFO_REPO_KEY));
        assertTrue(SystemRepoConfig.isDeleteOnlyBySuperUser(SystemRepos.USAGE_REPO_KEY));
        assertFalse(SystemRepoConfig.isImportAllowed(SystemRepos.BILLING_REPO_KEY));
        assertTrue(SystemRepoConfig.isImportAllowed("libs-local"));
        // The upper-case key is recognized as a logs repository, while the usage key is not.
        assertTrue(SystemRepos.isShippingOrBillingLogsRepo("JFROG-LOGS"));
        assertFalse(SystemRepos.isShippingOrBillingLogsRepo(SystemRepos.USAGE_REPO_KEY));
        // Here the upper-case key is expected not to count as a support bundle.
        assertFalse(SystemRepos.isSupportBundle("JFROG-SUPPORT-BUNDLE"));
    }
}
