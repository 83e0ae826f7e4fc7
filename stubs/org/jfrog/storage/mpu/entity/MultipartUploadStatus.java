// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.mpu.entity;

/**
 * The state of a multipart upload in the binary store.
 */
public enum MultipartUploadStatus {
    InProgress,
    Finished,
    Failed
}
