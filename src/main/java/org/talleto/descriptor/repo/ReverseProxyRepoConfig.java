package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.Descriptor;

/**
 * The reverse proxy settings of one repository: the port it is served on (port-per-repository
 * routing).
 */
@Data
@NoArgsConstructor
public class ReverseProxyRepoConfig implements Descriptor {
    private String repoRef;
    private int port = -1;
}
