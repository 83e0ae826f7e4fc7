package org.talleto.storage.db.build.service;

import java.util.List;
import java.util.Map;

import org.talleto.storage.db.fs.entity.Node;

/**
 * Internal queries of the builds tables.
 */
public interface InternalBuildStoreService {

    /**
     * The file nodes with each of the SHA-1 checksums, by checksum; a checksum no file has is left out.
     */
    Map<String, List<Node>> selectDependencyNodesBySha1(List<String> sha1s);
}
