package org.talleto.security;

/**
 * The kinds of resources that permission targets cover.
 */
public enum ArtifactoryResourceType {
    REPO,
    BUILD,
    RELEASE_BUNDLES
}
