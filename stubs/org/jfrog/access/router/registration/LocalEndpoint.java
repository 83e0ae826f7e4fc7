// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.router.registration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A local port of a service with the paths the router sends to it.
 */
@Getter
@ToString
@AllArgsConstructor
public class LocalEndpoint {
    private final int port;
    private final EndpointProtocol protocol;
    private final List<RoutePath> routePaths;
}
