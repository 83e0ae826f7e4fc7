// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.mpu.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A multipart upload as the binary store tracks it: its status and, once finished, the assembled binary.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultipartUploadTask {
    private MultipartUploadStatus status;
    private MultipartUploadData data;
}
