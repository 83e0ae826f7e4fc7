package org.talleto.sh.acl;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang3.tuple.Pair;
import org.talleto.checksum.ChecksumType;
import org.talleto.storage.GCCandidate;
import org.jfrog.storage.binstore.BinariesInfo;
import org.jfrog.storage.binstore.ifc.GarbageCollectorInfo;
import org.jfrog.storage.binstore.ifc.model.BinaryElement;
import org.jfrog.storage.common.prune.PruneRequestModel;
import org.jfrog.storage.mpu.MultipartUploadInitiateResponse;
import org.jfrog.storage.mpu.MultipartUploadParameters;
import org.jfrog.storage.mpu.entity.MultipartUploadTask;

/**
 * The binary store: where the bytes of stored files live, addressed by checksum, with its totals, garbage
 * collection, maintenance and multipart upload. Also reachable as
 * {@link org.talleto.storage.binstore.service.ArtifactoryBinaryService}, which extends this interface; the
 * implementation implements that one so both serve as the same bean.
 */
public interface ArtifactoryBinaryService {

    /**
     * Deletes the candidate's binary when nothing references it any more, recording the outcome in the run
     * info. True when the binary was deleted.
     */
    boolean executeBinaryCleaner(GCCandidate candidate, GarbageCollectorInfo gcInfo);

    /**
     * Count and total size of the stored binaries.
     */
    BinariesInfo getBinariesInfo();

    /**
     * The total size in bytes of the stored binaries, each binary counted once.
     */
    long getStorageSize();

    /**
     * Removes the store's files that no binary record refers to.
     */
    void prune(PruneRequestModel pruneRequestModel);

    /**
     * Rebalances the binaries over the store's providers where it has more than one.
     */
    void tryToOptimize();

    /**
     * The binary with the given checksum, or null when the store does not hold it.
     */
    BinaryElement findBinary(ChecksumType checksumType, String checksum);

    /**
     * Opens the binary's bytes; the caller closes the stream. Throws
     * {@link org.jfrog.storage.binstore.exceptions.BinaryNotFoundException} when the bytes are missing.
     */
    InputStream getBinary(BinaryElement binaryElement);

    /**
     * True when the store accepts multipart uploads.
     */
    boolean isMultipartUploadSupported();

    /**
     * Starts a multipart upload for the repository with parts of the given size in MB.
     */
    MultipartUploadInitiateResponse initiateMultipartUpload(String repoKey, int partSizeMB);

    /**
     * The URL that one part of the upload is sent to.
     */
    String generateUploadUrl(String tempPathKey, MultipartUploadParameters parameters);

    /**
     * Assembles the uploaded parts into one binary, which must have the given SHA-1.
     */
    void completeMultipartUpload(String uploadId, String tempPathKey, String sha1) throws IOException;

    /**
     * The upload's task and its status message.
     */
    Pair<MultipartUploadTask, String> getMultipartUploadStatus(String uploadId);

    /**
     * Drops the upload and its parts.
     */
    void abortMultipartUpload(String uploadId, String tempPathKey);

    /**
     * Drops uploads that were left unfinished for too long.
     */
    void cleanupMultipartUploads();
}
