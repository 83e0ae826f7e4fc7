package org.talleto.repo;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Whether downloads from a repository are redirected to the binary provider (off by default).
 */
@Data
@NoArgsConstructor
public class DownloadRedirectRepoConfig {
    private boolean enabled;
}
