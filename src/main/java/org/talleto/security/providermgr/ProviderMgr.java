package org.talleto.security.providermgr;

import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.props.auth.model.TokenManagerKey;

/**
 * Gets a token for a user from a token provider and keeps it for the user.
 */
public interface ProviderMgr {

    OauthModel fetchAndStoreTokenFromProvider(TokenManagerKey key);
}
