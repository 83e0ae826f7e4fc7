package org.talleto.security;

/**
 * The authentication of a request that another node of the same cluster sends as the system user.
 */
public class HaSystemAuthenticationToken extends SystemAuthenticationToken {

    public HaSystemAuthenticationToken() {
        super();
    }
}
