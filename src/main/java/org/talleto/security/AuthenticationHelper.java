package org.talleto.security;

import lombok.experimental.UtilityClass;

import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

/**
 * Access to the authentication of the current thread.
 */
@UtilityClass
public class AuthenticationHelper {

    /**
     * @return the current authentication, null if there is none
     */
    public static Authentication getAuthentication() {
        return SecurityContextHolder.getContext().getAuthentication();
    }
}
