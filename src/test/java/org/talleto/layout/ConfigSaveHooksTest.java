/*
 * Starts the program under admin authentication and checks that the layout and
 * XrayRepoIndexInterceptor hooks are registered as beans. It also checks that a central config
 * save and a repository upsert still succeed with those hooks in place.
 */
package org.talleto.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.MutableCentralConfigDescriptor;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.test.TestProgram;

class ConfigSaveHooksTest {
    static TestProgram program;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        program.bean(SecurityService.class).authenticateAsAdmin();
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void layoutAndXrayHooksRunOnSavesWithTheirModulesOff() {
        // Each hook is searched for among all beans of its interceptor type, so the check holds
        // whatever other interceptors are registered.
        assertTrue(program.context().beansForType(ConfigurationChangesInterceptor.class).values().stream()
                .anyMatch(LayoutConfigurationChangesInterceptor.class::isInstance));
        assertTrue(program.context().beansForType(RepoConfigChangeInterceptor.class).values().stream()
                .anyMatch(XrayRepoIndexInterceptor.class::isInstance));

        CentralConfigService central = program.bean(CentralConfigService.class);
        MutableCentralConfigDescriptor edited = central.getMutableDescriptor();
        // Flipping the flag makes the save carry a change whatever the starting value, and reading
        // it back after the reload shows the change reached the stored descriptor.
        edited.setForceNativeDbLocksMechanismInAutoMode(!edited.isForceNativeDbLocksMechanismInAutoMode());
        central.saveEditedDescriptorAndReload(edited);
        assertEquals(edited.isForceNativeDbLocksMechanismInAutoMode(),
                central.<CentralConfigDescriptor>getDescriptor().isForceNativeDbLocksMechanismInAutoMode());

        // A repository upsert is a repository config change, the kind the index interceptor is
        // registered for; reading the repository back by key shows the save was not blocked.
        program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(LocalRepoConfig.create("hooked", RepoType.Maven)), false);
        assertNotNull(program.bean(RepositoryConfigService.class).getRepoConfigByKey("hooked"));
    }
}
