package org.talleto.security;

/**
 * An access control entry: a user or group and the mask of permissions granted to it (bits of
 * {@link ArtifactoryPermission#getMask()}).
 */
public interface AceInfo {

    String getPrincipal();

    boolean isGroup();

    int getMask();
}
