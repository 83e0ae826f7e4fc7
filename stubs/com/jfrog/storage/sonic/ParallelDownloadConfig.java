// Stand-in for the outside parallel download library: the members this program calls.
package com.jfrog.storage.sonic;

import java.io.File;

import lombok.Builder;
import lombok.Value;

/**
 * Settings of the parallel downloader: threads per download, part size, size of the shared thread pool, most
 * downloads at once, buffer sizes for writing parts and for checksums, and the folder the files go to.
 */
@Value
@Builder
public class ParallelDownloadConfig {
    int threadsPerRequest;
    long partSizeBytes;
    int poolSize;
    int maxParallelDownloads;
    int partBufferSizeBytes;
    int checksumBufferSizeBytes;
    File downloadDir;
}
