/*
 * Builds a storage helper from beans in the current application context. It takes every
 * interceptor bean, the storage service, the changes mapping function, and the config service's
 * reload method as the reload callback, so the context must already be available when it is
 * called.
 */
package org.talleto.repo.service;

import java.util.HashSet;

import lombok.experimental.UtilityClass;

import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.context.ArtifactoryContext;
import org.talleto.api.context.ContextHelper;
import org.talleto.repo.interceptor.RepoConfigChangeInterceptor;
import org.talleto.storage.db.repo.service.RepositoryConfigStorageService;

@UtilityClass
public class RepoConfigBootstrapStorageHelperFactory {

    public static RepoConfigBootstrapStorageHelper create() {
        ArtifactoryContext artifactoryContext = ContextHelper.get();

        // Copying into a HashSet means interceptors are notified in hash order, and beans equal by
        // equals collapse into one.
        HashSet<RepoConfigChangeInterceptor> interceptors =
                new HashSet<>(artifactoryContext.beansForType(RepoConfigChangeInterceptor.class).values());
        RepositoryConfigStorageService repositoryConfigStorageService =
                artifactoryContext.beanForType(RepositoryConfigStorageService.class);
        RepositoryConfigService repositoryConfigService =
                artifactoryContext.beanForType(RepositoryConfigService.class);
        RepoConfigChangesMapFunction repoConfigChangesMapFunction =
                artifactoryContext.beanForType(RepoConfigChangesMapFunction.class);

        return new RepoConfigBootstrapStorageHelper(repositoryConfigStorageService,
                interceptors, repositoryConfigService::reloadRepoConfigs, repoConfigChangesMapFunction);
    }
}
