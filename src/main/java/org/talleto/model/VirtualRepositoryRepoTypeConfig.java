package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.repo.virtual.VirtualCacheConfig;

/**
 * Settings of a virtual repository: its member repositories in resolution order and the
 * repository deployments go to.
 */
@Data
@NoArgsConstructor
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY,
        getterVisibility = JsonAutoDetect.Visibility.NONE,
        isGetterVisibility = JsonAutoDetect.Visibility.NONE,
        setterVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class VirtualRepositoryRepoTypeConfig {
    private List<String> repositoryRefs = new ArrayList<>();
    private String defaultDeploymentRepoRef;
    /**
     * Whether requests coming from another instance may resolve through the remote members.
     */
    private boolean artifactoryRequestsCanRetrieveRemoteArtifacts;
    /**
     * How long the metadata the virtual repository computes stays cached; null for no caching.
     */
    private VirtualCacheConfig virtualCacheConfig;
}
