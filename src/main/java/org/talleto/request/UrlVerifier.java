package org.talleto.request;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Guards the outgoing requests of remote repositories against addresses they must not reach
 * (server-side request forgery): a repository URL must not point at a link-local address (such
 * as a cloud metadata endpoint); a redirect an upstream sends must be http(s) and may in addition
 * not lead to this host (loopback) or an unspecified or multicast address.
 */
@Slf4j
@Component
public class UrlVerifier {

    /**
     * True when the remote repository's URL is not allowed.
     */
    public boolean isRemoteRepoBlocked(String url, String repoKey) {
        InetAddress[] addresses = resolve(url, repoKey);
        if (addresses == null) {
            return false;
        }
        for (InetAddress address : addresses) {
            if (address.isLinkLocalAddress()) {
                log.warn("Remote repository '{}' URL '{}' points at a link-local address", repoKey, url);
                return true;
            }
        }
        return false;
    }

    /**
     * True when a redirect of the remote repository's upstream to the given absolute URL may not be
     * followed.
     */
    public boolean isRedirectTargetBlocked(String url, String repoKey) {
        if (!isHttpUrl(url)) {
            log.debug("Redirect of repository '{}' to a non-http URL: {}", repoKey, url);
            return true;
        }
        InetAddress[] addresses = resolve(url, repoKey);
        if (addresses == null) {
            return false;
        }
        for (InetAddress address : addresses) {
            if (address.isLinkLocalAddress() || address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || address.isMulticastAddress()) {
                log.debug("Redirect of repository '{}' to '{}' leads to blocked address {}", repoKey, url, address);
                return true;
            }
        }
        return false;
    }

    private static boolean isHttpUrl(String url) {
        try {
            String scheme = URI.create(StringUtils.trim(url)).getScheme();
            return scheme != null && (scheme.toLowerCase(Locale.ROOT).equals("http")
                    || scheme.toLowerCase(Locale.ROOT).equals("https"));
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * The addresses of the URL's host; null when the URL has no host or the host is unknown (then
     * the request itself fails, there is nothing to guard).
     */
    private static InetAddress[] resolve(String url, String repoKey) {
        if (!isHttpUrl(url)) {
            return null;
        }
        String host = URI.create(StringUtils.trim(url)).getHost();
        if (StringUtils.isBlank(host)) {
            return null;
        }
        try {
            return InetAddress.getAllByName(host);
        } catch (UnknownHostException e) {
            log.debug("Cannot resolve host '{}' of repository '{}': {}", host, repoKey, e.getMessage());
            return null;
        }
    }
}
