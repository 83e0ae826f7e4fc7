package org.talleto.mpu;

import org.jfrog.storage.mpu.entity.MultipartUploadTask;

/**
 * The status of a multipart upload: the binary store's task, its status message, and the checksum deploy
 * token once the upload finished (null before).
 */
public record MultipartStatusResult(MultipartUploadTask task, String message, String checksumDeployToken) {
}
