package org.talleto.repo.multipart;

import com.jfrog.storage.sonic.DownloadResult;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.talleto.repo.HttpRepo;
import org.talleto.repo.RemoteResourceTrafficContextHolder;
import org.talleto.resource.ResourceStreamHandle;
import org.jfrog.storage.binstore.ifc.model.BinaryElementHeaders;

/**
 * A {@link ResourceStreamHandle} that wraps a pre-calculated {@link DownloadResult}
 * and provides pre-calculated headers for the binary provider.
 *
 * <p>When the binary provider receives these headers, it can use the pre-calculated
 * checksums instead of computing them during the transfer to the binstore.
 */
public class PreChecksummedResourceStreamHandle implements ResourceStreamHandle, RemoteResourceTrafficContextHolder {

    private final DownloadResult result;
    private final HttpRepo.TrafficAwareRemoteResourceStreamHandle delegate;
    /**
     * Opened on the first getInputStream call and reused by later calls. It is closed in close().
     */
    private InputStream inputStream;

    public PreChecksummedResourceStreamHandle(DownloadResult result,
                                              HttpRepo.TrafficAwareRemoteResourceStreamHandle delegate) {
        this.result = result;
        this.delegate = delegate;
    }

    @Override
    public InputStream getInputStream() {
        if (inputStream == null) {
            try {
                inputStream = new FileInputStream(result.getFile());
            } catch (FileNotFoundException e) {
                // A missing file surfaces as an unchecked IllegalStateException.
                throw new IllegalStateException("Downloaded file not found: " + result.getFile(), e);
            }
        }
        return inputStream;
    }

    @Override
    public long getSize() {
        return result.getSize();
    }

    @Override
    public long getTotalBytesRead() {
        // The whole file is already on disk, so this reports the full size regardless of how much
        // of the stream was consumed.
        return result.getSize();
    }

    @Override
    public String getRemoteIp() {
        return result.getRemoteIp();
    }

    @Override
    public void close() {
        // The result is closed in finally, so it is released even if closing the delegate throws.
        try {
            IOUtils.closeQuietly(inputStream);
            delegate.close();
        } finally {
            result.close();
        }
    }

    /**
     * Returns pre-calculated headers (file path, checksums and length) for the binary provider,
     * so it can skip checksum calculation.
     */
    public Map<String, String> getPreCalculatedHeaders() {
        // The path points at the result's file. Consume these headers before close() releases the
        // result.
        Map<String, String> headers = new HashMap<>();
        headers.put(BinaryElementHeaders.PRE_CALCULATED_FILE_PATH.getHeaderName(),
                result.getFile().getAbsolutePath());
        headers.put(BinaryElementHeaders.PRE_CALCULATED_SHA1.getHeaderName(),
                result.getSha1());
        headers.put(BinaryElementHeaders.PRE_CALCULATED_SHA256.getHeaderName(),
                result.getSha256());
        headers.put(BinaryElementHeaders.PRE_CALCULATED_MD5.getHeaderName(),
                result.getMd5());
        headers.put(BinaryElementHeaders.PRE_CALCULATED_LENGTH.getHeaderName(),
                String.valueOf(result.getSize()));
        return headers;
    }
}
