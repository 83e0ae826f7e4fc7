/*
 * Creates a token through the OauthManager bean found in the application context and wraps it as
 * an AuthenticationModel stamped with the current time. A runtime failure becomes a 500 error
 * model instead of an exception.
 */
package org.talleto.security.providermgr;

import org.talleto.api.context.ContextHelper;
import org.talleto.security.props.auth.OauthManager;
import org.talleto.security.props.auth.model.AuthenticationModel;
import org.talleto.security.props.auth.model.OauthErrorModel;
import org.talleto.security.props.auth.model.OauthModel;
import org.talleto.security.props.auth.model.TokenKeyValue;
import org.talleto.security.props.auth.model.TokenManagerKey;
import org.talleto.util.date.DateUtils;

/**
 * Gets tokens from the OAuth token manager.
 */
public class OAuthProviderMgr implements ProviderMgr {

    @Override
    public OauthModel fetchAndStoreTokenFromProvider(TokenManagerKey key) {
        try {
            // Looked up on every call and inside the try, so a runtime failure of the lookup also
            // ends as the error model.
            OauthManager oauthManager = ContextHelper.get().beanForType(OauthManager.class);
            TokenKeyValue token = oauthManager.createToken(key);
            return new AuthenticationModel(token.getToken(), DateUtils.formatBuildDate(System.currentTimeMillis()),
                    (int) token.getExpiresIn());
        } catch (RuntimeException e) {
            return new OauthErrorModel(500, "Failed to create a token", e.getMessage());
        }
    }
}
