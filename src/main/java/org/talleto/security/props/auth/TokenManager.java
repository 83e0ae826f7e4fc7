package org.talleto.security.props.auth;

import org.talleto.security.props.auth.model.TokenKeyValue;
import org.talleto.security.props.auth.model.TokenManagerKey;

/**
 * Creates tokens for package clients: access tokens of the user, so that a login with the token
 * finds its user.
 */
public interface TokenManager {

    TokenKeyValue createToken(TokenManagerKey key);
}
