package org.talleto.security;

import jakarta.annotation.Nonnull;

import java.util.Set;

import org.talleto.security.ldap.UnavailableRememberMeException;
import org.springframework.security.authentication.AuthenticationProvider;

/**
 * An authentication provider bound to one realm that can also look up users and attach externally
 * sourced groups.
 */
public interface RealmAwareAuthenticationProvider extends AuthenticationProvider {
    /**
     * @return The provider's realm.
     */
    String getRealm();

    /**
     * Adds groups fetched on post authentication phase.
     *
     * @param username       that we need to authenticate with.
     * @param externalGroups to add to user model.
     */
    void addExternalGroups(String username, Set<UserGroupInfo> externalGroups);

    /**
     * Checks if a user is present in given provider.
     *
     * @param username - username wanted to check existence in provider
     * @return True if user is present in provider, false otherwise.
     */
    boolean userExists(String username);

    /**
     * Fetches the account details of an already authenticated user without verifying the user's password.
     * Not supported by default.
     *
     * @param username - username to attempt a post authentication extraction on
     * @return aggregation of a "simple" user with external groups for additional information
     */
    default @Nonnull SimpleUser reauthenticateRememberMe(String username) {
        // The default never returns. Callers must handle UnavailableRememberMeException, and
        // realms supporting remember-me must override this.
        throw new UnavailableRememberMeException("Current realm does not support remember me authentication");
    }
}
