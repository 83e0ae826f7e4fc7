package org.talleto.authentication;

/**
 * The kinds of authentication context filters.
 */
public enum ArtifactoryAuthenticationType {
    PACKAGES_AUTH
}
