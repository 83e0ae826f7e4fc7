// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.virtual.resolution;

import java.util.Collections;
import java.util.Map;

/**
 * The request behind a package-handler call: the repository and path asked for, the client's
 * headers and the server's external URL.
 */
public interface PackageRequestContext {

    String getRepoKey();

    String getPath();

    String getServletContextUrl();

    /**
     * A download URL to use instead of the remote repository's own; null by default.
     */
    default String getAlternativeUrl() {
        return null;
    }

    /**
     * The client's request headers; none by default.
     */
    default Map<String, String> getRequestHeaders() {
        return Collections.emptyMap();
    }
}
