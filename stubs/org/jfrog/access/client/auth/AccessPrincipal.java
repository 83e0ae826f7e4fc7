// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.auth;

/**
 * Who a permission check or a login is about: a user, a set of groups, or a service.
 */
public interface AccessPrincipal {

    /**
     * @return the principal's name (user name or service subject), null for a groups-only principal
     */
    String getName();
}
