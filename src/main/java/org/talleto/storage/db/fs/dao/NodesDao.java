package org.talleto.storage.db.fs.dao;

import java.sql.SQLException;
import java.util.List;
import java.util.Set;

import org.talleto.storage.db.fs.entity.Node;

/**
 * The nodes table: the files and folders of the repositories.
 */
public interface NodesDao {

    /**
     * The highest node id, 0 when the table is empty.
     */
    long findLastNodeId() throws SQLException;

    /**
     * The folders of the trash repository with a node id from {@code startNodeId} to
     * {@code startNodeId + batchSize - 1}, in node id order, at most {@code limit}.
     */
    List<Node> getTrashFoldersByNodeIdRange(long startNodeId, int batchSize, int limit) throws SQLException;

    /**
     * The total size in bytes of the distinct binaries of the files in the repositories.
     */
    long getReposBinarySize(Set<String> repoKeys) throws SQLException;
}
