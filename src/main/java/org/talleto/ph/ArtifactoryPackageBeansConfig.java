/*
 * Wires the package-handling layer's service interfaces to the platform's repository, security,
 * search, storage, queue and scheduling services for Spring. Most bean methods wrap injected
 * platform services in a package-layer implementation; getConfProps instead exposes properties
 * already held by ArtifactoryHome. Spring orders creation from parameter types, so
 * PackageRepoService and PackageSpecificationAdapter exist before the interceptors, indexing
 * selector, resource and curation beans that take them. The nested PackageOssConfig supplies
 * listener, adapter and cache beans whose methods do nothing or return false, null or empty
 * values, and most of them are marked ConditionalOnMissingBean so that a separately registered
 * implementation takes their place.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.listener.artifact.PackageArtifactEventListener;
import com.jfrog.ph.acl.listener.config.PackageConfigChangedEventListener;
import com.jfrog.ph.acl.listener.config.PackageConfigChangedEventType;
import com.jfrog.ph.acl.listener.config.PackageRepoConfigListenerContext;
import com.jfrog.ph.acl.listener.repository.PackageRepositoryEventListener;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageAuthenticationRequestContext;
import com.jfrog.ph.acl.resource.PackageApiEndPoint;
import com.jfrog.ph.acl.service.PackageAnalyticsService;
import com.jfrog.ph.acl.service.PackageArtifactService;
import com.jfrog.ph.acl.service.PackageArtifactoryConfigService;
import com.jfrog.ph.acl.service.PackageAuthenticationAdapter;
import com.jfrog.ph.acl.service.PackageCurationService;
import com.jfrog.ph.acl.service.PackageEventService;
import com.jfrog.ph.acl.service.PackageHeavyQueryCacheService;
import com.jfrog.ph.acl.service.PackageMetadataClient;
import com.jfrog.ph.acl.service.PackageNugetCache;
import com.jfrog.ph.acl.service.PackageNugetSearch;
import com.jfrog.ph.acl.service.PackageOAuthHandler;
import com.jfrog.ph.acl.service.PackageRepoIndexCalculatorService;
import com.jfrog.ph.acl.service.PackageRepoService;
import com.jfrog.ph.acl.service.PackageResourceServiceAdapter;
import com.jfrog.ph.acl.service.PackageSearchArtifactService;
import com.jfrog.ph.acl.service.PackageSecurityService;
import com.jfrog.ph.acl.service.PackageSignedUrlService;
import com.jfrog.ph.acl.service.PackageSpecificationAdapter;
import com.jfrog.ph.acl.service.PackageTaskExecutorSupplier;
import com.jfrog.ph.acl.service.PackageUploadService;
import com.jfrog.ph.acl.service.migration.RepoMigrationsHistoryPersistence;
import com.jfrog.ph.acl.service.migration.RepoMigrationsPersistence;
import com.jfrog.ph.acl.virtual.resolution.PackageRepo;
import com.jfrog.ph.acl.virtual.resolution.PackageRequestContext;
import com.jfrog.ph.acl.virtual.resolution.PackageVirtualResolutionAdapter;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Priority;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.core.Response;

import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.NonNull;

import org.talleto.addon.AddonsManager;
import org.talleto.addon.curation.CurationService;
import org.talleto.addon.curation.packages.PackagesCurationCompliantVersionService;
import org.talleto.addon.oauth.OAuthHandler;
import org.talleto.api.config.RepositoryConfigService;
import org.talleto.api.properties.PropertiesService;
import org.talleto.api.repo.RepositoryService;
import org.talleto.api.request.DownloadService;
import org.talleto.api.request.UploadService;
import org.talleto.api.security.AuthorizationService;
import org.talleto.api.security.SecurityService;
import org.talleto.aql.AqlService;
import org.talleto.authentication.ArtifactoryAuthenticationContextFilter;
import org.talleto.common.guard.ConflictsGuardProvider;
import org.talleto.common.home.ArtifactoryHome;
import org.talleto.common.repo.PackageType;
import org.talleto.common.repo.RepoInfo;
import org.talleto.common.resource.BaseResource;
import org.talleto.config.ConfigurationChangesInterceptor;
import org.talleto.confprop.ConfProps;
import org.talleto.event.queue.QueueService;
import org.talleto.metrics.backoffice.ArtifactoryBackofficeMetricLogger;
import org.talleto.ph.curation.PackagesCurationCompliantVersionServiceImpl;
import org.talleto.ph.selector.IndexingSelector;
import org.talleto.repo.interceptor.storage.StorageInterceptorAdapter;
import org.talleto.repo.service.InternalRepositoryService;
import org.talleto.repo.service.trash.NonTrashableItem;
import org.talleto.sapi.interceptor.StorageAggregationInterceptor;
import org.talleto.schedule.CachedThreadPoolTaskExecutor;
import org.talleto.schedule.TaskService;
import org.talleto.security.InternalSecurityService;
import org.talleto.security.access.AccessService;
import org.talleto.security.props.auth.OauthManager;
import org.talleto.security.token.ArtifactoryTokenProvider;
import org.talleto.sh.acl.ArtifactoryBinaryService;
import org.talleto.signature.SignedUrlService;
import org.talleto.spring.ConditionalOnMissingBean;
import org.talleto.storage.db.DbService;
import org.talleto.storage.db.fs.dao.PackageNugetSearchDaoImpl;
import org.talleto.storage.db.fs.dao.RepoMigrationsDaoImpl;
import org.talleto.storage.db.fs.dao.RepoMigrationsHistoryDaoImpl;
import org.talleto.storage.db.util.ArtifactoryJdbcHelper;
import org.talleto.storage.security.service.UserGroupStoreService;
import org.talleto.traffic.TrafficService;
import org.jfrog.storage.hqc.service.HeavyQueryCacheService;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.security.authentication.AuthenticationManager;

@Configuration
public class ArtifactoryPackageBeansConfig {

    /**
     * Nothing is constructed here: the bean is the properties object returned by the
     * ArtifactoryHome that ArtifactoryHome.get() yields when this bean is created.
     */
    @Bean
    public ConfProps getConfProps() {
        return ArtifactoryHome.get().getArtifactoryProperties();
    }

    /**
     * Built on InternalRepositoryService and PropertiesService; the configuration and import
     * interceptors, the search service, the indexing selector and the curation compliant-version
     * service below all take this PackageRepoService as a dependency.
     */
    @Bean
    public PackageRepoService packageRepoService(InternalRepositoryService repositoryService,
                                                 PropertiesService propertiesService) {
        return new PackageRepoServiceImpl(repositoryService, propertiesService);
    }

    /**
     * The bean is named after the method, packageDownloadService, but consumers such as
     * packagesCurationCompliantVersionService receive it by its type PackageArtifactService.
     */
    @Bean
    public PackageArtifactService packageDownloadService(DownloadService downloadService,
                                                         InternalRepositoryService repositoryService) {
        return new PackageArtifactServiceImpl(downloadService, repositoryService);
    }

    /**
     * Also handed, together with the PackageArtifactService above, to
     * packagesCurationCompliantVersionService.
     */
    @Bean
    public PackageUploadService packageUploadService(InternalRepositoryService repositoryService,
                                                     UploadService uploadService,
                                                     SecurityService securityService,
                                                     TrafficService trafficService) {
        return new PackageUploadServiceImpl(repositoryService, uploadService, securityService, trafficService);
    }

    /**
     * Both the event listener and the specification adapter injected here resolve to the fallbacks
     * in PackageOssConfig unless other beans of those types are registered, in which case those
     * are used instead.
     */
    @Bean
    public StorageInterceptorAdapter packageStorageInterceptorAdapter(PackageArtifactEventListener packagesListener,
                                                                      InternalRepositoryService repositoryService,
                                                                      PackageSpecificationAdapter packageSpecificationAdapter) {
        return new PackageStorageInterceptorImpl(packagesListener, repositoryService, packageSpecificationAdapter);
    }

    /**
     * Unless another PackageConfigChangedEventListener is registered, the listener passed in is
     * the fallback whose global and repository callbacks are empty, so any change delivered to it
     * is ignored.
     */
    @Bean
    public ConfigurationChangesInterceptor packageConfigurationChangesInterceptor(
            PackageConfigChangedEventListener packageConfigChangedEventListener,
            PackageRepoService packageRepoService) {
        return new PackageConfigurationChangesInterceptorImpl(packageConfigChangedEventListener, packageRepoService);
    }

    /**
     * Registered under the name repoImportInterceptorAdapter with type
     * StorageAggregationInterceptor; by default its repository event listener is the one-argument
     * lambda in PackageOssConfig that discards its event.
     */
    @Bean
    public StorageAggregationInterceptor repoImportInterceptorAdapter(PackageRepositoryEventListener packageRepositoryEventListener,
                                                                      PackageSpecificationAdapter packageSpecificationAdapter,
                                                                      PackageRepoService packageRepoService) {
        return new PackageRepoImportInterceptorImpl(packageRepositoryEventListener, packageSpecificationAdapter, packageRepoService);
    }

    /**
     * With the fallback PackageSpecificationAdapter, every predicate it offers returns false, so
     * this item receives only negative answers from the adapter.
     */
    @Bean
    public NonTrashableItem packageMetadataNonTrashableInterceptor(PackageSpecificationAdapter packageSpecificationAdapter) {
        return new PackageMetadataNonTrashableItem(packageSpecificationAdapter);
    }

    /**
     * The qualifier picks the AuthenticationManager bean registered as passwordDecryptingManager,
     * so no other AuthenticationManager in the context is injected here.
     */
    @Bean
    public PackageSecurityService packageSecurityService(InternalSecurityService securityService,
                                                         AuthorizationService authorizationService,
                                                         AccessService accessService,
                                                         @Qualifier("passwordDecryptingManager")
                                                         AuthenticationManager authenticationManager,
                                                         UserGroupStoreService userGroupStoreService,
                                                         OauthManager oauthManager,
                                                         ArtifactoryTokenProvider tokenProvider) {
        return new PackageSecurityServiceImpl(securityService, authorizationService, accessService, authenticationManager,
                userGroupStoreService, oauthManager, tokenProvider);
    }

    /**
     * The PackageNugetSearch parameter is met by the DAO bean declared just below; Spring matches
     * beans by type, so their order within this class does not matter.
     */
    @Bean
    public PackageSearchArtifactService packageSearchArtifactService(AqlService aqlService,
                                                                     AuthorizationService authorizationService,
                                                                     PackageRepoService repoService,
                                                                     PackageNugetSearch packageNugetSearch,
                                                                     RepositoryConfigService repositoryConfigService,
                                                                     ArtifactoryBinaryService binaryService, DbService dbService) {
        return new PackageSearchArtifactServiceImpl(aqlService, authorizationService, repoService,
                packageNugetSearch, repositoryConfigService, binaryService, dbService);
    }

    /**
     * The search is a database DAO built from the JDBC helper and DbService, the same pair that
     * repoMigrationsPersistence receives at the end of this class.
     */
    @Bean
    public PackageNugetSearch packageNugetSearch(ArtifactoryJdbcHelper jdbcHelper,
                                                 DbService dbService) {
        return new PackageNugetSearchDaoImpl(jdbcHelper, dbService);
    }

    @Bean
    public PackageSpecification packageSpecification(PackageSpecificationAdapter packageSpecificationAdapter) {
        return new PackageSpecificationImpl(packageSpecificationAdapter);
    }

    /**
     * Under the fallback PackageResourceServiceAdapter, every adapter call, including the ones
     * typed as JAX-RS Response, returns null.
     */
    @Bean
    public PackageResourceService packageResourceService(PackageResourceServiceAdapter packageResourceServiceAdapter,
                                                         PackageSpecificationAdapter packageSpecificationAdapter) {
        return new PackageResourceServiceImpl(packageResourceServiceAdapter, packageSpecificationAdapter);
    }

    /**
     * The filter delegates to whichever PackageAuthenticationAdapter bean exists, which is the
     * lambda below unless another one is registered.
     */
    @Bean
    public ArtifactoryAuthenticationContextFilter packageAuthenticationFilter(PackageAuthenticationAdapter packageAuthenticationAdapter) {
        return new PackageAuthenticationFilterImpl(packageAuthenticationAdapter);
    }

    @Bean
    @ConditionalOnMissingBean(PackageAuthenticationAdapter.class)
    public PackageAuthenticationAdapter packageAuthenticationAdapter() {
        // The request argument is ignored and a context built with no fields set is returned, so
        // every request gets an equivalent empty authentication context.
        return req -> PackageAuthenticationRequestContext.builder().build();
    }

    @Bean
    public PackageArtifactoryConfigService packageRepoDescriptorService(InternalRepositoryService internalRepositoryService) {
        return new PackageArtifactoryConfigServiceImpl(internalRepositoryService);
    }

    /**
     * By default the adapter is the fallback whose shouldUsePackageVirtualResolution answers false
     * for every repository key.
     */
    @Bean
    public PackageVirtualResolutionService packageVirtualResolutionService(PackageVirtualResolutionAdapter packageVirtualResolutionAdapter) {
        return new PackageVirtualResolutionServiceImpl(packageVirtualResolutionAdapter);
    }

    /**
     * Like several beans below, this method is package-private; Spring still registers it, because
     * bean methods need not be public.
     */
    @Bean
    PackageEventService packageEventService(QueueService queueService) {
        return new PackageEventServiceImpl(queueService);
    }

    @Bean
    PackageTaskExecutorSupplier packageTaskExecutorSupplier(CachedThreadPoolTaskExecutor executor) {
        return new PackageTaskExecutorSupplierImpl(executor);
    }

    @Bean
    PackageOAuthHandler packageOAuthHandler(OAuthHandler oAuthHandler) {
        return new PackageOAuthHandlerImpl(oAuthHandler);
    }

    /**
     * The metric logger is created here with the new operator rather than injected, so it is owned
     * by the analytics service and is not itself a bean in the context.
     */
    @Bean
    PackageAnalyticsService packageAnalyticsService(AddonsManager addonsManager) {
        return new PackageAnalyticsServiceImpl(addonsManager, new ArtifactoryBackofficeMetricLogger());
    }

    /**
     * Combines repository, specification, addon, reindex and authorization services; the
     * PackageRepoIndexCalculatorService passed in is, by default, the fallback whose two reindex
     * methods do nothing.
     */
    @Bean
    IndexingSelector indexingSelector(PackageRepoService packageRepoService,
                                      PackageSpecificationAdapter packageSpecificationAdapter,
                                      AddonsManager addonsManager,
                                      PackageRepoIndexCalculatorService repoIndexCalculatorService,
                                      AuthorizationService authorizationService) {
        return new PackageIndexingSelectorImpl(packageRepoService, packageSpecificationAdapter, addonsManager,
                repoIndexCalculatorService, authorizationService);
    }

    @Bean
    public PackageArchiveService packageArchiveService(AddonsManager addonsManager) {
        return new PackageArchiveServiceImpl(addonsManager);
    }

    @Bean
    PackageMetadataClient packageMetadataClient(InternalRepositoryService repositoryService) {
        return new PackageMetadataClientImpl(repositoryService);
    }

    @Bean
    PackageSignedUrlService packageSignedUrlService(SignedUrlService signedUrlService) {
        return new PackageSignedUrlServiceImpl(signedUrlService);
    }

    @Bean
    PackageHeavyQueryCacheService packageHeavyQueryCacheService(HeavyQueryCacheService heavyQueryCacheService) {
        return new PackageHeavyQueryCacheServiceImpl(heavyQueryCacheService);
    }

    @Bean
    PackageHandlerJobManager packageHandlerJobManager(TaskService taskService) {
        return new PackageHandlerJobManagerImpl(taskService);
    }

    /**
     * Spring injects a lazy-resolution proxy for CurationService, so the real bean is only looked
     * up on first use rather than when this bean is created.
     */
    @Bean
    PackageCurationService packageCurationService(@Lazy CurationService curationService, RepositoryService repositoryService) {
        return new PackageCurationServiceImpl(curationService, repositoryService);
    }

    /**
     * Depends on five package beans from this class plus a ConflictsGuardProvider matched by its
     * String type argument; the implementation is created with an inferred generic type through
     * the diamond operator.
     */
    @Bean
    PackagesCurationCompliantVersionService packagesCurationCompliantVersionService(PackageCurationService packageCurationService,
                                                                                    PackageArtifactService packageArtifactService,
                                                                                    PackageUploadService packageUploadService,
                                                                                    PackageRepoService packageRepoService,
                                                                                    PackageSecurityService packageSecurityService,
                                                                                    ConflictsGuardProvider<String> conflictsGuardProvider) {
        return new PackagesCurationCompliantVersionServiceImpl<>(packageCurationService, packageArtifactService,
                packageUploadService, packageRepoService, packageSecurityService, conflictsGuardProvider);
    }

    // Fallback no-op beans, used when no other implementation is registered
    @Configuration
    @Priority(Integer.MAX_VALUE)
    public static class PackageOssConfig {

        /**
         * An anonymous class with an empty body compiles only because every method of
         * PackageArtifactEventListener has a default body, so this listener behaves exactly as
         * those defaults do.
         */
        @Bean
        @ConditionalOnMissingBean(PackageArtifactEventListener.class)
        public PackageArtifactEventListener packageArtifactEventListener() {
            return new PackageArtifactEventListener() {
            };
        }

        /**
         * The lambda form shows that PackageRepositoryEventListener has a single abstract method
         * taking one argument; the event context is discarded.
         */
        @Bean
        @ConditionalOnMissingBean(PackageRepositoryEventListener.class)
        public PackageRepositoryEventListener packageRepositoryEventListener() {
            return eventContext -> {
            };
        }

        /**
         * Unlike its neighbours, this method has no ConditionalOnMissingBean, so this
         * configuration always registers the dummy NuGet cache.
         */
        @Bean
        public PackageNugetCache packageNugetCache() {
            return new DummyPackageNugetCacheImpl();
        }

        @Bean
        @ConditionalOnMissingBean(PackageConfigChangedEventListener.class)
        public PackageConfigChangedEventListener packageConfigChangedEventListener() {
            return new PackageConfigChangedEventListener() {
                @Override
                public void onGlobalConfigChange(@NonNull PackageConfigChangedEventType packageConfigChangedEventType) {

                }

                @Override
                public void onRepoConfigChange(@NonNull PackageRepoConfigListenerContext context) {
                }
            };
        }

        /**
         * Fallback that turns virtual resolution off: no key is ever accepted, and an item lookup
         * yields null instead of a BaseResource.
         */
        @Bean
        @ConditionalOnMissingBean(PackageVirtualResolutionAdapter.class)
        public PackageVirtualResolutionAdapter packageVirtualAdapter() {
            return new PackageVirtualResolutionAdapter() {
                @Override
                public boolean shouldUsePackageVirtualResolution(String virtualRepoKey) {
                    return false;
                }

                @Override
                public BaseResource getItemInfoFromVirtual(PackageRepo virtualRepo, PackageRequestContext context) {
                    return null;
                }
            };
        }

        /**
         * Both reindex requests are accepted and dropped, with no error raised for any package
         * type, repository key or path.
         */
        @Bean
        @ConditionalOnMissingBean(PackageRepoIndexCalculatorService.class)
        public PackageRepoIndexCalculatorService packageRepoIndexCalculatorService() {
            return new PackageRepoIndexCalculatorService() {
                @Override
                public void reindex(PackageType packageType, String repoKey) {

                }

                @Override
                public void reindexSpecificPath(PackageType packageType, String repoKey, String path) {

                }
            };

        }

        /**
         * Fallback that treats nothing as package content: each boolean query returns false, so no
         * path is a package artifact, expirable, viewable or in need of remote verification.
         */
        @Bean
        @ConditionalOnMissingBean(PackageSpecificationAdapter.class)
        public PackageSpecificationAdapter packageSpecificationAdapter() {
            return new PackageSpecificationAdapter() {
                @Override
                public boolean isPackageArtifact(@Nonnull final String repoKey, @Nonnull final String path) {
                    return false;
                }

                @Override
                public boolean isExpirable(final String repoKey, @NonNull final PackageType packageType,
                                           @NonNull final String path) {
                    return false;
                }

                @Override
                public boolean shouldExcludeFromReplication(@Nonnull final PackageType packageType, @Nonnull final String path) {
                    return false;
                }

                @Override
                public boolean isLocallyGeneratedProperty(@Nonnull final PackageType packageType, @Nonnull final String propertyKey) {
                    return false;
                }

                @Override
                public boolean isSupportedPackage(final PackageType packageType) {
                    return false;
                }

                @Override
                public boolean isSupportedPackage(final String repoKey) {
                    return false;
                }

                @Override
                public boolean hasReindex(RepoInfo repoInfo) {
                    return false;
                }

                @Override
                public boolean isViewable(String repoKey, String path) {
                    return false;
                }

                @Override
                public boolean shouldVerifyRemoteArtifact(PackageArtifact artifact) {
                    return false;
                }

                // Verification does nothing and does not read from the supplied stream.
                @Override
                public void verifyRemoteArtifactNotCorrupted(PackageArtifact artifact, InputStream is) {
                }

                @Override
                public boolean shouldMarkOriginalPropertiesInBeforeEvents(String repoKey, String artifactPath) {
                    return false;
                }

                @Override
                public Set<String> excludePropertyValueFromMirroring(@NonNull String propertyKey,
                                                                     @NonNull Set<String> propValues, PackageType packageType) {
                    // Returns null rather than an empty set, so callers receive null for any
                    // property key and value set.
                    return null;
                }

                @Override
                public Map<String, List<String>> getVirtualAllowedRepos(Map<String, String> packageTypeConfig,
                                                                        Map<String, List<String>> repos) {
                    // The repos map is returned as the same reference, so allowed repositories
                    // stay unfiltered whatever the package type configuration holds.
                    return repos;
                }
            };
        }

        /**
         * Fallback for REST resources: every method returns null whatever the package type,
         * repository key, context or request, including reindex regardless of the async flag.
         */
        @Bean
        @ConditionalOnMissingBean(PackageResourceServiceAdapter.class)
        public PackageResourceServiceAdapter packageResourceServiceAdapter() {
            return new PackageResourceServiceAdapter() {
                @Override
                public Response reindex(@NonNull PackageType packageType, @NonNull String repoKey, Boolean async) {
                    return null;
                }

                @Override
                public Object getVersionedSubResource(@NonNull PackageType packageType, String version, @NonNull String repoKey, HttpServletRequest req) {
                    return null;
                }

                @Override
                public Object getNonVersionedSubResource(@NonNull PackageType packageType, @NonNull String context, HttpServletRequest req) {
                    return null;
                }

                @Override
                public PackageApiEndPoint getPackageEndPointSubResource(@NonNull PackageType packageType, String beanIdentifier, @NonNull String context,
                                                                        HttpServletRequest req) {
                    return null;
                }

                @Override
                public Response getPackageInfo(String repoKey, String path) {
                    return null;
                }

                @Override
                public Response getVersionNativeReadme(String type, String fullRepoPath) {
                    return null;
                }
            };
        }
    }

    /**
     * Although placed after the nested class, these two migration persistence beans belong to the
     * outer configuration and are registered without any fallback condition.
     */
    @Bean
    public RepoMigrationsPersistence repoMigrationsPersistence(ArtifactoryJdbcHelper jdbcHelper, DbService dbService) {
        return new RepoMigrationsDaoImpl(jdbcHelper, dbService);
    }

    /**
     * Unlike the migrations DAO above, the history DAO is built from the JDBC helper alone,
     * without DbService.
     */
    @Bean
    public RepoMigrationsHistoryPersistence repoMigrationsHistoryPersistence(ArtifactoryJdbcHelper jdbcHelper) {
        return new RepoMigrationsHistoryDaoImpl(jdbcHelper);
    }
}
