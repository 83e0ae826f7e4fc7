/*
 * Adds ordered members, a default deployment repository and per-package-type flags for virtual
 * resolution to the base repository descriptor. It is a Lombok data class whose generated equals,
 * hashCode and toString also cover the base fields.
 */
package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * The descriptor of a virtual repository: its member repositories in resolution order. Members may
 * be virtual repositories themselves, so equality and text use the member keys, not the members.
 */
@Data
@NoArgsConstructor
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class VirtualRepoDescriptor extends RepoBaseDescriptor {

    /**
     * Left out of the generated methods; repositoryKeys takes their place there, so member order
     * counts: members keyed a, b differ from b, a.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private List<RepoDescriptor> repositories = new ArrayList<>();
    private boolean useNamespaces;
    private ExternalDependenciesConfig externalDependencies;
    private CargoConfiguration cargoConfig;
    private boolean ddebSupported;
    private List<String> debianOptionalIndexCompressionFormats = new ArrayList<>();
    private String debianDefaultArchitectures;
    private DockerApiVersion dockerApiVersion = DockerApiVersion.V2;
    private boolean resolveDockerTagsByTimestamp;
    private boolean cachingLocalForeignLayersEnabled;
    private PomCleanupPolicy pomRepositoryReferencesCleanupPolicy = PomCleanupPolicy.discard_active_reference;
    private boolean forceMavenAuthentication;
    private P2Configuration p2;
    private boolean forceP2Authentication;
    private boolean forceNugetAuthentication;
    private boolean forceConanAuthentication;
    /**
     * Excluded with nothing in its place, so two descriptors that differ only in their default
     * deployment repository are equal.
     */
    @EqualsAndHashCode.Exclude
    @ToString.Exclude
    private LocalRepoDescriptor defaultDeploymentRepo;
    private boolean artifactoryRequestsCanRetrieveRemoteArtifacts;
    private VirtualCacheConfig virtualCacheConfig;
    private boolean hideUnauthorizedResources;
    private String keyPair;

    /**
     * Private, yet Lombok calls it from equals, hashCode and toString through the Include
     * annotations.
     */
    @EqualsAndHashCode.Include
    @ToString.Include(name = "repositories")
    private List<String> repositoryKeys() {
        return repositories.stream().map(RepoDescriptor::getKey).toList();
    }
}
