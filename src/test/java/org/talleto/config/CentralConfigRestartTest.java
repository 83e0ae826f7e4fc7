/*
 * Starts a program, saves an edited central configuration with a new URL base while running as the
 * system user, stops it and starts the program again on the same home directory with Main.start.
 * The second start must report the saved URL base, showing that configuration is read from what
 * was stored and not rebuilt from the bootstrap file.
 */
package org.talleto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.Main;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.descriptor.config.CentralConfigDescriptor;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.test.TestProgram;

class CentralConfigRestartTest {

    @Test
    void aRestartReadsTheStoredConfigurationNotTheBootstrapFile(@TempDir File homeDir) {
        try (TestProgram program = TestProgram.start(homeDir)) {
            CentralConfigService service = program.bean(CentralConfigService.class);
            CentralConfigDescriptorImpl edited = (CentralConfigDescriptorImpl) service.getMutableDescriptor();
            edited.setUrlBase("http://localhost:8081/saved");
            // only an admin may change more than the parts that project admins may
            program.bean(SecurityService.class).doAsSystem(() -> service.saveEditedDescriptorAndReload(edited));
            // The first program is stopped before the second starts on the same home directory;
            // the outer try-with-resources still closes it at the end.
            program.stop();
            Main.Started second = Main.start(homeDir);
            try {
                assertEquals("http://localhost:8081/saved", second.context().beanForType(CentralConfigService.class)
                        .<CentralConfigDescriptor>getDescriptor().getUrlBase());
            } finally {
                second.close();
            }
        }
    }
}
