package org.talleto.addon.onboarding;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.repo.RepoType;

/**
 * Follows the first steps of users with packages, for the on-boarding experience.
 */
public interface OnBoardingAddon extends Addon {

    void userDownloadedPackage(RepoType repoType, String repoKey, String packageName, String version);

    void userUploadedPackage(RepoType repoType, String repoKey, String packageName, String version);
}
