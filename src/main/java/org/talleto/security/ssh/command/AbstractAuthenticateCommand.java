package org.talleto.security.ssh.command;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.session.ServerSession;
import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.security.SecurityService;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.UserInfo;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AppliedPermissionsScopeToken;
import org.talleto.security.ssh.SshThreadBinder;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.jfrog.common.JsonUtils;

/**
 * An SSH command that answers a client with where to go and the header to sign in with: the
 * command line is parsed, the answer is written as one JSON line to the channel and the command
 * exits with 0; a command line that does not parse or a failure ends with the message on the error
 * stream and exit code 1. It runs with the program's home and context bound to the SSH thread.
 */
@Slf4j
public abstract class AbstractAuthenticateCommand implements Command {

    protected final CentralConfigService centralConfigService;
    protected final UserGroupStoreService userGroupService;
    protected final ArtifactoryHome artifactoryHome;
    protected final ArtifactoryContext artifactoryContext;
    protected final String commandLine;
    protected ServerSession serverSession;
    private OutputStream out;
    private OutputStream err;
    private ExitCallback exitCallback;

    protected AbstractAuthenticateCommand(CentralConfigService centralConfigService,
            UserGroupStoreService userGroupService, ArtifactoryHome artifactoryHome,
            ArtifactoryContext artifactoryContext, String command) {
        this.centralConfigService = centralConfigService;
        this.userGroupService = userGroupService;
        this.artifactoryHome = artifactoryHome;
        this.artifactoryContext = artifactoryContext;
        this.commandLine = command;
    }

    protected abstract void parseCommandDetails(String command);

    protected abstract void sendAuthHeader() throws IOException;

    @Override
    public void start(ChannelSession channel, Environment env) throws IOException {
        serverSession = channel.getServerSession();
        int exitCode = 0;
        String error = null;
        try {
            SshThreadBinder.runBound(artifactoryHome, artifactoryContext, () -> {
                parseCommandDetails(commandLine);
                sendAuthHeader();
            });
        } catch (Exception e) {
            log.debug("SSH command '{}' failed", commandLine, e);
            exitCode = 1;
            error = StringUtils.defaultIfBlank(e.getMessage(), e.getClass().getSimpleName());
        }
        if (error != null) {
            err.write((error + "\n").getBytes(StandardCharsets.UTF_8));
            err.flush();
        }
        exitCallback.onExit(exitCode, error == null ? "" : error);
    }

    /**
     * The base URL of the central configuration; without one a client could not be told where to go.
     */
    protected String getBaseUrl() {
        String urlBase = centralConfigService.getDescriptor().getUrlBase();
        if (StringUtils.isBlank(urlBase)) {
            throw new IllegalStateException("The base URL is not configured");
        }
        return urlBase;
    }

    /**
     * A new token of the user, with the user's own permissions and the default life time.
     */
    protected CreatedTokenInfo generateUniqueToken(String username) {
        UserInfo user = username == null ? null : userGroupService.findUser(username);
        if (user == null) {
            throw new IllegalStateException("No user '" + username + "' for this SSH session");
        }
        AccessService accessService = artifactoryContext.beanForType(AccessService.class);
        try {
            return artifactoryContext.beanForType(SecurityService.class).callAsSystem(() -> accessService.createToken(
                    UserTokenSpec.create(user.getUsername())
                            .scope(List.of(AppliedPermissionsScopeToken.APPLIED_PERMISSIONS_USER))));
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException("Could not create a token for '" + username + "'", e);
        }
    }

    /**
     * Writes the response with the header under "header" as one JSON line.
     */
    protected void writeResponse(Map<String, Object> response, Map<String, Object> header) throws IOException {
        response.put("header", header);
        out.write((JsonUtils.getInstance().valueToString(response) + "\n").getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public void destroy(ChannelSession channel) {
        // The command answers within start(); nothing is left running
    }

    @Override
    public void setExitCallback(ExitCallback callback) {
        this.exitCallback = callback;
    }

    @Override
    public void setInputStream(InputStream in) {
        // The command reads nothing from the client
    }

    @Override
    public void setOutputStream(OutputStream out) {
        this.out = out;
    }

    @Override
    public void setErrorStream(OutputStream err) {
        this.err = err;
    }
}
