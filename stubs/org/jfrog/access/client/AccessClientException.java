// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client;

/**
 * Any failure of a call to the sign-in server (transport, bad answer, refused request).
 */
public class AccessClientException extends RuntimeException {

    public AccessClientException(String message) {
        super(message);
    }

    public AccessClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
