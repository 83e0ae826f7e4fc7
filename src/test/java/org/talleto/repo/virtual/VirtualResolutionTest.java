/*
 * Sets up five repositories once for the whole class: two plain locals, one of them with priority
 * resolution, a remote, and two virtual repositories that list each other as members. The tests
 * read member lists through the resolver bean and search lists through the live virtual
 * repository. They also check config identity inside a resolve scope. The helpers build virtual
 * configs and turn either configs or repositories into their keys.
 */
package org.talleto.repo.virtual;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RealRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.repo.Repo;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.test.TestProgram;
import org.talleto.threadlocal.cache.VirtualResolveScopeRunner;
import org.talleto.util.CollectionUtils;

/**
 * Virtual repositories resolve their members depth first through nested virtual repositories, in
 * configured order, and build the search list of a request: priority members first, caches before
 * remotes, remotes withheld from other servers, members of a virtual repository that excludes the
 * path left out.
 */
class VirtualResolutionTest {
    static TestProgram program;
    static InternalRepositoryService repositories;
    static VirtualRepositoryConfigResolver resolver;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
        repositories = program.bean(InternalRepositoryService.class);
        resolver = program.bean(VirtualRepositoryConfigResolver.class);
        LocalRepoConfig priority = LocalRepoConfig.create("v-priority", RepoType.Generic);
        // Priority resolution is what moves v-priority to the front of the search list.
        priority.getRepoTypeConfig().setPriorityResolution(true);
        RemoteRepoConfig remote = new RemoteRepoConfig();
        remote.setKey("v-remote");
        remote.setPackageType(RepoType.Generic);
        remote.getRepoTypeConfig().setUrl("http://localhost:1/v");
        // v-inner lists v-outer, and v-outer lists v-inner below, so resolving members has to cope
        // with a cycle.
        VirtualRepoConfig inner = virtual("v-inner", "v-priority", "v-remote", "v-outer");
        // This excludes pattern on the inner virtual repository drops all of its members from any
        // search under secret/.
        inner.getBaseConfig().setExcludesPattern("secret/**");
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(
                LocalRepoConfig.create("v-local", RepoType.Generic), priority, remote, inner,
                virtual("v-outer", "v-local", "v-inner")), false);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void membersResolveDepthFirstThroughNestedVirtualsGroupedByKind() {
        // the inner virtual repository refers back to the outer one: listed, not walked again
        assertEquals(List.of("v-local", "v-priority", "v-remote", "v-inner", "v-outer"), keys(resolver.getRepoConfigs("v-outer",
                CollectionUtils.newLinkedHashSet(RepoDetailsType.LOCAL, RepoDetailsType.REMOTE, RepoDetailsType.VIRTUAL))));
        // With depth 1 only the direct members of v-outer are returned, and remotes are not
        // requested.
        assertEquals(List.of("v-local", "v-inner"), keys(resolver.getRepoConfigs("v-outer",
                CollectionUtils.newLinkedHashSet(RepoDetailsType.LOCAL, RepoDetailsType.VIRTUAL), 1)));
        // Only real repositories are returned, and the virtual ones are left out.
        assertEquals(List.of("v-local", "v-priority", "v-remote"),
                resolver.getOrderedRepos("v-outer").stream().map(RealRepoConfig::getKey).toList());
        // A local repository has no members, so the result is empty.
        assertEquals(List.of(), keys(resolver.getRepoConfigs("v-local",
                CollectionUtils.newLinkedHashSet(RepoDetailsType.LOCAL))));
    }

    @Test
    void theSearchListPutsPriorityMembersFirstAndWithholdsRemotesFromOtherServers() {
        VirtualRepositoriesResolver search = repositories.virtualRepositoryByKey("v-outer")
                .getVirtualRepositoriesResolver();
        // The remote's cache, v-remote-cache, comes right before the remote itself, and the
        // priority local comes before v-local.
        assertEquals(List.of("v-priority", "v-local", "v-remote-cache", "v-remote"),
                keys(search.assembleSearchRepositoriesList(RepoPathFactory.create("v-outer", "org/a.jar"), false)));
        // With the flag set to true the remote is dropped but its cache stays.
        assertEquals(List.of("v-priority", "v-local", "v-remote-cache"),
                keys(search.assembleSearchRepositoriesList(RepoPathFactory.create("v-outer", "org/a.jar"), true)));
        // the inner virtual repository excludes the path, so none of its members is searched
        assertEquals(List.of("v-local"),
                keys(search.assembleSearchRepositoriesList(RepoPathFactory.create("v-outer", "secret/a.jar"), false)));
    }

    @Test
    void insideAResolveScopeEveryLookupOfAKeyGivesTheSameConfig() {
        RepositoryConfigService configs = program.bean(RepositoryConfigService.class);
        // Outside a scope, each lookup returns a different object.
        assertNotSame(configs.getRepoConfigByKey("v-local"), configs.getRepoConfigByKey("v-local"));
        // Inside a run for v-outer, both lookups are expected to return the very same instance.
        List<RepoConfig> inScope = program.bean(VirtualResolveScopeRunner.class).run("v-outer",
                () -> List.of(configs.getRepoConfigByKey("v-local"), configs.getRepoConfigByKey("v-local")));
        assertSame(inScope.get(0), inScope.get(1));
    }

    private static VirtualRepoConfig virtual(String key, String... members) {
        VirtualRepoConfig virtual = new VirtualRepoConfig();
        virtual.setKey(key);
        virtual.setPackageType(RepoType.Generic);
        // The members are kept in the order given, and that order drives the resolution order.
        virtual.getRepoTypeConfig().setRepositoryRefs(List.of(members));
        return virtual;
    }

    private static List<String> keys(java.util.Collection<?> items) {
        // Accepts configs or repositories. Any other element type fails the cast.
        return items.stream().map(item -> item instanceof RepoConfig config ? config.getKey() : ((Repo<?, ?>) item).getKey())
                .toList();
    }
}
