package org.talleto.storage.binstore.service;

/**
 * The binary store, under the name the storage services use: the same interface as
 * {@link org.talleto.sh.acl.ArtifactoryBinaryService}. The binary store implements this interface, so it
 * serves for both.
 */
public interface ArtifactoryBinaryService extends org.talleto.sh.acl.ArtifactoryBinaryService {
}
