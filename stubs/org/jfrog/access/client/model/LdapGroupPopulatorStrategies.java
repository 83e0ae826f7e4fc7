// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

/**
 * How LDAP group membership is read: from the group (static), from the user (dynamic) or from the
 * user's place in the tree (hierarchical).
 */
public enum LdapGroupPopulatorStrategies {
    STATIC,
    DYNAMIC,
    HIERARCHICAL
}
