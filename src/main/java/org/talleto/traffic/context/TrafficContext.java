/*
 * Mutable holder for one thread's traffic data: origin repo key, project and config, username,
 * repo path and the log V3 flag, with Lombok-generated accessors, equals, hashCode and toString.
 */
package org.talleto.traffic.context;

import lombok.Data;

import org.talleto.model.RepoConfig;
import org.talleto.repo.RepoPath;

@Data
public class TrafficContext {

    private String originRepoKey;
    private String originProjectKey;
    private RepoConfig originRepoConfig;
    private String username;
    private RepoPath repoPath;
    private boolean trafficLogV3Flow;
}
