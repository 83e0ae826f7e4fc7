/*
 * Checks the crypto service of one started program against repository configs built in memory.
 * Encryption rewrites the password on the given objects, while decrypting and masking return
 * copies and leave the stored value as it was. A second case re-encrypts under a key built in the
 * test and reads the result back with that key. A third case checks the diff utility that hides
 * secrets. The program and the service are started once and shared through static fields, so each
 * test builds its own config objects.
 */
package org.talleto.sensitive.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.talleto.util.DiffEntry;
import org.jfrog.security.crypto.EncryptionWrapper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talleto.api.crypto.CryptoService;
import org.talleto.model.RemoteRepoConfig;
import org.talleto.model.RepoConfigCopyFactory;
import org.talleto.test.TestProgram;
import org.talleto.util.RepoConfigDiffUtil;

class CryptoServiceImplTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static CryptoServiceImpl crypto;

    @BeforeAll
    static void start() {
        program = TestProgram.start(homeDir);
        // The bean registered under CryptoService must be this implementation class, or the cast
        // throws and no test runs.
        crypto = (CryptoServiceImpl) program.bean(CryptoService.class);
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    /**
     * Builds an unsaved remote config under the fixed key npm-remote with a plain password, so
     * each test starts from fresh, unencrypted state.
     */
    static RemoteRepoConfig remote(String url, String password) {
        RemoteRepoConfig config = new RemoteRepoConfig();
        config.setKey("npm-remote");
        config.getRepoTypeConfig().setUrl(url);
        config.getRepoTypeConfig().setPassword(password);
        return config;
    }

    @Test
    void secretFieldsAreEncryptedInPlaceAndDecryptedOrMaskedOnCopies() {
        RemoteRepoConfig config = remote("https://registry.example", "s3cret");
        // The null entry checks that a null in the list is passed over without an error; the
        // password is then expected to carry the prefix the service writes.
        crypto.encryptSensitiveFields(Arrays.asList(config, null));
        String stored = config.getRepoTypeConfig().getPassword();
        assertTrue(stored.startsWith("JE1."), stored);
        // A second pass leaves the value as it was rather than encrypting it again.
        crypto.encryptSensitiveFields(List.of(config));
        assertEquals(stored, config.getRepoTypeConfig().getPassword());

        // decrypt returns new objects in list order, keeping the null as null, while the original
        // config still holds the encrypted text.
        List<RemoteRepoConfig> plain = crypto.decrypt(Arrays.asList(config, null));
        assertEquals("s3cret", plain.getFirst().getRepoTypeConfig().getPassword());
        assertNull(plain.get(1));
        assertEquals(stored, config.getRepoTypeConfig().getPassword());
        // Masking shows the secret as three asterisks but keeps non-secret fields such as the URL
        // unchanged.
        assertEquals("***", crypto.mask(List.of(config)).getFirst().getRepoTypeConfig().getPassword());
        // The stored string alone is enough to get the password back.
        assertEquals("s3cret", crypto.decryptStoredValue(stored));
        assertEquals("https://registry.example", crypto.mask(List.of(config)).getFirst().getRepoTypeConfig().getUrl());
        // An element that is not a repo config is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> crypto.mask(List.of("not a repo config")));
    }

    @Test
    void keyRotationReEncryptsWithTheNewKey() {
        RemoteRepoConfig config = remote("https://registry.example", "s3cret");
        crypto.encryptSensitiveFields(List.of(config));
        EncryptionWrapper newKey = new EncryptionWrapper("a-new-master-key-0123456789abcdef");
        // The first assertion only shows that the text changed; the second shows that newKey alone
        // turns it back into the password.
        RemoteRepoConfig rotated = crypto.reEncrypt(List.of(config), newKey).getFirst();
        String value = rotated.getRepoTypeConfig().getPassword();
        assertNotEquals(config.getRepoTypeConfig().getPassword(), value);
        assertEquals("s3cret", newKey.decryptIfNeeded(value).getDecryptedData());
    }

    @Test
    void configDiffMasksSecrets() {
        RemoteRepoConfig before = remote("https://a.example", "old-secret");
        // The copy is independent, so changing the URL and password on it leaves before untouched
        // and the diff sees both fields as changed.
        RemoteRepoConfig after = RepoConfigCopyFactory.copy(before);
        after.getRepoTypeConfig().setUrl("https://b.example");
        after.getRepoTypeConfig().setPassword("new-secret");
        List<DiffEntry> diff = RepoConfigDiffUtil.maskedDiff(before, after);
        // Entries are found by name suffix, so the check holds however nested field paths are
        // prefixed; orElseThrow fails the test if no entry matches.
        DiffEntry password = diff.stream().filter(e -> e.getAttributeName().endsWith("password")).findFirst().orElseThrow();
        // Both sides of the changed password appear only as three asterisks, while the URL entry
        // below shows its real new value.
        assertEquals("***", password.getOldValue());
        assertEquals("***", password.getNewValue());
        DiffEntry url = diff.stream().filter(e -> e.getAttributeName().endsWith("url")).findFirst().orElseThrow();
        assertEquals("https://b.example", url.getNewValue());
        // An unchanged copy gives an empty list, not null.
        assertEquals(List.of(), RepoConfigDiffUtil.maskedDiff(before, RepoConfigCopyFactory.copy(before)));
    }
}
