// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.rest.user;

/**
 * The multi-factor sign-in state of a user.
 */
public enum MfaStatus {
    NONE,
    PENDING,
    ENROLLED
}
