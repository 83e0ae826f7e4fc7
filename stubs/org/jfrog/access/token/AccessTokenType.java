// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.token;

/**
 * The form of a token value: a JWT (three dot-separated parts), a reference token (a short opaque
 * handle of a JWT kept by the server), or something else (e.g. a password or an API key).
 */
public enum AccessTokenType {
    JWT_ACCESS_TOKEN,
    REFERENCE_TOKEN,
    UNKNOWN
}
