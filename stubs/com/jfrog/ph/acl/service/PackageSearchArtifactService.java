// Stand-in for the outside package-handler library: the members this program calls.
package com.jfrog.ph.acl.service;

import com.google.common.collect.Multimap;
import com.jfrog.ph.acl.exception.PackageException;
import com.jfrog.ph.acl.model.FilteringProperty;
import com.jfrog.ph.acl.model.PackageArtifact;
import com.jfrog.ph.acl.model.PackageSearchContext;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import org.talleto.common.repo.PackageType;

/**
 * Artifact searches for the package handler. Results hold only items the current user may read, unless a method says otherwise.
 */
public interface PackageSearchArtifactService {

    Stream<PackageArtifact> findArtifactsByExtension(String repoKey, String path, String... extensions);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, boolean includeFolder);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit, boolean includeFolder);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit, long lastUpdatedBefore);

    Stream<PackageArtifact> findArtifactsChildren(String repoKey, String path, int offset, int limit, long lastUpdatedBefore, boolean includeFolder);

    Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name);

    Stream<PackageArtifact> findArtifactsChildrenWithName(String repoKey, String path, String name, int offset, int limit);

    Stream<PackageArtifact> findArtifactsByExactName(String repoKey, String name);

    Optional<PackageArtifact> findFirstReadableRetrievableArtifactByExactName(String name, PackageType packageType, Set<String> excludePathPrefixes) throws PackageException;

    Stream<PackageArtifact> findArtifactsBySha2Checksum(String repoKey, String sha2Checksum);

    PackageNugetSearch getNugetSearcher();

    Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name);

    Optional<PackageArtifact> findArtifactByExactPathAndName(String repoKey, String path, String name, boolean includeFolder);

    Stream<PackageArtifact> findArtifactsByPropKeys(String repoKey, String path, String... propKeys);

    Stream<PackageArtifact> findArtifactsWithPropsByPropKey(String repoKey, String path, String propKey) throws PackageException;

    Stream<PackageArtifact> findArtifactsWithProps(String repoKey, String path, FilteringProperty packageName, List<FilteringProperty> props, boolean includeStatistic) throws PackageException;

    List<String> findArtifactsByPattern(String repoKey, String filename, String pathPattern);

    Stream<PackageArtifact> findArtifactsByQuery(String query);

    Stream<PackageArtifact> findArtifactsByPropKeyAndVal(PackageSearchContext packageSearchContext, Map<String, String> properties);

    Stream<PackageArtifact> findArtifactsByPropKeyAndMultiVal(PackageSearchContext packageSearchContext, Multimap<String, String> properties);
}
