package org.talleto.util;

import org.apache.commons.lang3.StringUtils;
import org.talleto.api.config.CentralConfigService;
import org.talleto.repo.federated.FederatedMember;

/**
 * A federated repository's member is addressed by a URL, or by a template that starts with the
 * {@value #BASE_URL_PLACEHOLDER} placeholder and is resolved against the configured federation base
 * URL, e.g. "{baseUrl}/libs-fed".
 */
public final class FederatedMemberUtils {

    public static final String BASE_URL_PLACEHOLDER = "{baseUrl}";

    private FederatedMemberUtils() {
    }

    public static String resolveUrl(FederatedMember member, CentralConfigService centralConfigService) {
        return resolveUrl(member.getUrlOrTemplate(), centralConfigService);
    }

    /**
     * The URL with the placeholder replaced by the configured base URL, without a trailing slash.
     */
    public static String resolveUrl(String urlOrTemplate, CentralConfigService centralConfigService) {
        return resolveUrl(urlOrTemplate, centralConfigService.getDescriptor().getFederatedRepoUrlBaseOrDefault());
    }

    /**
     * True when the member is the local repository itself: its URL is the base URL followed by the
     * repository key.
     */
    public static boolean isLocal(FederatedMember member, String localRepoKey, String baseUrl) {
        String memberUrl = resolveUrl(member.getUrlOrTemplate(), baseUrl);
        return memberUrl != null && memberUrl.equals(trimSlashes(baseUrl) + "/" + localRepoKey);
    }

    private static String resolveUrl(String urlOrTemplate, String baseUrl) {
        if (urlOrTemplate == null) {
            return null;
        }
        String url = urlOrTemplate.trim();
        if (url.startsWith(BASE_URL_PLACEHOLDER)) {
            url = trimSlashes(baseUrl) + "/" + StringUtils.stripStart(url.substring(BASE_URL_PLACEHOLDER.length()), "/");
        }
        return StringUtils.removeEnd(url, "/");
    }

    private static String trimSlashes(String url) {
        return StringUtils.stripEnd(StringUtils.defaultString(url), "/");
    }
}
