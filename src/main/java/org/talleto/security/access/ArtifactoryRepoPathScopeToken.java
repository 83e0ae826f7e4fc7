package org.talleto.security.access;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The scope of a token that grants read on one repository path: "repo-path:&lt;sha1&gt;", where
 * the SHA-1 is taken over "repoKey/path".
 */
public final class ArtifactoryRepoPathScopeToken {

    private static final Pattern REPO_PATH_SCOPE = Pattern.compile("^repo-path:([0-9a-fA-F]{40})$");

    private ArtifactoryRepoPathScopeToken() {
    }

    public static boolean accepts(String scopeToken) {
        return scopeToken != null && REPO_PATH_SCOPE.matcher(scopeToken).matches();
    }

    /**
     * @return the path checksum the scope names (lower case)
     * @throws IllegalArgumentException if the scope is not a repository path scope
     */
    public static String getPath(String scopeToken) {
        Matcher matcher = REPO_PATH_SCOPE.matcher(scopeToken == null ? "" : scopeToken);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Not a repository path scope: " + scopeToken);
        }
        return matcher.group(1).toLowerCase();
    }
}
