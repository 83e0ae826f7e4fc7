/*
 * Starts the program with three release bundles repositories and a generic one, and asks the
 * facade which paths are lead artifacts. The lead helper turns a repository key and path into a
 * RepoPath and asks isLeadArtifact, so each assertion reads as one case.
 */
package org.talleto.leadartifact;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.RepoPathFactory;
import org.talleto.api.security.SecurityService;
import org.talleto.test.TestProgram;

class LeadArtifactFacadeTest {
    static TestProgram program;
    static LeadArtifactFacade facade;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin(); // storage operations check permissions
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("release-bundles-v2", RepoType.ReleaseBundles),
                LocalRepoConfig.create("proj-release-bundles-v2", RepoType.ReleaseBundles),
                LocalRepoConfig.create("other-bundles", RepoType.ReleaseBundles),
                LocalRepoConfig.create("libs", RepoType.Generic)), false);
        facade = program.bean(LeadArtifactFacade.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static boolean lead(String repo, String path) {
        return facade.isLeadArtifact(RepoPathFactory.create(repo, path));
    }

    @Test
    void bundleEvidenceFilesAreTheLeadsOfReleaseBundleRepositories() {
        // Leads are .evd files either at the version level of a bundle, as in
        // app/1.0/release-bundle.json.evd, or at any depth under its extensions folder, and both
        // the bare and the proj- prefixed repository names qualify.
        assertTrue(lead("release-bundles-v2", "app/1.0/release-bundle.json.evd"));
        assertTrue(lead("proj-release-bundles-v2", "app/1.0/extensions/a/b/scan.evd"));
        assertTrue(lead("release-bundles-v2", "app/1.0/extensions/scan.evd"));
        assertTrue(facade.isPackageConsumptionLead(RepoPathFactory.create("release-bundles-v2", "app/1.0/release-bundle.json.evd")));
        assertFalse(lead("release-bundles-v2", "app/1.0/release-bundle.json"));
        // One extra leading segment, x/, moves the file off the bundle and version level, so it is
        // no lead; a trailing slash marks a folder.
        assertFalse(lead("release-bundles-v2", "x/app/1.0/release-bundle.json.evd"));
        assertFalse(lead("release-bundles-v2", "app/1.0/extensions/"), "a folder is no lead");
        // other-bundles has the release bundles type too, so the type alone does not make a
        // repository a source of leads.
        assertFalse(lead("other-bundles", "app/1.0/release-bundle.json.evd"), "not a bundles base repository");
        assertFalse(lead("libs", "app/1.0/release-bundle.json.evd"), "no detector for the type");
        // An unknown repository key yields false rather than an exception.
        assertFalse(lead("missing", "app/1.0/release-bundle.json.evd"));
        // The path a is no lead, yet it still gives evd for the bundles repository and an empty
        // set for libs, so the extensions follow the repository.
        assertEquals(Set.of("evd"), facade.getLeadArtifactExtensions(RepoPathFactory.create("release-bundles-v2", "a")));
        assertEquals(Set.of(), facade.getLeadArtifactExtensions(RepoPathFactory.create("libs", "a")));
    }
}
