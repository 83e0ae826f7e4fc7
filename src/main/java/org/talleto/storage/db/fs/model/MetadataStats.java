package org.talleto.storage.db.fs.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The download statistics of an artifact sent to the metadata server: how often it was downloaded, and when
 * (epoch millis) and by whom last.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MetadataStats {
    private long downloadCount;
    private long lastDownloaded;
    private String lastDownloadedBy;
}
