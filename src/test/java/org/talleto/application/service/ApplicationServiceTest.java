/*
 * Starts the program once with the application service feature and the commit context data flag
 * on, then tests two of its beans. Tokens are created by the program's own access client with a
 * chosen extension and parsed back, so the commit context provider reads real tokens. The service
 * test builds SBOMs from metadata events and packages, sends them, and then stops and restarts the
 * service's client. The program is shared by both tests and closed in AfterAll.
 */
package org.talleto.application.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.jfrog.access.client.token.TokenRequest;
import org.jfrog.access.token.JwtAccessToken;
import org.jfrog.access.token.JwtAccessTokenImpl;
import org.jfrog.metadata.client.model.MetadataPackageImpl;
import org.jfrog.metadata.client.model.MetadataVersion;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.application.exception.ApplicationServiceDisableException;
import org.talleto.application.exception.NotifyExistsPackageException;
import org.talleto.application.exception.NotifyPackageCreatedException;
import org.talleto.application.model.ApplicationServiceSBOM;
import org.talleto.security.access.AccessService;
import org.talleto.storage.db.event.service.metadata.model.MetadataEvent;
import org.talleto.test.TestProgram;

/**
 * AppTrust notification of the started program (feature and commit context switched on): the commit context of
 * a token made by the sign-in server becomes jf.* properties, an event of an application's package version gives
 * an SBOM, and AppTrust hears of each version once; a stopped client refuses.
 */
class ApplicationServiceTest {
    @TempDir
    static File homeDir;
    static TestProgram program;

    @BeforeAll
    static void start() {
        // Both flags are written into the etc directory before startup, so the program runs with
        // them on from the start.
        program = TestProgram.start(homeDir, etc -> {
            try {
                Files.writeString(new File(etc, "artifactory.properties").toPath(), """
                        artifactory.applicationServiceFeatureEnabled=true
                        artifactory.appTrustCommitContextDataEnabled=true
                        """);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    @Test
    void commitContextOfATokenBecomesJfProperties() {
        CommitContextPropertiesProvider provider = program.bean(CommitContextPropertiesProvider.class);
        // A full vcsCommit object gives three properties, each key prefixed with "jf.".
        assertEquals(Map.of("jf.revision", "abc123", "jf.vcsUrl", "https://git.example/shop.git", "jf.branch", "main"),
                provider.retrieveCommitContextProperties(token("""
                        {"vcsCommit":{"revision":"abc123","vcsUrl":"https://git.example/shop.git","branch":"main"}}""")));
        // Only the fields present in vcsCommit become properties.
        assertEquals(Map.of("jf.branch", "dev"), provider.retrieveCommitContextProperties(token("""
                {"vcsCommit":{"branch":"dev"}}""")));
        // A token with no extension gives an empty map, as does an extension where vcsCommit is a
        // string rather than an object, instead of an error.
        assertEquals(Map.of(), provider.retrieveCommitContextProperties(token(null)));
        assertEquals(Map.of(), provider.retrieveCommitContextProperties(token("{\"vcsCommit\":\"abc\"}")));
    }

    @Test
    void packageVersionOfAnApplicationIsNotifiedOnceAndAStoppedClientRefuses() throws Exception {
        ApplicationService service = program.bean(ApplicationService.class);
        assertTrue(service.isApplicationServiceEnabled());
        Map<String, String> props = Map.of("jf.revision", "abc123");
        ApplicationServiceSBOM sbom = service.createApplicationServiceSBOM(new MetadataEvent("shop", props),
                metadataPackage("npm://left-pad", "1.3.0")).orElseThrow();
        assertEquals(new ApplicationServiceSBOM("shop", "npm", "left-pad", "1.3.0", props), sbom);
        // A blank application key gives an empty result.
        assertTrue(service.createApplicationServiceSBOM(new MetadataEvent(" ", props),
                metadataPackage("npm://left-pad", "1.3.0")).isEmpty());
        // A pkgid without "://" cannot be split into type and name, so no SBOM is made.
        assertTrue(service.createApplicationServiceSBOM(new MetadataEvent("shop", props),
                metadataPackage("left-pad", "1.3.0")).isEmpty());

        service.notifyPackageCreated(sbom);
        // Sending the same SBOM a second time is refused as already existing.
        assertThrows(NotifyExistsPackageException.class, () -> service.notifyPackageCreated(sbom));
        // A package with no versions still gives an SBOM, but sending it throws
        // NotifyPackageCreatedException.
        ApplicationServiceSBOM noVersion = service.createApplicationServiceSBOM(new MetadataEvent("shop", props),
                metadataPackage("npm://left-pad", null)).orElseThrow();
        assertThrows(NotifyPackageCreatedException.class, () -> service.notifyPackageCreated(noVersion));
        // destroy stops the client, so sending is refused; init in finally restores it for any
        // later test on the shared program.
        service.destroy();
        try {
            assertThrows(ApplicationServiceDisableException.class, () -> service.notifyPackageCreated(sbom));
        } finally {
            service.init();
        }
    }

    private static JwtAccessToken token(String extension) {
        // Asks the program's access client for a token for subject ci-user with the
        // applied-permissions/user scope and the given extension, then parses the token value back
        // into a JWT.
        return JwtAccessTokenImpl.parseTokenValue(program.bean(AccessService.class).getAccessClient().token()
                .create(TokenRequest.builder().subject("ci-user").scopes(List.of("applied-permissions/user"))
                        .extension(extension).build())
                .getTokenValue());
    }

    private static MetadataPackageImpl metadataPackage(String pkgid, String version) {
        MetadataPackageImpl metadataPackage = new MetadataPackageImpl();
        metadataPackage.setPkgid(pkgid);
        // A null version leaves the version list unset, which the test uses for a package with no
        // versions.
        if (version != null) {
            MetadataVersion metadataVersion = new MetadataVersion();
            metadataVersion.setName(version);
            metadataPackage.setVersions(List.of(metadataVersion));
        }
        return metadataPackage;
    }
}
