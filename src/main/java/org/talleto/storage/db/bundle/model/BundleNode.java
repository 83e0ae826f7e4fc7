package org.talleto.storage.db.bundle.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A node held by a release bundle: the bundle row id, the node id and the node's repository path
 * ("repo/path", ending with '/' for a folder).
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BundleNode {
    private long bundleId;
    private long nodeId;
    private String repoPath;
}
