/*
 * Checks that a non-admin user may create, update or delete the repositories in a batch of config
 * changes, and throws a ConfigurationException with code 403 on the first failing check. Admins
 * skip every check. Other users pass a per-repo predicate of project-admin status plus a
 * project-scoped permission for the action, and a repo-type allow-list. Updates are judged change
 * by change so that toggling only the Xray index flag can rest on Xray permission instead of
 * update permission. Failing repo keys are gathered first, so a single message names every repo
 * that failed.
 */
package org.talleto.repo.validator.projects;

import jakarta.annotation.Nonnull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.talleto.api.repo.RepoActionType;
import org.talleto.api.security.SecurityService;
import org.talleto.config.ConfigurationException;
import org.talleto.model.RepoConfig;
import org.talleto.model.SecurityConfig;
import org.talleto.repo.RepoConfigChange;
import org.talleto.repo.RepoConfigChange.ConfigAction;
import org.talleto.repo.RepoDetailsType;
import org.talleto.repo.RepoPathFactory;
import org.talleto.repo.interceptor.RepoConfigChangeValidator;
import org.talleto.repo.interceptor.RepoConfigChanges;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import static org.talleto.repo.RepoDetailsType.LOCAL;
import static org.talleto.repo.RepoDetailsType.RELEASE_BUNDLE;
import static org.talleto.repo.RepoDetailsType.REMOTE;
import static org.talleto.repo.RepoDetailsType.VIRTUAL;

@Component
public class ProjectAuthorizationConfigChangeValidator implements RepoConfigChangeValidator {
    /**
     * Repo detail types a non-admin may touch; any other type fails validateAllowedRepos.
     */
    private static final Set<RepoDetailsType> ALLOWED_REPO_TYPES = Set.of(LOCAL, REMOTE, VIRTUAL, RELEASE_BUNDLE);

    private final SecurityService securityService;

    @Autowired
    public ProjectAuthorizationConfigChangeValidator(SecurityService securityService) {
        this.securityService = securityService;
    }

    @Override
    public void validate(RepoConfigChanges repoConfigChanges) {
        // Admins return before any change is inspected, so nothing below applies to them.
        if (securityService.isAdmin()) {
            return;
        }

        // The three actions run in this order, and the first failure throws, so later groups are
        // never checked.
        validateCreateChanges(repoConfigChanges.filterBy(ConfigAction.REPO_CREATE));
        validateUpdateChanges(repoConfigChanges.filterBy(ConfigAction.REPO_UPDATE));
        validateDeleteChanges(repoConfigChanges.filterBy(ConfigAction.REPO_DELETE));
    }

    private void validateCreateChanges(List<RepoConfigChange> createChanges) {
        if (!createChanges.isEmpty()) {
            // Creates are judged on the new config; changes with no new config are dropped from
            // this set and so checked by neither predicate.
            Set<RepoConfig> repoConfigs = extractRepoConfigs(createChanges, RepoConfigChange::getNewRepoConfig);
            validateAuthorization(repoConfigs, RepoActionType.CREATE);
            validateAllowedRepos(repoConfigs, "create");
        }
    }

    private void validateUpdateChanges(List<RepoConfigChange> updateChanges) {
        if (!updateChanges.isEmpty()) {
            // The allow-list uses the extracted set, while authorization goes over the raw change
            // list, so an update missing a config still fails there.
            Set<RepoConfig> repoConfigs = extractRepoConfigs(updateChanges, RepoConfigChange::getNewRepoConfig);
            validateAllowedRepos(repoConfigs, "update");
            validateUpdateAuthorization(updateChanges);
        }
    }

    private void validateUpdateAuthorization(List<RepoConfigChange> updateChanges) {
        // Collected into an ArrayList because buildErrorMsg removes the first element from the
        // list it gets.
        List<String> failedRepoKeys = updateChanges.stream()
                .filter(change -> !isUpdateAuthorized(change))
                .map(RepoConfigChange::getRepoKey)
                .collect(Collectors.toCollection(ArrayList::new));
        if (!failedRepoKeys.isEmpty()) {
            throwInsufficientPermission(failedRepoKeys, RepoActionType.UPDATE);
        }
    }

