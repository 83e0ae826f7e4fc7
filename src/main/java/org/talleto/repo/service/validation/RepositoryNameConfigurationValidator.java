package org.talleto.repo.service.validation;

import lombok.experimental.UtilityClass;

@UtilityClass
public class RepositoryNameConfigurationValidator {

    /**
     * Validate Repository name as configured in yaml
     * @param repoKey The repository name as configured under 'key' in the 'repositories' section
     * @throws IllegalArgumentException when the name is reserved or has a blacklisted prefix
     */
    public void validateYamlRepoName(String repoKey) throws IllegalArgumentException {
        // YAML keys get only the reserved and prefix checks. Length and character rules run in
        // validateInternalRepoName.
        RepositoryNameValidator.isReservedName(repoKey);
        RepositoryNameValidator.isBlacklistedPrefix(repoKey);
    }

    /**
     * Validate Repository name that has been already created.
     * @param repoKey The complete repository name
     * @param repoType the repository type, used for the max repo name length
     * @throws IllegalArgumentException when the key is blank, too long, forbidden or has a forbidden character
     */
    public void validateInternalRepoName(String repoKey, String repoType) throws IllegalArgumentException {
        // Checks run in this order and stop at the first exception, so a blank key is reported as
        // blank rather than as too short.
        RepositoryNameValidator.isKeyBlank(repoKey);
        RepositoryNameValidator.isMaxLengthExceed(repoKey, repoType);
        RepositoryNameValidator.isForbiddenName(repoKey);
        RepositoryNameValidator.isForbiddenCharacter(repoKey);
    }
}
