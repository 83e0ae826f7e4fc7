package org.talleto.util;

import jakarta.annotation.Nullable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.Strings;

/**
 * Utility class for generating smart repository URLs from regular Artifactory Remote repository URLs.
 * 
 * Smart URLs follow the format:
 * {artifactory_base_url}/artifactory/api/{package_type}/{repo_key}
 * 
 * The package type is dynamically determined by the client endpoint (e.g., "pypi", "docker", "helm", "npm").
 */
@Slf4j
@UtilityClass
public class SmartRepoUrlUtils {

    private static final String SMART_URL_TEMPLATE = "{baseUrl}artifactory/api/{packagePrefix}/{repoKey}";

    /**
     * Generates a smart repository URL from a regular Artifactory Remote repository URL.
     *
     * @param remoteRepoUrl the original remote repository
     * @param prefixForSmartUrl prefix for the smart URL
     * @return smart repository URL, the given URL if no smart URL is required, or null if the URL is invalid.
     */
    public static @Nullable String buildSmartRepoUrl(String remoteRepoUrl, @Nullable String prefixForSmartUrl) {
        try {
            // The trailing slash is stripped first: the standard pattern allows nothing after the
            // repo name, and the repo key is taken from the last path element.
            String remoteRepoUrlNoTrailingSlash = removeTrailingSlash(remoteRepoUrl);
            URI uri = new URI(remoteRepoUrlNoTrailingSlash);
            if(isSmartRepoUrlRequired(remoteRepoUrlNoTrailingSlash, prefixForSmartUrl)){
                return buildSmartRepoUrl(uri, prefixForSmartUrl);
            }else{
                // no smart URL required - return as given
                return remoteRepoUrl;
            }
        } catch (URISyntaxException e) {
            log.warn("Could not get smart repo URL for remote URL '{}': {}", remoteRepoUrl, e.getMessage());
            // An unparsable URL gives null, not the input.
            return null;
        }
    }

    /**
     * @param prefixForSmartUrl addon prefix to be added to smart URL ("api/" is already part of the template)
     */
    public static boolean isSmartRepoUrlRequired(String remoteRepoUrl, String prefixForSmartUrl) {
        // A null prefix means no smart URL is ever built.
        if (remoteRepoUrl == null || prefixForSmartUrl == null) {
            return false;
        }
        try {
            URI uri = new URI(remoteRepoUrl);
            // All three must hold: the path starts with /artifactory/, there is exactly one
            // segment after it, and the URL is not already in smart form for this prefix.
            return isArtifactoryRequest(uri) && 
                   matchesStandardUrlFormat(remoteRepoUrl) &&
                   isNotAlreadySmartRepoUrl(remoteRepoUrl, prefixForSmartUrl);
        } catch (URISyntaxException e) {
            log.warn("Invalid URI for remote repo URL '{}': {}. Returning 'false' for smart repo URL requirement check", 
                remoteRepoUrl, e.getMessage());
            return false;
        }
    }

    /**
     * Checks if the remote repository URL is not already a smart repository URL.
     */
    private static boolean isNotAlreadySmartRepoUrl(String remoteRepoUrl, String prefixForSmartUrl) {
        return !matchesSmartUrlFormat(remoteRepoUrl, prefixForSmartUrl);
    }

    /**
     * Checks if the given URL matches the standard Artifactory URL format:
     * {scheme}://{host}/artifactory/{repo-name}
     * 
     * Examples of matching URLs:
     * - https://artifactory.company.com/artifactory/npm-virtual
     * - http://localhost:8082/artifactory/docker-local
     */
    public static boolean matchesStandardUrlFormat(String urlString) {
        if (urlString == null) {
            return false;
        }
        
        Pattern standardPattern = getStandardUrlPattern();
        return standardPattern.matcher(urlString).matches();
    }

    /**
     * Checks if the given URL matches the smart Artifactory URL format:
     * {scheme}://{host}/artifactory/api/{packagePrefix}/{reponame}
     * 
     * Examples of matching URLs:
     * - https://artifactory.company.com/artifactory/api/helm/helm-virtual
     * - http://localhost:8082/artifactory/api/npm/npm-private--2
     * 
     * @param urlString the URL to check
     * @param packagePrefix the package prefix (e.g., "docker", "helm", "npm")
     * @return true if the URL matches the smart URL format, false otherwise
     */
    public static boolean matchesSmartUrlFormat(String urlString, String packagePrefix) {
        if (urlString == null || packagePrefix == null) {
            return false;
        }
        
        Pattern smartPattern = buildSmartUrlPattern(packagePrefix);
        return smartPattern.matcher(urlString).matches();
    }

    /**
     * Builds the regex pattern for matching standard Artifactory URLs.
     * Pattern matches: {scheme}://{host}/artifactory/{repo-name}
     */
    private static Pattern getStandardUrlPattern() {
        // The host part also takes a port. Exactly one path segment follows /artifactory/, and a
        // query or fragment fails the match. A new Pattern is compiled on each call.
        String pattern = "^[^:]+://[^/?#]+/artifactory/[^/?#]+$";
        return Pattern.compile(pattern);
    }

    /**
     * Builds the regex pattern for matching smart Artifactory URLs.
     * Pattern matches: {scheme}://{host}/artifactory/api/{packagePrefix}/{reponame}
     */
    private static Pattern buildSmartUrlPattern(String packagePrefix) {
        // Quoted so regex characters in the prefix match literally.
        String escapedPrefix = Pattern.quote(packagePrefix);
        String pattern = "^[^:]+://[^/?#]+/artifactory/api/" + escapedPrefix + "/[^/?#]+$";
        return Pattern.compile(pattern);
    }

    /**
     * Builds smart repo URL from base url and repo
     */
    private static String buildSmartRepoUrl(URI uri, String packagePrefix) {
        URI uriBase = uri.resolve("/");
        return SMART_URL_TEMPLATE
                .replace("{baseUrl}", uriBase.toString())
                .replace("{packagePrefix}", packagePrefix)
                .replace("{repoKey}", getRepoKey(uri));
    }

    private static boolean isArtifactoryRequest(URI uri) {
        String baseUri = uri.resolve("/").toString();
        return uri.toString().startsWith(baseUri + "artifactory/");
    }

    private static String getRepoKey(URI uri) {
        String[] elements = uri.getPath().split("/");
        // Reached only after the standard pattern matched, so the path is /artifactory/{repo} and
        // the last element is the repo key.
        return elements[elements.length - 1];
    }

    private static String removeTrailingSlash(String remoteRepoUrl) {
        return Strings.CS.removeEnd(remoteRepoUrl, "/");
    }
}
