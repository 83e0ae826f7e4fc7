/*
 * Picks a free port and writes properties that turn on the SSH server with a cipher whitelist and
 * a MAC blacklist. It then creates bob, stores his EC public key as a user property, and sets the
 * URL base as the system user. Each test connects through run, which starts the given client,
 * signs in with a key, checks the negotiated cipher, runs one command and stops the client. Tests
 * pass a fresh or specially configured client per call, since run stops the client it is given.
 */
package org.talleto.security.ssh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.keyverifier.AcceptAllServerKeyVerifier;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.kex.KexProposalOption;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.SshAuthService;
import org.talleto.descriptor.config.CentralConfigDescriptorImpl;
import org.talleto.security.access.AccessService;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.test.TestProgram;
import org.jfrog.access.rest.user.UserStatus;
import org.jfrog.access.rest.user.UserWithGroups;
import org.jfrog.common.JsonUtils;

/**
 * The SSH server of the started program: public key sign-in, the Git LFS authenticate command and
 * the algorithm white and black lists.
 */
class SshServerTest {
    @TempDir
    static File homeDir;
    static TestProgram program;
    static int sshPort;
    static KeyPair bobKey;

    @BeforeAll
    static void start() throws Exception {
        // A socket bound to port 0 gets a free port from the operating system; it is closed right
        // away so the SSH server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            sshPort = socket.getLocalPort();
        }
        // Only aes192-ctr and aes256-ctr may be negotiated as ciphers, and hmac-sha2-256 may not
        // be used as a MAC.
        program = TestProgram.start(homeDir, etc -> write(new File(etc, "artifactory.properties"),
                "artifactory.ssh.server.enabled=true\nartifactory.ssh.server.port=" + sshPort + "\n"
                        + "artifactory.sshCipherWhitelist=aes192-ctr, aes256-ctr\n"
                        + "artifactory.sshMacBlackList=hmac-sha2-256\n"));
        program.bean(AccessService.class).getAccessClient().cachedUsers().createUser(UserWithGroups.builder()
                .username("bob").status(UserStatus.ENABLED).groups(List.of("readers")).build(), "bob-pw", Set.of());
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        bobKey = generator.generateKeyPair();
        // The key is stored in its OpenSSH one-line text form under the property that SSH sign-in
        // looks up.
        program.bean(UserGroupStoreService.class).addUserProperty("bob", SshAuthService.SSH_PUBLIC_KEY_PROPERTY,
                PublicKeyEntry.toString(bobKey.getPublic()));
        CentralConfigService config = program.bean(CentralConfigService.class);
        CentralConfigDescriptorImpl descriptor = (CentralConfigDescriptorImpl) config.getMutableDescriptor();
        // The LFS answer builds its href from this URL base.
        descriptor.setUrlBase("http://repo.example.org/artifactory");
        // only an admin may change more than the parts that project admins may
        program.bean(SecurityService.class).doAsSystem(() -> config.saveEditedDescriptorAndReload(descriptor));
    }

    @AfterAll
    static void stop() {
        program.close();
    }

    static void write(File file, String text) {
        try {
            Files.writeString(file.toPath(), text);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Host keys are not checked. The user name is "git" and the identity comes from the key alone.
     * Stopping in finally ends the client even when sign-in or the command throws.
     */
    static String run(KeyPair key, SshClient client, String command) throws IOException {
        client.setServerKeyVerifier(AcceptAllServerKeyVerifier.INSTANCE);
        client.start();
        try (ClientSession session = client.connect("git", "localhost", sshPort).verify(Duration.ofSeconds(10))
                .getSession()) {
            session.addPublicKeyIdentity(key);
            // Throws when the server rejects the key, which the unknown key case expects.
            session.auth().verify(Duration.ofSeconds(10));
            // The client-to-server cipher must be one of the two whitelisted ones whatever the
            // client offered.
            assertTrue(Set.of("aes192-ctr", "aes256-ctr").contains(session.getNegotiatedKexParameter(KexProposalOption.C2SENC)));
            // Returns the command's output, and ends in an IOException when the remote command
            // fails, which the error test relies on.
            return session.executeRemoteCommand(command);
        } finally {
            client.stop();
        }
    }

    @Test
    void gitLfsAuthenticateAnswersWithHrefAndTokenOfTheKeyOwner() throws Exception {
        String answer = run(bobKey, SshClient.setUpDefaultClient(),
                "git-lfs-authenticate artifactory/lfs-local download");
        Map<?, ?> json = JsonUtils.getInstance().readValue(answer, Map.class);
        assertEquals("http://repo.example.org/artifactory/api/lfs/lfs-local", json.get("href"));
        String authorization = (String) ((Map<?, ?>) json.get("header")).get("Authorization");
        assertTrue(authorization.startsWith("Bearer "));
        // substring(7) drops the seven characters of "Bearer "; a token login with an empty user
        // name must resolve to the key owner bob.
        assertEquals("bob", program.bean(AuthenticationManager.class).authenticate(
                new UsernamePasswordAuthenticationToken("", authorization.substring(7))).getName());
    }

    @Test
    void badCommandsEndWithAnErrorAndUnknownKeysAreRefused() throws Exception {
        IOException malformed = assertThrows(IOException.class, () -> run(bobKey, SshClient.setUpDefaultClient(),
                "git-lfs-authenticate lfs-local download"));
        assertTrue(malformed.getMessage().contains("Unable to parse git-lfs command"), malformed.getMessage());
        // Commands other than git-lfs-authenticate are refused.
        assertThrows(IOException.class, () -> run(bobKey, SshClient.setUpDefaultClient(), "ls /"));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair stranger = generator.generateKeyPair();
        // This key was never stored for any user, so sign-in fails before a command runs.
        assertThrows(Exception.class, () -> run(stranger, SshClient.setUpDefaultClient(),
                "git-lfs-authenticate artifactory/lfs-local download"));
    }

    @Test
    void algorithmListsLimitWhatClientsMayNegotiate() {
        SshClient onlyWhitelistMissing = SshClient.setUpDefaultClient();
        // aes128-ctr is not whitelisted, so client and server share no cipher and negotiation
        // fails.
        onlyWhitelistMissing.setCipherFactories(List.of(BuiltinCiphers.aes128ctr));
        assertThrows(Exception.class, () -> run(bobKey, onlyWhitelistMissing, "git-lfs-authenticate artifactory/r upload"));
        SshClient onlyBlacklistedMac = SshClient.setUpDefaultClient();
        // hmac-sha2-256 is the only MAC offered and it is blacklisted, so no MAC can be agreed.
        onlyBlacklistedMac.setMacFactories(List.of(BuiltinMacs.hmacsha256));
        assertThrows(Exception.class, () -> run(bobKey, onlyBlacklistedMac, "git-lfs-authenticate artifactory/r upload"));
    }
}
