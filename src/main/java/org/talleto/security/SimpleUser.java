/*
 * Wraps a required UserInfo and answers Spring Security's UserDetails questions from it, so a user
 * can serve as an Authentication principal. Every getter reads the wrapped user at call time, and
 * nothing is copied. Identity for equals, hashCode and toString is the user name alone.
 */
package org.talleto.security;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;

/**
 * The principal of an authentication: a {@link UserInfo} seen as Spring Security user details.
 * Users are equal by user name.
 */
public class SimpleUser implements UserDetails, Serializable {

    public static final String ROLE_USER = "ROLE_USER";
    public static final String ROLE_ADMIN = "ROLE_ADMIN";

    private final UserInfo descriptor;

    public SimpleUser(UserInfo descriptor) {
        // A null user fails at once with a NullPointerException carrying this message, so no
        // getter needs a null check.
        this.descriptor = Objects.requireNonNull(descriptor, "user is required");
    }

    public UserInfo getDescriptor() {
        return descriptor;
    }

    @Override
    public String getUsername() {
        return descriptor.getUsername();
    }

    @Override
    public String getPassword() {
        return descriptor.getPassword();
    }

    public String getEmail() {
        return descriptor.getEmail();
    }

    @Override
    public Collection<? extends GrantedAuthority> getAuthorities() {
        // Built anew on each call. Every user gets ROLE_USER, and effective administrators also
        // get ROLE_ADMIN, even when their rights come from something other than the admin flag.
        List<GrantedAuthority> authorities = new ArrayList<>();
        authorities.add(new SimpleGrantedAuthority(ROLE_USER));
        if (isEffectiveAdmin()) {
            authorities.add(new SimpleGrantedAuthority(ROLE_ADMIN));
        }
        return authorities;
    }

    public boolean isAdmin() {
        return descriptor.isAdmin();
    }

    public boolean isEffectiveAdmin() {
        return descriptor.isEffectiveAdmin();
    }

    public boolean isAnonymous() {
        return descriptor.isAnonymous();
    }

    public boolean isAppliedPermissionsGroups() {
        return descriptor.isAppliedPermissionsGroups();
    }

    public boolean isIdentity() {
        return descriptor.isIdentity();
    }

    @Override
    public boolean isAccountNonLocked() {
        // Only the LOCKED status counts as locked, and only DISABLED as disabled. Any other
        // status, or null, leaves the account usable for Spring Security's checks.
        return descriptor.getStatus() != ArtifactoryUserStatus.LOCKED;
    }

    @Override
    public boolean isCredentialsNonExpired() {
        return !descriptor.isCredentialsExpired();
    }

    @Override
    public boolean isEnabled() {
        return descriptor.getStatus() != ArtifactoryUserStatus.DISABLED;
    }

    @Override
    public boolean equals(Object o) {
        // Wrappers of two different UserInfo objects with the same name are equal, so sets and
        // maps of principals merge them.
        return this == o || (o instanceof SimpleUser other && Objects.equals(getUsername(), other.getUsername()));
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getUsername());
    }

    @Override
    public String toString() {
        return getUsername();
    }
}
