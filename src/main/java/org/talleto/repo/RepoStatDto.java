package org.talleto.repo;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * When a repository was last downloaded from and uploaded to (epoch milliseconds, 0 for never).
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RepoStatDto {

    /**
     * What happened in a repository.
     */
    public enum RepoStatUpdateType {
        DOWNLOAD,
        UPLOAD
    }

    private String repoKey;
    private long lastDownloaded;
    private long lastUploaded;
}
