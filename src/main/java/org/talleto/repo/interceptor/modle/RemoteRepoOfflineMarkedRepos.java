/*
 * Lombok data holder for a mutable set of repository keys.
 */
package org.talleto.repo.interceptor.modle;

import java.util.HashSet;
import java.util.Set;

import lombok.Data;

@Data
public class RemoteRepoOfflineMarkedRepos {
    private Set<String> repoKeys = new HashSet<>();
}