    private boolean isUpdateAuthorized(RepoConfigChange change) {
        RepoConfig newRepoConfig = change.getNewRepoConfig();
        RepoConfig oldRepoConfig = change.getOldRepoConfig();
        // An update missing either side cannot be compared, so it counts as unauthorized.
        if (newRepoConfig == null || oldRepoConfig == null) {
            return false;
        }
        // With no Xray index toggle to judge, the update needs ordinary update permission on the
        // repo.
        if (isPlainUpdateWithoutXrayIndexToggle(oldRepoConfig, newRepoConfig)) {
            return hasUpdatePermission(newRepoConfig);
        }
        return isXrayIndexToggleAuthorized(oldRepoConfig, newRepoConfig);
    }

    /**
     * True when either side lacks a security config, since the Xray flag can only be compared when
     * both are present.
     */
    private static boolean isPlainUpdateWithoutXrayIndexToggle(RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        return oldRepoConfig.getSecurityConfig() == null
                || newRepoConfig.getSecurityConfig() == null
                || !xrayIndexChanged(oldRepoConfig, newRepoConfig);
    }

    private boolean isXrayIndexToggleAuthorized(RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        if (!canToggleXrayIndex(newRepoConfig)) {
            return false;
        }
        // A toggle by a project admin with Xray rights passes alone; if other fields also changed,
        // update permission is needed too. Example: flag false to true with nothing else changed
        // passes without update permission.
        return !nonXrayFieldsChanged(oldRepoConfig, newRepoConfig) || hasUpdatePermission(newRepoConfig);
    }

    private boolean hasUpdatePermission(RepoConfig newRepoConfig) {
        return getAuthorizationPredicate(RepoActionType.UPDATE).test(newRepoConfig);
    }

    /**
     * Both checks use the new config's key, so a renamed repo is judged by its new key.
     */
    private boolean canToggleXrayIndex(RepoConfig newRepoConfig) {
        return securityService.isProjectAdmin(RepoPathFactory.create(newRepoConfig.getKey()))
                && securityService.canXrayIndexProjectRepoResource(newRepoConfig.getKey());
    }

    private static boolean xrayIndexChanged(RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        return oldRepoConfig.getSecurityConfig().isXrayIndex() != newRepoConfig.getSecurityConfig().isXrayIndex();
    }

    private static boolean nonXrayFieldsChanged(RepoConfig oldRepoConfig, RepoConfig newRepoConfig) {
        // Compares every config section, with security compared field by field so the Xray flag
        // alone does not count as a change.
        return !Objects.equals(oldRepoConfig.getBaseConfig(), newRepoConfig.getBaseConfig())
                || !Objects.equals(oldRepoConfig.getRepoTypeConfig(), newRepoConfig.getRepoTypeConfig())
                || !Objects.equals(oldRepoConfig.getPackageTypeConfig(), newRepoConfig.getPackageTypeConfig())
                || securityChangedIgnoringXrayIndex(oldRepoConfig.getSecurityConfig(), newRepoConfig.getSecurityConfig());

    }

    /**
     * Only the fields listed here count; a security field added later is ignored unless added to
     * this check.
     */
    private static boolean securityChangedIgnoringXrayIndex(SecurityConfig oldSec, SecurityConfig newSec) {
        return !Objects.equals(oldSec.getPrimaryKeyPairRef(), newSec.getPrimaryKeyPairRef())
                || !Objects.equals(oldSec.getSecondaryKeyPairRef(), newSec.getSecondaryKeyPairRef())
                || oldSec.isHideUnauthorizedResources() != newSec.isHideUnauthorizedResources()
                || !Objects.equals(oldSec.getKeyPair(), newSec.getKeyPair())
                || oldSec.getSignedUrlTtl() != newSec.getSignedUrlTtl()
                || oldSec.getXrayDataTtl() != newSec.getXrayDataTtl()
                || !Objects.equals(oldSec.getXrayNotAvailableMode(), newSec.getXrayNotAvailableMode());
        // deliberately omits xrayIndex checking
    }

