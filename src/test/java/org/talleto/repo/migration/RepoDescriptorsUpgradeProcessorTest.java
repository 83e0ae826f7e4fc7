/*
 * Boots a program with a configuration XML placed in the home's import file, then checks that the
 * startup migration turned its local, remote and virtual repositories into repository configs. It
 * also checks that the repositories were removed from the central descriptor and from the stored
 * configuration, and that a backup with the imported text was kept.
 */
package org.talleto.repo.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.jfrog.storage.JdbcHelper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.model.LocalRepoConfig;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.VirtualRepoConfig;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.test.TestProgram;

class RepoDescriptorsUpgradeProcessorTest {

    /**
     * Contains one layout, one local, one remote and one virtual repository. The virtual
     * repository lists the local repository before the remote, and that order must survive the
     * conversion.
     */
    private static final String CONFIG = """
            <config>
                <repoLayouts>
                    <repoLayout><name>simple-default</name><artifactPathPattern>[orgPath]/[module]/[module]-[baseRev].[ext]</artifactPathPattern>
                        <distinctiveDescriptorPathPattern>false</distinctiveDescriptorPathPattern></repoLayout>
                </repoLayouts>
                <localRepositories>
                    <localRepository><key>example-repo-local</key><type>generic</type></localRepository>
                </localRepositories>
                <remoteRepositories>
                    <remoteRepository><key>remote-a</key><type>generic</type><url>http://localhost:1/files</url></remoteRepository>
                </remoteRepositories>
                <virtualRepositories>
                    <virtualRepository><key>virt</key><type>generic</type>
                        <repositories><repositoryRef>example-repo-local</repositoryRef><repositoryRef>remote-a</repositoryRef></repositories>
                    </virtualRepository>
                </virtualRepositories>
            </config>
            """;

    @Test
    void repositoriesOfAnImportedConfigurationBecomeConvertedRepositoryConfigs(@TempDir File homeDir) {
        // The XML is written into etc by the start callback, so it is in place before the program
        // reads its configuration.
        try (TestProgram program = TestProgram.start(homeDir, etc -> write(etc, CONFIG))) {
            RepositoryConfigService repos = program.bean(RepositoryConfigService.class);
            LocalRepoConfig local = (LocalRepoConfig) repos.getRepoConfigByKey("example-repo-local");
            // the converters ran: V3 gives this repository its layout, V2 a download redirect config
            assertEquals("simple-default", local.getBaseConfig().getRepoLayoutRef());
            assertNotNull(local.getRepoTypeConfig().getDownloadRedirectConfig());
            RemoteRepoConfig remote = (RemoteRepoConfig) repos.getRepoConfigByKey("remote-a");
            assertEquals("http://localhost:1/files", remote.getUrl());
            assertNotNull(remote.getRepoTypeConfig().getDownloadRedirectConfig());
            VirtualRepoConfig virtual = (VirtualRepoConfig) repos.getRepoConfigByKey("virt");
            // The member order from the XML is kept.
            assertEquals(List.of("example-repo-local", "remote-a"), virtual.getRepoTypeConfig().getRepositoryRefs());
            // the descriptors are gone from the configuration in memory and in the configs table, and
            // the configuration as it was imported is kept as a backup
            assertEquals(0, program.bean(CentralConfigService.class).<CentralConfigDescriptor>getDescriptor().getRepoCount());
            ConfigsService configs = program.bean(ConfigsService.class);
            assertFalse(configs.getConfig("artifactory.config.xml").contains("example-repo-local"));
            // The backup's name has a variable suffix, so LIKE with a trailing % matches any
            // backup. Only the first row is checked.
            try (ResultSet rs = program.bean(JdbcHelper.class).executeSelectForSmallResults(
                    "SELECT data FROM configs WHERE config_name LIKE ?", "artifactory.config.xml.backup.%")) {
                assertTrue(rs.next());
                assertTrue(rs.getString(1).contains("example-repo-local"));
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Writes the XML into etc under the import file name that the program looks for at startup.
     */
    private static void write(File etc, String xml) {
        try {
            Files.writeString(new File(etc, ArtifactoryHome.CONFIG_IMPORT_FILE).toPath(), xml);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
