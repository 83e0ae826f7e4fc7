/*
 * An authentication provider that can also check a username and password directly.
 */
package org.talleto.security;

import org.springframework.security.authentication.AuthenticationProvider;

public interface UserPassAuthenticationProvider extends AuthenticationProvider {

    boolean canUserLogin(String username, String password);
}
