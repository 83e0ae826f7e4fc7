// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.router.registration;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.jfrog.access.common.ServiceId;

/**
 * What a service registers with the router: its id, its node, its endpoints and its health check.
 */
@Getter
@ToString
@AllArgsConstructor
public class RouterRegistrationData {
    private final ServiceId serviceId;
    private final String nodeId;
    private final List<LocalEndpoint> localEndpoints;
    private final Endpoint healthCheck;
}
