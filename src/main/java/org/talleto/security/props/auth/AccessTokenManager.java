package org.talleto.security.props.auth;

import java.util.List;

import org.talleto.api.security.access.CreatedTokenInfo;
import org.talleto.api.security.access.UserTokenSpec;
import org.talleto.common.ConstantValues;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AppliedPermissionsScopeToken;
import org.talleto.security.props.auth.model.TokenKeyValue;
import org.talleto.security.props.auth.model.TokenManagerKey;
import org.springframework.stereotype.Service;

/**
 * The token manager of package and OAuth logins: an access token with the user's own rights,
 * living {@link ConstantValues#genericTokensExpirationTimeSecs} seconds, created as the current
 * user.
 */
@Service
public class AccessTokenManager implements OauthManager {

    private final AccessService accessService;

    public AccessTokenManager(AccessService accessService) {
        this.accessService = accessService;
    }

    @Override
    public TokenKeyValue createToken(TokenManagerKey key) {
        CreatedTokenInfo token = accessService.createToken(UserTokenSpec.create(key.getUsername())
                .scope(List.of(AppliedPermissionsScopeToken.APPLIED_PERMISSIONS_USER))
                .expiresIn(ConstantValues.genericTokensExpirationTimeSecs.getLong()));
        return new TokenKeyValue(token.getTokenValue(), token.getExpiresIn());
    }
}
