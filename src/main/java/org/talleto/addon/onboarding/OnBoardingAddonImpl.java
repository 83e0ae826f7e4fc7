package org.talleto.addon.onboarding;

import lombok.extern.slf4j.Slf4j;

import org.talleto.descriptor.repo.RepoType;
import org.springframework.stereotype.Component;

/**
 * The on-boarding experience belongs to the web client, which this installation does not serve: the first
 * steps of users are not followed.
 */
@Slf4j
@Component
public class OnBoardingAddonImpl implements OnBoardingAddon {

    @Override
    public void userDownloadedPackage(RepoType repoType, String repoKey, String packageName, String version) {
        log.trace("Downloaded {} {}:{} from '{}'", repoType, packageName, version, repoKey);
    }

    @Override
    public void userUploadedPackage(RepoType repoType, String repoKey, String packageName, String version) {
        log.trace("Uploaded {} {}:{} to '{}'", repoType, packageName, version, repoKey);
    }

    @Override
    public boolean isDefault() {
        return true;
    }
}
