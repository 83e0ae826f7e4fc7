/*
 * Starts a program whose etc directory gets a system.yaml before start, then reads the parsed
 * system configuration and uses the validation service from the same program. The file sets a node
 * id, turns jflink off and lists two OAuth providers, only one of them complete. Settings absent
 * from the file are checked too: the router is on with no router entry. The validation part shows
 * that a default request model passes and that a zero batch size is refused with the violation
 * text after a fixed prefix.
 */
package org.talleto.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.config.ArtifactorySystemConfig;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.config.CentralOAuthSettings;
import org.talleto.repo.service.trash.rdtt.RemoveDirsTrashcanTimeRequestModel;
import org.talleto.service.ConfigValidationService;
import org.talleto.test.TestProgram;

/**
 * The system settings that the program reads from {@code etc/system.yaml} (router, connect flags,
 * node id, central OAuth providers), and the bean validation of configuration objects.
 */
class SystemSettingsAndValidationTest {

    @Test
    void systemYamlSettingsAndConfigValidation(@TempDir File homeDir) {
        // The lambda receives the etc directory before the program starts; try-with-resources
        // closes the program when the test ends.
        try (TestProgram program = TestProgram.start(homeDir, etc -> write(new File(etc, "system.yaml"), """
                shared:
                  node:
                    id: node-a
                jflink:
                  enabled: false
                artifactory:
                  security:
                    centralOAuth:
                      enabled: true
                      providers:
                        github: {name: gh, id: client, basicUrl: http://localhost/b, apiUrl: http://localhost/a,
                                 authUrl: http://localhost/o, tokenUrl: http://localhost/t, secret: s, enabled: true}
                        google: {name: half, id: client}
                """))) {
            ArtifactorySystemConfig settings = program.bean(CentralConfigService.class).getSystemConfiguration();
            assertEquals("node-a", settings.getNodeId());
            // Enabled with no router entry in the file.
            assertTrue(settings.isRouterEnabled());
            assertFalse(settings.isJFConnectEnabled());
            // Disabled because jflink.enabled is false, and flagged as set explicitly rather than
            // by default.
            assertTrue(settings.isJFConnectDisabledExplicitly());
            CentralOAuthSettings oauth = settings.getCentralOAuthDefaultConfig();
            assertTrue(oauth.isEnabled());
            assertEquals(1, oauth.getProviders().size(), "the provider without URLs and secret is skipped");
            assertEquals("gh", oauth.getProviders().get(0).getName());
            // The kept provider is marked as coming from the central settings.
            assertTrue(oauth.getProviders().get(0).isCentral());

            ConfigValidationService validation = program.bean(ConfigValidationService.class);
            RemoveDirsTrashcanTimeRequestModel request = new RemoveDirsTrashcanTimeRequestModel();
            // A freshly built request passes validation, so it throws nothing.
            validation.validate(request);
            // Zero breaks the constraint; the thrown message is "Found config violations: "
            // followed by the violation text.
            request.setBatchSize(0);
            IllegalStateException refused = assertThrows(IllegalStateException.class, () -> validation.validate(request));
            assertEquals("Found config violations: Should be non-negative integer", refused.getMessage());
        }
    }

    /**
     * Wraps IOException as unchecked so the method can be called without a throws clause.
     */
    private static void write(File file, String content) {
        try {
            Files.writeString(file.toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
