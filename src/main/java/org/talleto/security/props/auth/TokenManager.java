package org.talleto.security.props.auth;

import org.talleto.security.props.auth.model.TokenKeyValue;
import org.talleto.security.props.auth.model.TokenManagerKey;

/**
 * Creates tokens for package clients (kept as user properties, so that a login with the token
 * finds its user).
 */
public interface TokenManager {

    TokenKeyValue createToken(TokenManagerKey key);
}
