package org.talleto.authentication.context;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * The decision of an authentication context filter for a request, with the cache key and login
 * identifier of its credentials and the token taken out of the request.
 */
@Getter
@Builder
@ToString(exclude = "extractedAuthorizationToken")
public class AuthenticationContext {
    private final AuthenticationContextStatus authenticationStatus;
    private final String cacheKey;
    private final String loginIdentifier;
    private final String extractedAuthorizationToken;
}
