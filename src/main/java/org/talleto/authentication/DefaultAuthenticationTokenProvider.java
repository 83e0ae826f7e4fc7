package org.talleto.authentication;

import org.apache.commons.lang3.NotImplementedException;
import org.jfrog.storage.authentication.AuthenticationTokenProvider;
import org.springframework.stereotype.Service;

/**
 * Default Authentication Token Provider is an implementation of AuthenticationTokenProvider whose operations are not
 * supported.
 */
@Service
public class DefaultAuthenticationTokenProvider implements AuthenticationTokenProvider {
    /**
     * Both operations always throw NotImplementedException, so any caller routed to this provider
     * fails at runtime instead of getting a token.
     */
    @Override
    public String getToken(String remoteUrl, String key) {
        throw new NotImplementedException("Not supported");
    }

    @Override
    public void invalidateTokens(String remoteUrl) {
        throw new NotImplementedException("Not supported");
    }
}
