package org.talleto.mpu;

import java.io.IOException;

import jakarta.annotation.Nonnull;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Multipart upload of one artifact straight to the binary store: a token names the upload, then each part
 * gets its own upload URL, and the upload is completed, queried or aborted with that token.
 */
public interface MultipartUploadService {

    /**
     * Starts an upload of the artifact at the path and returns the token that names it.
     */
    @Nonnull
    String generateToken(@Nonnull String repoKey, @Nonnull String path, int partSizeMB);

    /**
     * The URL to upload the part to, for the upload named by the current request's token.
     */
    @Nonnull
    String urlPart(int partNumber);

    /**
     * Completes the upload named by the current request's token.
     */
    void complete(@Nonnull HttpServletResponse response, @Nonnull String sha1) throws IOException;

    /**
     * The status of the upload named by the current request's token.
     */
    MultipartStatusResult status();

    /**
     * Aborts the upload named by the current request's token.
     */
    void abort();

    /**
     * True when multipart upload is switched on and the binary store supports it.
     */
    boolean isFeatureEnabled();
}
