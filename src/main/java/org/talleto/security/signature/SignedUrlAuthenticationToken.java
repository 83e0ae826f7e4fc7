package org.talleto.security.signature;

import java.util.Collection;

import org.springframework.security.authentication.AbstractAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;

/**
 * The authentication of a request with a signed URL: the user who signed it and, when the URL was
 * signed for one repository, that repository's key.
 */
public class SignedUrlAuthenticationToken extends AbstractAuthenticationToken {

    private final Object principal;
    private final String signedToken;
    private final String internalRepo;

    public SignedUrlAuthenticationToken(Object principal, String signedToken, String internalRepo,
            Collection<? extends GrantedAuthority> authorities) {
        super(authorities);
        this.principal = principal;
        this.signedToken = signedToken;
        this.internalRepo = internalRepo;
        setAuthenticated(true);
    }

    /**
     * @return the repository the URL was signed for, null for any repository
     */
    public String getInternalRepo() {
        return internalRepo;
    }

    @Override
    public Object getCredentials() {
        return signedToken;
    }

    @Override
    public Object getPrincipal() {
        return principal;
    }
}
