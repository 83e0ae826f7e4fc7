// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.router.registration;

/**
 * The protocol a registered endpoint speaks.
 */
public enum EndpointProtocol {
    HTTP1
}
