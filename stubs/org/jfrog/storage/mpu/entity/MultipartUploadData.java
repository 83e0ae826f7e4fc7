// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.mpu.entity;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The assembled binary of a finished multipart upload: its size in bytes and checksums.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class MultipartUploadData {
    private long size;
    private String sha1;
    private String sha2;
}
