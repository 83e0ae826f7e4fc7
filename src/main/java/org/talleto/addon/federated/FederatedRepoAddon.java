/*
 * Defines the addon contract for federated repositories. The five authentication-token methods
 * have default bodies that throw MissingRestAddonException, so they only work where an
 * implementation overrides them. createFederatedRepo, getUnstableRepositories and
 * getImportConflictsErrors have no default, so every implementation must supply them.
 * removeRepoFromFederationMembers defaults to doing nothing.
 */
package org.talleto.addon.federated;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.talleto.common.addon.Addon;
import org.talleto.descriptor.authentication.AuthenticationToken;
import org.talleto.descriptor.repo.FederatedRepoDescriptor;
import org.talleto.model.FederatedRepoConfig;
import org.talleto.model.RepoConfig;
import org.talleto.repo.db.DbLocalRepo;
import org.talleto.repo.federated.FederatedRepo;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.rest.exception.MissingRestAddonException;

public interface FederatedRepoAddon extends Addon {

    /**
     * The default body ignores every argument and throws, so callers reach real token storage only
     * through an overriding implementation.
     */
    default void saveAuthenticationMasterToken(String tokenId, String tokenType, String scope,
                                               String baseUrl, String exchangeUrl, String accessToken,
                                               Long expiresIn) {
        throw new MissingRestAddonException();
    }

    default Collection<AuthenticationToken> getPairAuthenticationTokens() {
        throw new MissingRestAddonException();
    }

    default Optional<AuthenticationToken> getAuthenticationToken(String baseUrl) {
        throw new MissingRestAddonException();
    }

    default void deleteAuthenticationToken(String baseUrl) {
        throw new MissingRestAddonException();
    }

    default void refreshAboutToExpireMasterTokens() {
        throw new MissingRestAddonException();
    }

    FederatedRepo createFederatedRepo(InternalRepositoryService repositoryService,
                                      FederatedRepoDescriptor descriptor,
                                      FederatedRepoConfig config,
                                      DbLocalRepo<FederatedRepoDescriptor, FederatedRepoConfig> dbLocalRepo);

    Set<String> getUnstableRepositories();

    Set<String> getImportConflictsErrors();

    /**
     * Unlike the token methods, the default is a silent no-op, so callers can invoke it on any
     * implementation without guarding against an exception.
     */
    default void removeRepoFromFederationMembers(RepoConfig repoConfig) {
        // do nothing by default
    }
}
