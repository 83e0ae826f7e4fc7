package org.talleto.security;

/**
 * What a user or group may do on a repository path, a build or a release bundle. Each permission
 * is one bit of an ACE mask.
 */
public enum ArtifactoryPermission {
    READ(1),
    DEPLOY(2),
    DELETE(4),
    ANNOTATE(8),
    MANAGE(16),
    MANAGED_XRAY_META(32),
    DISTRIBUTE(64);

    private final int mask;

    ArtifactoryPermission(int mask) {
        this.mask = mask;
    }

    public int getMask() {
        return mask;
    }
}
