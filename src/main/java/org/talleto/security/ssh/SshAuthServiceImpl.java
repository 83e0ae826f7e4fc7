/*
 * Runs an SSH server bound to this program's home and context, started by init and stopped by
 * destroy, that accepts sign-in by public key only. A client's key is turned into its text form
 * and looked up as a user property, and the owner's username is stored on the SSH session, where
 * commands run later on that session can read it. A command line made of the Git LFS authenticate
 * name, a space and more text gets a GitLfsAuthenticateCommand, and any other gets UnknownCommand.
 * The server field is set only once start has succeeded, so destroy does nothing when the server
 * never started.
 */
package org.talleto.security.ssh;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.security.PublicKey;

import lombok.extern.slf4j.Slf4j;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.UnknownCommand;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.config.CentralConfigKey;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.ssh.algorithms.CipherAlgorithms;
import org.talleto.security.ssh.algorithms.KeyExchangeAlgorithms;
import org.talleto.security.ssh.algorithms.MacAlgorithms;
import org.talleto.security.ssh.algorithms.SignatureAlgorithms;
import org.talleto.security.ssh.command.GitLfsAuthenticateCommand;
import org.talleto.spring.Reloadable;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * The program's SSH server, when {@code artifactory.ssh.server.enabled} is set: it listens on
 * {@code artifactory.ssh.server.port} (all interfaces), speaks the algorithms that the
 * {@code ssh.*} white and black lists allow, keeps its host key in {@code etc/security/}, signs in
 * by public key only (the user whose stored key it is, kept on the session) and runs the Git LFS
 * authenticate command.
 */
@Slf4j
@Service
@Reloadable(beanClass = InternalSshAuthService.class, initAfter = {AccessService.class, InternalSecurityService.class},
        listenOn = CentralConfigKey.none)
public class SshAuthServiceImpl implements InternalSshAuthService {

    private final CentralConfigService centralConfigService;
    private final UserGroupStoreService userGroupStoreService;
    // Read once at construction; when false, init returns before building anything and server
    // stays null.
    private final boolean enabled;
    private final int port;
    // Null until init has started the server and again after destroy; destroy relies on it to know
    // whether there is anything to stop.
    private SshServer server;

    public SshAuthServiceImpl(CentralConfigService centralConfigService, UserGroupStoreService userGroupStoreService,
            @Value("${artifactory.ssh.server.enabled:false}") boolean enabled,
            @Value("${artifactory.ssh.server.port:1339}") int port) {
        this.centralConfigService = centralConfigService;
        this.userGroupStoreService = userGroupStoreService;
        this.enabled = enabled;
        this.port = port;
    }

    @Override
    public void init() {
        if (!enabled) {
            log.debug("The SSH server is off");
            return;
        }
        // Home and context are captured on the init thread because the authenticator and the
        // commands run on SSH threads and bind them again through SshThreadBinder.
        ArtifactoryHome home = ArtifactoryHome.get();
        ArtifactoryContext context = ContextHelper.get();
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setPort(port);
        // Each algorithm setter replaces the default server's list for that category with what the
        // white and black lists allow.
        sshd.setCipherFactories(new CipherAlgorithms().setUpAlgorithms());
        sshd.setKeyExchangeFactories(new KeyExchangeAlgorithms().setUpAlgorithms());
        sshd.setMacFactories(new MacAlgorithms().setUpAlgorithms());
        sshd.setSignatureFactories(new SignatureAlgorithms().setUpAlgorithms());
        // The host key is read from this file, or generated and saved there when the file is
        // absent, so clients see the same host key across restarts.
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(
                new File(home.getEtcDir(), "security/ssh_host_key").toPath()));
        // Clearing the password and keyboard-interactive authenticators leaves public key as the
        // only sign-in method.
        sshd.setPasswordAuthenticator(null);
        sshd.setKeyboardInteractiveAuthenticator(null);
        // The user name the client sent is ignored: the user is whoever stores this key, and a key
        // that no user stores is refused.
        sshd.setPublickeyAuthenticator((sshUsername, key, session) -> {
            String username = SshThreadBinder.callBound(home, context, () -> findUsernameByPublicKey(key));
            if (username != null) {
                // Set only on a match, so a session carries a username only after its key has been
                // found.
                session.setAttribute(new UsernameAttributeKey(), username);
            }
            return username != null;
        });
        // Only a command line with text after the name and its space reaches the LFS command; the
        // bare name alone goes to UnknownCommand.
        sshd.setCommandFactory((channel, command) -> command.startsWith(GitLfsAuthenticateCommand.COMMAND_NAME + " ")
                ? new GitLfsAuthenticateCommand(centralConfigService, userGroupStoreService, home, context, command)
                : new UnknownCommand(command));
        try {
            sshd.start();
        } catch (IOException e) {
            // A failed bind, such as a port already in use, is rethrown unchecked so that init
            // fails, and server stays null.
            throw new UncheckedIOException("The SSH server cannot listen on port " + port, e);
        }
        server = sshd;
        log.info("SSH server listening on port {}", port);
    }

    @Override
    public void destroy() {
        if (server != null) {
            try {
                // With true, the server closes at once instead of waiting for open sessions to
                // end.
                server.stop(true);
            } catch (IOException e) {
                // The failure is only logged, so destroy always goes on to clear the field.
                log.warn("Could not stop the SSH server: {}", e.getMessage());
            }
            server = null;
        }
    }

    @Override
    public String findUsernameByPublicKey(PublicKey publicKey) {
        // The key is matched by the authorized-keys style text from PublicKeyEntry.toString, a key
        // type followed by base64, so the stored property must be in that same form.
        UserInfo user = userGroupStoreService.findUserByProperty(SSH_PUBLIC_KEY_PROPERTY,
                PublicKeyEntry.toString(publicKey), true);
        // Null when no user holds the key, which the authenticator treats as a refusal.
        return user == null ? null : user.getUsername();
    }
}
