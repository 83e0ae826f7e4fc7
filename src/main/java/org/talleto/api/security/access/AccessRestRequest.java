package org.talleto.api.security.access;

/**
 * The JSON body of a request forwarded to the sign-in server's REST interface.
 */
public interface AccessRestRequest {
}
