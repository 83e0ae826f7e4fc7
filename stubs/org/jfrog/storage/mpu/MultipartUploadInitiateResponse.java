// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.mpu;

/**
 * The binary store's answer to starting a multipart upload: the upload id and the temporary path the parts
 * go to.
 */
public record MultipartUploadInitiateResponse(String uploadId, String path) {
}
