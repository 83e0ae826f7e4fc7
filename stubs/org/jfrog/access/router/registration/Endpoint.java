// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.router.registration;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A port and path of a service (used for its health check).
 */
@Getter
@ToString
@AllArgsConstructor
public class Endpoint {
    private final int port;
    private final String path;
}
