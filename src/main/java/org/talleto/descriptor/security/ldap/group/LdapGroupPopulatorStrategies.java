package org.talleto.descriptor.security.ldap.group;

/**
 * How LDAP group membership is read: from the group's member attribute (static), from the user's
 * member-of attribute (dynamic) or from the user's place in the tree (hierarchical).
 */
public enum LdapGroupPopulatorStrategies {
    STATIC,
    DYNAMIC,
    HIERARCHICAL
}
