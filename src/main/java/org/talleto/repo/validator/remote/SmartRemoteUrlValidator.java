/*
 * Blocks remote repository creates and updates whose URL is in a standard upstream form that, for
 * its package type, requires a package-specific smart prefix the URL lacks. validate first checks
 * a global toggle. For each pending remote create or update, it then asks the injected package
 * specification for that type's prefix. The URL and prefix go to
 * isPackageSpecificUrlRequiredButNotSet, which decides using SmartRepoUrlUtils. The first failing
 * change throws ConfigurationException, so later changes in the same batch are not examined.
 */
package org.talleto.repo.validator.remote;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.talleto.common.ConstantValues;
import org.talleto.config.ConfigurationException;
import org.talleto.descriptor.repo.RepoType;
import org.talleto.model.RepoConfig;
import org.talleto.ph.PackageSpecification;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.talleto.util.SmartRepoUrlUtils;
import org.springframework.stereotype.Component;

import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_CREATE;
import static org.talleto.repo.RepoConfigChange.ConfigAction.REPO_UPDATE;

/**
 * Validator to enforce smart repository URL requirements for remote repositories.
 */
@Component
@Slf4j
@RequiredArgsConstructor
public class SmartRemoteUrlValidator implements RepoConfigChangeValidator {

    private static final String SMART_REPO_URL_CONFIG_DOCS_LINK = "https://docs.vendor.example/display/DOCS/Configure+a+Smart+Remote+Repository";
    /**
     * Supplies the smart-URL prefix for each package type; because the field is final, Lombok's
     * generated constructor takes it as a parameter.
     */
    private final PackageSpecification packageSpecification;

    @Override
    public void validate(RepoConfigChanges repoConfigChanges) {
        // With autoBlockInvalidSmartRepoUrl set to false, no change is checked at all, whatever
        // its URL.
        if (!ConstantValues.autoBlockInvalidSmartRepoUrl.getBoolean()) {
            log.debug("Skipping smart remote URL validation as '{}' is set to false",
                    ConstantValues.autoBlockInvalidSmartRepoUrl.getPropertyName());
            return;
        }

        for (RepoConfigChange change : repoConfigChanges.filterBy(RepoDetailsType.REMOTE, REPO_CREATE, REPO_UPDATE)) {
            RepoConfig newRepoConfig = change.getNewRepoConfig();
            // A change without a new config has no URL to inspect, so it is passed over rather
            // than failed.
            if (newRepoConfig == null) {
                continue;
            }

            String url = newRepoConfig.getUrl();
            RepoType packageType = newRepoConfig.getPackageType();
            // A null prefix makes the helper below return false, so types without a prefix always
            // pass.
            String prefixForSmartUrl = packageSpecification.getPrefixForSmartUrl(packageType);

            // The message interpolates the URL, the package type's display name and the
            // documentation link constant.
            if (isPackageSpecificUrlRequiredButNotSet(url, prefixForSmartUrl)) {
                throw new ConfigurationException(
                        """
                                Smart remote repository URL: '%s' for package type: '%s'
                                must contain the package-specific URL prefix.
                                For more information, refer to the documentation: %s
                                """.formatted(url, packageType.getDisplayName(), SMART_REPO_URL_CONFIG_DOCS_LINK)
                );
            }
        }
    }

    /**
     * Checks if the repository URL requires a package-specific path prefix but doesn't have it.
     *
     * @param url              Repository URL to validate
     * @param prefixForSmartUrl Package-specific URL prefix requirement
     * @return true if URL needs package-specific prefix but doesn't have it
     */
    private boolean isPackageSpecificUrlRequiredButNotSet(String url, String prefixForSmartUrl) {
        // If either the URL or the prefix is missing, there is nothing to enforce and the change
        // passes.
        if (url == null || prefixForSmartUrl == null) {
            return false;
        }

        // A URL already in smart format for this prefix satisfies the rule.
        if (SmartRepoUrlUtils.matchesSmartUrlFormat(url, prefixForSmartUrl)) {
            return false;
        }

        // Only a standard-format URL can fail: the utility then decides whether that particular
        // URL needs the smart prefix.
        if (SmartRepoUrlUtils.matchesStandardUrlFormat(url)) {
            return SmartRepoUrlUtils.isSmartRepoUrlRequired(url, prefixForSmartUrl);
        }

        // A URL matching neither recognised format passes this check.
        return false;
    }
}
