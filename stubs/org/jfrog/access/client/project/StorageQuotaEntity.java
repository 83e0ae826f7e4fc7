// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.project;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The storage quota of a project: the limit in bytes and whether it only warns (soft) or refuses
 * uploads (hard).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class StorageQuotaEntity {
    private Long storageQuotaBytes;
    private boolean softLimit;
}
