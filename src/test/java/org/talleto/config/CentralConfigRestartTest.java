package org.talleto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.Main;
import org.talleto.api.config.CentralConfigService;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.spring.ArtifactoryApplicationContext;
import org.talleto.test.TestProgram;

class CentralConfigRestartTest {

    @Test
    void aRestartReadsTheStoredConfigurationNotTheBootstrapFile(@TempDir File homeDir) {
        try (TestProgram program = TestProgram.start(homeDir)) {
            CentralConfigService service = program.bean(CentralConfigService.class);
            CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) service.getMutableDescriptor();
            edited.setUrlBase("http://localhost:8081/saved");
            service.saveEditedDescriptorAndReload(edited);
            program.context().close();
            ArtifactoryHome.unbind();
            ArtifactoryApplicationContext second = Main.start(homeDir);
            try {
                assertEquals("http://localhost:8081/saved", second.beanForType(CentralConfigService.class)
                        .<CentralConfigDescriptor>getDescriptor().getUrlBase());
            } finally {
                second.close();
            }
        }
    }
}
