package org.talleto.security;

import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.security.access.AccessService;
import org.talleto.security.access.AccessTokenAuthentication;
import org.talleto.security.access.providers.AccessApiKeyAuthenticationProvider;
import org.talleto.security.access.providers.AccessInternalAuthenticationProvider;
import org.talleto.security.access.providers.AccessTokenAuthenticationProviderV2;
import org.talleto.security.authentication.GitHubEnterpriseAuthenticationProvider;
import org.talleto.security.props.auth.PropsAuthenticationToken;
import org.jfrog.access.token.AccessTokenType;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.ProviderManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.stereotype.Component;

/**
 * The program's authentication manager. A password encrypted with the master key (as
 * {@link org.talleto.api.security.SecurityService#createEncryptedPasswordIfNeeded} hands it out) is
 * decrypted first. Logins by user property and by access token (an access token in the password
 * place too) go to the API key and token providers; other user name and password logins go to the
 * OAuth provider (container token requests only) and then to the internal realm's provider.
 */
@Component("passwordDecryptingManager")
public class PasswordDecryptingManager implements AuthenticationManager {

    private final AccessService accessService;
    private final ProviderManager tokenProviders;
    private final ProviderManager passwordProviders;

    public PasswordDecryptingManager(AccessService accessService, AccessApiKeyAuthenticationProvider apiKeyProvider,
            AccessTokenAuthenticationProviderV2 tokenProvider, AccessInternalAuthenticationProvider internalProvider,
            GitHubEnterpriseAuthenticationProvider oauthProvider) {
        this.accessService = accessService;
        this.tokenProviders = new ProviderManager(apiKeyProvider, tokenProvider);
        this.passwordProviders = new ProviderManager(oauthProvider, internalProvider);
    }

    @Override
    public Authentication authenticate(Authentication authentication) throws AuthenticationException {
        Authentication login = decrypted(authentication);
        boolean byToken = login instanceof PropsAuthenticationToken || login instanceof AccessTokenAuthentication
                || (login.getCredentials() instanceof String credentials
                && accessService.getAccessTokenType(credentials) != AccessTokenType.UNKNOWN);
        return (byToken ? tokenProviders : passwordProviders).authenticate(login);
    }

    private static Authentication decrypted(Authentication authentication) {
        if (authentication.getClass() == UsernamePasswordAuthenticationToken.class
                && authentication.getCredentials() instanceof String password) {
            String plain = CryptoHelper.decryptIfNeeded(ArtifactoryHome.get(), password);
            if (!plain.equals(password)) {
                UsernamePasswordAuthenticationToken decrypted =
                        new UsernamePasswordAuthenticationToken(authentication.getPrincipal(), plain);
                decrypted.setDetails(authentication.getDetails());
                return decrypted;
            }
        }
        return authentication;
    }
}
