package org.talleto.descriptor.repo;

import java.util.ArrayList;
import java.util.List;

import jakarta.annotation.Nullable;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The reverse proxy in front of the server: how it routes Docker requests and the per-repository
 * settings.
 */
@Data
@NoArgsConstructor
public class ReverseProxyDescriptor implements Descriptor {
    private String key;
    private ReverseProxyMethod dockerReverseProxyMethod = ReverseProxyMethod.REPOPATHPREFIX;
    private List<ReverseProxyRepoConfig> reverseProxyRepoConfigs = new ArrayList<>();

    /**
     * @return the settings of the repository {@code repoKey}, or null when it has none
     */
    @Nullable
    public ReverseProxyRepoConfig getReverseProxyRepoConfig(String repoKey) {
        return reverseProxyRepoConfigs.stream()
                .filter(config -> config.getRepoRef() != null && config.getRepoRef().equals(repoKey))
                .findFirst()
                .orElse(null);
    }
}
