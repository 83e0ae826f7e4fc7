package org.talleto.repo.migration.mappers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.test.TestProgram;

/**
 * A patch of values applied to a stored virtual repository config (J-A37).
 */
class VirtualRepoConfigMapperTest {

    @Test
    void patchSetsForceP2AuthenticationOfAP2VirtualRepository(@TempDir File homeDir) {
        try (TestProgram program = TestProgram.start(homeDir)) {
            RepositoryConfigService repos = program.bean(RepositoryConfigService.class);
            VirtualRepoConfig p2 = new VirtualRepoConfig();
            p2.setKey("p2-virtual");
            p2.setPackageType(RepoType.P2);
            program.bean(SecurityService.class).doAsSystem(() -> repos.bulkUpsertRepoConfigs(List.of(p2), false));
            VirtualRepoConfig patched = VirtualRepoConfigMapper.mapVirtualRepoConfig(repos.getVirtualRepoConfigByKey("p2-virtual"),
                    Map.of("forceP2Authentication", true), program.bean(CentralConfigService.class).getDescriptor(), repos);
            assertEquals("true", patched.getPackageTypeConfig().get("forceP2Authentication"));
        }
    }
}
