/*
 * Checks that repository references are mended when a central config import removes what they
 * point to. The test saves a layout and a proxy, creates a local repository using the layout and a
 * remote one using the proxy, then writes a descriptor without both into the import file under etc
 * while the program is stopped. A second start on the same home must come up with the local layout
 * back at maven-2-default and the remote proxy reference cleared.
 */
package org.talleto.repo.confighandler.manager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.Main;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.descriptor.reader.CentralConfigWriter;
import org.talleto.descriptor.repo.ProxyDescriptor;
import org.talleto.descriptor.repo.RepoLayout;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.test.TestProgram;

/**
 * A central config imported at start over the stored one mends the repositories that refer to what
 * the import removed, before the program is up.
 */
class SystemStartupFixUpTest {

    @Test
    void anImportedConfigWithoutALayoutAndAProxyMendsTheRepositoriesThatReferToThem(@TempDir File homeDir)
            throws Exception {
        try (TestProgram program = TestProgram.start(homeDir)) {
            program.bean(SecurityService.class).authenticateAsAdmin();
            CentralConfigService central = program.bean(CentralConfigService.class);
            CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) central.getMutableDescriptor();
            RepoLayout layout = new RepoLayout();
            layout.setName("team-layout");
            layout.setArtifactPathPattern("[org]/[module]-[baseRev].[ext]");
            edited.getRepoLayouts().put("team-layout", layout);
            ProxyDescriptor proxy = new ProxyDescriptor();
            proxy.setKey("corp");
            proxy.setHost("localhost");
            proxy.setPort(3128);
            edited.getProxies().put("corp", proxy);
            // The layout and proxy are saved before the repositories that refer to them are
            // upserted.
            central.saveEditedDescriptorAndReload(edited);
            LocalRepoConfig local = LocalRepoConfig.create("team-local", RepoType.Generic);
            local.getBaseConfig().setRepoLayoutRef("team-layout");
            RemoteRepoConfig remote = new RemoteRepoConfig();
            remote.setKey("team-remote");
            remote.setPackageType(RepoType.Generic);
            remote.getRepoTypeConfig().setUrl("http://localhost:1/team");
            remote.setProxyRef("corp");
            program.bean(RepositoryConfigService.class).bulkUpsertRepoConfigs(List.of(local, remote), false);

            // Taken after the repositories exist; the removals happen only in this descriptor, so
            // the stored config still holds team-layout and corp.
            CentralConfigDescriptorImpl imported = (CentralConfigDescriptorImpl) central.getMutableDescriptor();
            imported.getRepoLayouts().remove("team-layout");
            imported.getProxies().remove("corp");
            // The program is stopped before the import file is written, and the second start is
            // expected to pick the file up.
            program.stop();
            Files.writeString(new File(homeDir, "etc/" + ArtifactoryHome.CONFIG_IMPORT_FILE).toPath(),
                    new CentralConfigWriter().write(imported));

            // The second start reuses homeDir, whose stored repositories still refer to the
            // removed layout and proxy.
            try (Main.Started second = Main.start(homeDir)) {
                RepositoryConfigService repos = second.context().beanForType(RepositoryConfigService.class);
                assertEquals("maven-2-default", repos.getRepoConfigByKey("team-local").getBaseConfig()
                        .getRepoLayoutRef());
                assertNull(((RemoteRepoConfig) repos.getRepoConfigByKey("team-remote")).getProxyRef());
            } finally {
                // The home binding left by the second start is undone even when an assertion
                // fails.
                ArtifactoryHome.unbind();
            }
        }
    }
}
