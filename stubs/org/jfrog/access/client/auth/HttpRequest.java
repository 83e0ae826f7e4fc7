// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

import java.util.Optional;

/**
 * The headers of an incoming request, as the client reads them for a login by request.
 */
public interface HttpRequest {

    Optional<String> getHeader(String name);
}
