package org.talleto.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether downloads from a repository are redirected to the CDN.
 */
@Data
@NoArgsConstructor
public class CdnRedirectRepoConfig {
    private boolean enabled;
}
