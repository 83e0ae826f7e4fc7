package org.talleto.api.repo.validation;

import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.lang3.StringUtils;

/**
 * Checks on the URL of a remote repository.
 */
public final class RepoUrlValidator {

    private RepoUrlValidator() {
    }

    /**
     * Refuses a remote repository URL whose host is this server's own host, so that a remote
     * repository never proxies the server that serves it. A blank or unparsable URL is left to the
     * other URL checks.
     *
     * @throws IllegalArgumentException when the URL points back to the base server host
     */
    public static void validateNoSelfPointingUrl(String baseServerHost, String repoKey, String url) {
        if (StringUtils.isBlank(baseServerHost) || StringUtils.isBlank(url)) {
            return;
        }
        String host;
        try {
            host = new URI(url.trim()).getHost();
        } catch (URISyntaxException e) {
            return;
        }
        if (host != null && host.equalsIgnoreCase(baseServerHost)) {
            throw new IllegalArgumentException("Remote repository '" + repoKey + "' URL '" + url
                    + "' points to this server's own host '" + baseServerHost + "'");
        }
    }
}
