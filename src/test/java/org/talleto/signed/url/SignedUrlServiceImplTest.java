/*
 * Starts one program for the whole class and checks the URL signing service through its bean. It
 * covers the signing key made at start and kept by a later init, and signatures that verify only
 * for the path they were made for and carry the issuer and internal repository. It also covers the
 * argument checks on expiry, and export and import of the key as a file. All tests share the
 * program and its one key; the export test replaces the key and then imports the old one back.
 */
package org.talleto.signed.url;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.codec.binary.Hex;
import org.jfrog.storage.binstore.exceptions.SignedUrlException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.core.context.SecurityContextHolder;
import org.talleto.api.common.BasicStatusHolder;
import org.talleto.sapi.common.ExportSettings;
import org.talleto.sapi.common.ImportSettings;
import org.talleto.security.InternalSecurityService;
import org.talleto.signature.IssuerModel;
import org.talleto.storage.fs.service.ConfigsService;
import org.talleto.test.TestProgram;

class SignedUrlServiceImplTest {
    static TestProgram program;
    static SignedUrlServiceImpl signedUrls;

    @BeforeAll
    static void start(@TempDir File homeDir) {
        program = TestProgram.start(homeDir);
        SecurityContextHolder.clearContext(); // signed as anonymous unless said otherwise
        signedUrls = program.bean(SignedUrlServiceImpl.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static String signature(String url) {
        return url.substring(url.indexOf("?sig=") + 5);
    }

    @Test
    void theStartCreatesAnEncryptedSigningKey() {
        // A freshly started program already holds a key, and it is 36 bytes long.
        byte[] key = signedUrls.getSigningKey();
        assertEquals(36, key.length);
        // Reads the raw stored config value so the key's hex form can be searched for in it.
        String stored = program.bean(ConfigsService.class).getConfig("artifactory.security.url.signing.key");
        assertFalse(stored.contains(Hex.encodeHexString(key)), "the key is stored encrypted with the master key");
        // Running init again on the started service must find the stored key and not make a new
        // one.
        signedUrls.init();
        assertArrayEquals(key, signedUrls.getSigningKey(), "a stored key is kept");
    }

    @Test
    void signedUrlsVerifyForTheirPathOnly() throws Exception {
        // The first URL is signed inside callAsSystem, so its issuer is _system_, while the second
        // is signed from the anonymous context that start left. With the last argument false the
        // issuer carries a signed: prefix; with true it is the bare name.
        String url = program.bean(InternalSecurityService.class).callAsSystem(() ->
                signedUrls.createSignedUrl("http://localhost:8082/artifactory", "libs/a/b.jar", "libs-internal", 60L, false));
        assertTrue(url.startsWith("http://localhost:8082/artifactory/libs/a/b.jar?sig="), url);
        IssuerModel issuer = signedUrls.verifySignedToken("libs/a/b.jar", signature(url));
        assertEquals("signed:_system_", issuer.getIssuer());
        assertEquals("libs-internal", issuer.getInternalRepo());
        IssuerModel ui = signedUrls.verifySignedToken("libs/a/b.jar",
                signature(signedUrls.createSignedUrl("http://h", "libs/a/b.jar", null, true)));
        assertEquals("anonymous", ui.getIssuer());
        assertNull(ui.getInternalRepo());

        // The same signature fails for a sibling path, so the path is part of what is signed.
        assertThrows(SignedUrlException.class, () -> signedUrls.verifySignedToken("libs/a/c.jar", signature(url)));
        // Swaps the last two signature characters for xx to build a tampered token.
        String tampered = signature(url).substring(0, signature(url).length() - 2) + "xx";
        assertThrows(SignedUrlException.class, () -> signedUrls.verifySignedToken("libs/a/b.jar", tampered));
        // Rejected arguments: a path of only "libs", an expiry of 0, and 31,536,001, which is one
        // more than 365 × 86,400 = 31,536,000.
        assertThrows(IllegalArgumentException.class, () -> signedUrls.createSignedUrl("http://h", "libs", 60L, false));
        assertThrows(IllegalArgumentException.class, () -> signedUrls.createSignedUrl("http://h", "libs/a", 0L, false));
        assertThrows(IllegalArgumentException.class,
                () -> signedUrls.createSignedUrl("http://h", "libs/a", 31_536_001L, false), "longer than the configured maximum");
    }

    @Test
    void theKeyIsExportedAndImportedAsAFile(@TempDir File exportDir) throws Exception {
        byte[] key = signedUrls.getSigningKey();
        // Signed with the current key, before that key is replaced.
        String url = signedUrls.createSignedUrl("http://h", "libs/x", 60L, false);
        BasicStatusHolder status = new BasicStatusHolder();
        signedUrls.exportTo(new ExportSettings(exportDir, status));
        // Export writes the raw key bytes to etc/security/url.signing.key under the export
        // directory.
        File keyFile = new File(exportDir, "etc/security/url.signing.key");
        assertArrayEquals(key, Files.readAllBytes(keyFile.toPath()));

        // Puts a new key in place of the exported one.
        signedUrls.createAndStoreSigningKey();
        assertThrows(SignedUrlException.class, () -> signedUrls.verifySignedToken("libs/x", signature(url)),
                "a new key voids the URLs signed before");
        // Import reads the exported file back, after which the URL signed with the old key
        // verifies again, with issuer signed:anonymous because start cleared the security context.
        signedUrls.importFrom(new ImportSettings(exportDir, status));
        assertFalse(status.isError(), status.getStatusMsg());
        assertEquals("signed:anonymous", signedUrls.verifySignedToken("libs/x", signature(url)).getIssuer());
    }
}
