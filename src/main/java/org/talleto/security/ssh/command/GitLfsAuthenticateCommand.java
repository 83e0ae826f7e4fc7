/*
 * Answers an SSH git-lfs-authenticate command with the LFS endpoint and a bearer token. The
 * command string is matched against a fixed pattern and split into repository key, operation and
 * optional blob digest. A response map gets an href pointing at the repository's LFS API under the
 * server base URL, and a header map gets an Authorization value with a token generated for the SSH
 * session's user. parseCommandDetails must have filled the command field before sendAuthHeader
 * runs, because building the href reads the parsed repository key.
 */
package org.talleto.security.ssh.command;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

import org.talleto.api.config.CentralConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.ssh.UsernameAttributeKey;
import org.talleto.security.ssh.model.GitLfsCommandDetails;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.jfrog.client.util.PathUtils;

@Slf4j
public class GitLfsAuthenticateCommand extends AbstractAuthenticateCommand {
    public static final String COMMAND_NAME = "git-lfs-authenticate";

    // git-lfs-authenticate [/]artifactory/<repoKey> <operation> [<blob digest>]
    private static final Pattern COMMAND_PATTERN = Pattern.compile("git-lfs-authenticate /?artifactory/([^\\s]+) ([^\\s]+)( [^\\s]*)?");

    /**
     * Parsed form of the command. It is set only by parseCommandDetails and read when the response
     * is built.
     */
    private GitLfsCommandDetails command;

    public GitLfsAuthenticateCommand(CentralConfigService centralConfigService, UserGroupStoreService userGroupService,
                                     ArtifactoryHome artifactoryHome, ArtifactoryContext artifactoryContext, String command) {
        super(centralConfigService, userGroupService, artifactoryHome, artifactoryContext, command);
    }

    @Override
    protected void parseCommandDetails(String command) {
        // matches() requires the whole string to fit the pattern. For "git-lfs-authenticate
        // /artifactory/lfs-local download abc", group 1 is "lfs-local", group 2 is "download" and
        // group 3 is " abc" with its leading space.
        Matcher matcher = COMMAND_PATTERN.matcher(command);
        if (!matcher.matches()) {
            log.debug("Unable to parse git-lfs command {}", command);
            throw new IllegalArgumentException("Unable to parse git-lfs command " + command);
        }

        String blob = matcher.group(3);
        if (blob != null){
            // Group 3 includes the separating space, so the first character is dropped. A trailing
            // lone space gives an empty digest rather than null.
            blob = blob.substring(1);
        }

        this.command = new GitLfsCommandDetails(
                matcher.group(1),
                matcher.group(2),
                blob
        );
    }

    @Override
    protected void sendAuthHeader() throws IOException {
        Map<String, Object> response = new HashMap<>();
        Map<String, Object> header = new HashMap<>();

        setResponseHeaderAndData(response, header);
        writeResponse(response, header);
    }

    private void setResponseHeaderAndData(Map<String, Object> response, Map<String, Object> header){
        String urlBase = getBaseUrl();

        // A trailing slash is added to the base only when missing, so base "B" and base "B/" both
        // give "B/api/lfs/<repoKey>".
        response.put("href", PathUtils.addTrailingSlash(urlBase) + "api/lfs/" + command.repoKey());
        // The username comes from the SSH server session attribute, not from the command text.
        String username = serverSession.getAttribute(new UsernameAttributeKey());
        CreatedTokenInfo tokenInfo = generateUniqueToken(username);

        // The generated token value is sent as a standard bearer credential.
        header.put("Authorization", "Bearer " + tokenInfo.getTokenValue());
    }
}