    private void validateDeleteChanges(List<RepoConfigChange> deleteChanges) {
        if (!deleteChanges.isEmpty()) {
            // Deletes are judged on the old config, the only one a delete carries.
            Set<RepoConfig> repoConfigs = extractRepoConfigs(deleteChanges, RepoConfigChange::getOldRepoConfig);
            validateAuthorization(repoConfigs, RepoActionType.DELETE);
            validateAllowedRepos(repoConfigs, "delete");
        }
    }

    private void validateAuthorization(Set<RepoConfig> repoConfigs, RepoActionType repoAction) {
        // Uses the same project-admin plus project-permission predicate as plain updates, with the
        // given action.
        ValidationFailure validationFailure = validateRepos(repoConfigs, getAuthorizationPredicate(repoAction));
        if (validationFailure.failed) {
            throwInsufficientPermission(validationFailure.repoKeys, repoAction);
        }
    }

    private void throwInsufficientPermission(List<String> failedRepoKeys, RepoActionType repoAction) {
        String errMsgTemplate = "User: ('%s') has insufficient permission to %s repositories: "
                .formatted(securityService.currentUsername(), repoAction.name().toLowerCase());
        throw new ConfigurationException(buildErrorMsg(failedRepoKeys, errMsgTemplate).toString(), 403);
    }

    private void validateAllowedRepos(Set<RepoConfig> repoConfigs, String action) {
        ValidationFailure validationFailure = validateRepos(repoConfigs, getAllowedReposPredicate());
        if (validationFailure.failed) {
            String errMsgTemplate = "Project admin: ('%s') is not allowed to %s repositories: "
                    .formatted(securityService.currentUsername(), action);
            StringBuilder stringBuilder = buildErrorMsg(validationFailure.repoKeys, errMsgTemplate);
            throw new ConfigurationException(stringBuilder.toString(), 403);
        }
    }

    @Nonnull
    private Predicate<RepoConfig> getAuthorizationPredicate(@Nonnull RepoActionType repoAction) {
        return repo -> securityService.isProjectAdmin(RepoPathFactory.create(repo.getKey())) &&
                securityService.canDoToRepoProjectResource(repoAction, repo.getKey(), repo.getRepoType());
    }

    @Nonnull
    private Predicate<RepoConfig> getAllowedReposPredicate() {
        // Membership test on the repo's type; a null type fails because Set.of rejects null
        // lookups.
        return repo -> ALLOWED_REPO_TYPES.contains(repo.getRepoType());
    }

    private ValidationFailure validateRepos(Set<RepoConfig> repoConfigs, Predicate<RepoConfig> validation) {
        // Checks every repo before returning, so the failure lists all offending keys rather than
        // the first one.
        List<String> repoKeys = new ArrayList<>();
        boolean failed = false;
        for (RepoConfig repoConfig : repoConfigs) {
            if (!validation.test(repoConfig)) {
                failed = true;
                repoKeys.add(repoConfig.getKey());
            }
        }

        // failed is true exactly when repoKeys is non-empty; key order follows the set's iteration
        // order.
        return new ValidationFailure(failed, repoKeys);
    }

    /**
     * Callers pass only non-empty lists, because removeFirst throws on an empty one. Example: keys
     * [a, b, c] give the template followed by a,b,c.
     */
    private static StringBuilder buildErrorMsg(List<String> repoKeys, String errMsg) {
        StringBuilder stringBuilder = new StringBuilder(errMsg);
        String firstRepoKey = repoKeys.removeFirst();
        stringBuilder.append(firstRepoKey);
        for (String repoKey : repoKeys) {
            stringBuilder.append(",").append(repoKey);
        }
        return stringBuilder;
    }

    private Set<RepoConfig> extractRepoConfigs(Collection<RepoConfigChange> repoConfigChanges,
                                               Function<RepoConfigChange, RepoConfig> extractionFunction) {
        // Nulls are filtered out, and collecting into a set merges configs that are equal.
        return repoConfigChanges.stream()
                .map(extractionFunction)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Pairs the failure flag with the keys that failed the predicate.
     */
    private record ValidationFailure(boolean failed, List<String> repoKeys) {
    }
}
