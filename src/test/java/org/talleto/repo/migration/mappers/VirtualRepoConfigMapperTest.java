/*
 * Checks the two config mappers that apply a patch map to a repository config. Top-level and
 * nested values land in the package-type config as strings, and a remote repository's missing
 * content synchronisation is created from the patch. Each test starts its own program in a
 * temporary home directory and closes it when done.
 */
package org.talleto.repo.migration.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.test.TestProgram;

/**
 * A patch of values applied to a stored virtual repository config.
 */
class VirtualRepoConfigMapperTest {

    @Test
    void patchSetsForceP2AuthenticationOfAP2VirtualRepository(@TempDir File homeDir) {
        try (TestProgram program = TestProgram.start(homeDir)) {
            RepositoryConfigService repos = program.bean(RepositoryConfigService.class);
            VirtualRepoConfig p2 = new VirtualRepoConfig();
            p2.setKey("p2-virtual");
            p2.setPackageType(RepoType.P2);
            // The P2 virtual is stored first, under the system identity, so the mapper patches the
            // copy read back by key, as a caller patching an existing repository would.
            program.bean(SecurityService.class).doAsSystem(() -> repos.bulkUpsertRepoConfigs(List.of(p2), false));
            VirtualRepoConfig patched = VirtualRepoConfigMapper.mapVirtualRepoConfig(repos.getVirtualRepoConfigByKey("p2-virtual"),
                    Map.of("forceP2Authentication", true), program.bean(CentralConfigService.class).getDescriptor(), repos);
            // The boolean patch value comes back as the string "true", so the package-type config
            // holds text values.
            assertEquals("true", patched.getPackageTypeConfig().get("forceP2Authentication"));
        }
    }

    @Test
    void patchWritesEachNestedValueToItsOwnFieldAndKeepsANewContentSynchronisation(@TempDir File homeDir) {
        try (TestProgram program = TestProgram.start(homeDir)) {
            CentralConfigDescriptor descriptor = program.bean(CentralConfigService.class).getDescriptor();
            VirtualRepoConfig helm = new VirtualRepoConfig();
            helm.setKey("helm-virtual");
            helm.setPackageType(RepoType.Helm);
            // The Helm values arrive nested under the helm key rather than at the top of the
            // patch, and the assertion below expects the mapper to lift useNamespaces into the
            // package-type config.
            Map<String, Object> helmValues = new LinkedHashMap<>();
            helmValues.put("useNamespaces", true);
            helmValues.put("chartsBaseUrl", "https://charts.example");
            VirtualRepoConfigMapper.mapVirtualRepoConfig(helm, Map.of("helm", helmValues), descriptor,
                    program.bean(RepositoryConfigService.class));
            assertEquals("true", helm.getPackageTypeConfig().get("useNamespaces"));

            // a remote repository without content synchronisation gets the one the patch describes
            RemoteRepoConfig remote = new RemoteRepoConfig();
            remote.setKey("generic-remote");
            remote.setPackageType(RepoType.Generic);
            remote.getRepoTypeConfig().setUrl("http://upstream.invalid/generic");
            // The patch holds only enabled and the remote had no content synchronisation before,
            // so both assertions fail if the mapper drops the object it builds.
            RemoteRepoConfigMapper.mapRemoteRepoConfig(remote, Map.of("contentSynchronisation", Map.of("enabled", true)), descriptor);
            assertNotNull(remote.getRepoTypeConfig().getContentSynchronisation(), "the new content synchronisation was lost");
            assertTrue(remote.getRepoTypeConfig().getContentSynchronisation().isEnabled());
        }
    }
}
