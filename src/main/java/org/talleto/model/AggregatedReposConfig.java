/*
 * Holds the repository configs of an import, one list per kind, each starting empty; unknown JSON
 * fields are ignored. getAll joins the lists in a fixed order (local, remote, virtual, federated,
 * release bundle) and is left out of JSON.
 */
package org.talleto.model;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * All repository configs of an import file, grouped by kind. Each entry carries its "type".
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class AggregatedReposConfig {
    private List<LocalRepoConfig> localRepositories = new ArrayList<>();
    private List<RemoteRepoConfig> remoteRepositories = new ArrayList<>();
    private List<VirtualRepoConfig> virtualRepositories = new ArrayList<>();
    private List<FederatedRepoConfig> federatedRepositories = new ArrayList<>();
    private List<ReleaseBundleRepoConfig> releaseBundleRepositories = new ArrayList<>();

    /**
     * @return the configs of all kinds (null lists count as empty)
     */
    @JsonIgnore
    public List<RepoConfig> getAll() {
        // A new list on each call, so adding to the result leaves the per-kind lists unchanged.
        List<RepoConfig> all = new ArrayList<>();
        addAll(all, localRepositories);
        addAll(all, remoteRepositories);
        addAll(all, virtualRepositories);
        addAll(all, federatedRepositories);
        addAll(all, releaseBundleRepositories);
        return all;
    }

    private static void addAll(List<RepoConfig> all, List<? extends RepoConfig> configs) {
        // A setter or a JSON null can leave a kind's list null; it is skipped rather than failing.
        if (configs != null) {
            all.addAll(configs);
        }
    }
}
