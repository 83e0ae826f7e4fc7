// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.common;

/**
 * Actions of a permission (the permission model of the sign-in server): what a user or group may
 * do on the repositories, builds or release bundles that a permission covers.
 */
public enum Action {
    READ,
    ANNOTATE,
    DEPLOY,
    DELETE,
    MANAGE,
    MANAGE_XRAY_MD,
    DISTRIBUTE
}
