package org.talleto.security.access;

import org.talleto.api.security.access.AccessRestRequest;

/**
 * Forwards requests to the sign-in server's REST interface.
 */
public interface AccessRestClient {

    /**
     * Posts the request as JSON to the server's path and reads the answer as the response type.
     *
     * @param requestPath        the path under the server's URL, starting with "/"
     * @param authorizationValue the Authorization header to send
     * @throws IllegalArgumentException if the server refuses the request or cannot be reached
     */
    <T> T executePostRequest(AccessRestRequest accessRestRequest, String requestPath, String authorizationValue,
            Class<T> responseType);
}
