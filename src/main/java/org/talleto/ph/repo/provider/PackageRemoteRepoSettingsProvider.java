/*
 * Contract for plug-ins that adjust a new remote repository's config: checked in turn by package
 * type and applicability, then asked to apply settings in place.
 */
package org.talleto.ph.repo.provider;

import javax.annotation.Nonnull;

import org.talleto.model.RemoteRepoConfig;

public interface PackageRemoteRepoSettingsProvider {
    boolean isPackageTypeSupported(@Nonnull RemoteRepoConfig config);
    boolean isApplicable(@Nonnull RemoteRepoConfig config);
    void applySettings(@Nonnull RemoteRepoConfig config);
}
