/*
 * Searches package metadata within one repository through the metadata client and flattens each
 * found package into the package handler's artifacts, all tagged with the repository's package
 * type.
 */
package org.talleto.ph;

import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.service.PackageMetadataClient;

import java.util.Collection;
import java.util.List;

import org.talleto.api.context.ContextHelper;
import org.talleto.common.repo.PackageType;
import org.talleto.metadata.service.MetadataEventService;
import org.talleto.model.RepoConfig;
import org.talleto.repo.service.InternalRepositoryService;
import org.jfrog.metadata.client.MetadataClient;
import org.jfrog.metadata.client.model.MetadataPackageImpl;

public class PackageMetadataClientImpl implements PackageMetadataClient {

    private final InternalRepositoryService repositoryService;

    public PackageMetadataClientImpl(InternalRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    public List<PackageArtifact> search(String repoKey, String searchTerms, String limit) {
        RepoConfig repoConfig = repositoryService.getRepositoryConfigByKey(repoKey);
        if (repoConfig == null) {
            // An unknown repository key returns an empty immutable list without querying the
            // metadata service.
            return List.of();
        }
        // The repository's package type is converted to a PackageType by its upper-cased enum
        // name; valueOf throws IllegalArgumentException when no constant has that name.
        PackageType type = PackageType.valueOf(repoConfig.getPackageType().name().toUpperCase());
        List<MetadataPackageImpl> packages = getMetadataClient().packages().search(repoKey, searchTerms, limit);
        return packages.stream()
                .map(pkg -> PackageArtifactMapper.artifact(pkg, repoKey, type))
                .flatMap(Collection::stream)
                .toList();
    }

    private MetadataClient getMetadataClient() {
        // The client is fetched from the application context on every call rather than held in a
        // field.
        return ContextHelper.get().beanForType(MetadataEventService.class).getMetadataClient();
    }
}
