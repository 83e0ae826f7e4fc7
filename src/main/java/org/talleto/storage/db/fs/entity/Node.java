package org.talleto.storage.db.fs.entity;

/**
 * A row of the nodes table: a file or folder of a repository, by node id.
 */
public class Node {

    private final long nodeId;
    private final NodePath nodePath;

    public Node(long nodeId, NodePath nodePath) {
        this.nodeId = nodeId;
        this.nodePath = nodePath;
    }

    public long getNodeId() {
        return nodeId;
    }

    public NodePath getNodePath() {
        return nodePath;
    }

    /**
     * The key of the node's repository.
     */
    public String getRepo() {
        return nodePath.getRepo();
    }

    /**
     * The node's name.
     */
    public String getName() {
        return nodePath.getName();
    }

    @Override
    public String toString() {
        return "Node{" + nodeId + " " + nodePath + "}";
    }
}
