package org.talleto.addon.ansible;

import org.talleto.common.addon.Addon;
import org.talleto.security.props.auth.model.OAuth2TokenModel;

/**
 * Ansible remote repositories whose upstream signs in with single sign-on.
 */
public interface AnsibleAddon extends Addon {

    /**
     * Trades the refresh token for a new access token at the OAuth2 endpoint of the remote
     * repository.
     *
     * @return the new token, or null when the key names no Ansible remote repository or no request
     *         can be built
     */
    OAuth2TokenModel fetchSsoToken(String authUrl, String refreshToken, String repoKey);
}
