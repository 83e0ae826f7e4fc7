/*
 * Gathers each cluster node's native database lock status together with the IDs of nodes that did
 * not answer.
 */
package org.talleto.lock;

import java.util.List;

public record ClusterNativeDbLocksMechanismStatus(
    List<NodeStatus> nodes,
    List<String> unreachableNodeIds
) {
    public boolean allPeersResponded() {
        return unreachableNodeIds.isEmpty();
    }

    public boolean allReadyNotInUse() {
        // Only true when no node is unreachable and every reported node is READY_NOT_IN_USE; an
        // empty node list also counts.
        return allPeersResponded()
            && nodes.stream().allMatch(node -> node.status() == NativeDbLocksMechanismStatus.READY_NOT_IN_USE);
    }

    public record NodeStatus(String nodeId, NativeDbLocksMechanismStatus status) {}
}
