package org.talleto.signature;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.talleto.api.config.ImportableExportable;
import org.talleto.spring.ReloadableBean;

/**
 * Signed URLs: links that download (or upload) a path without other credentials until they
 * expire.
 */
public interface SignedUrlService extends ReloadableBean, ImportableExportable {

    /**
     * @param validForSeconds the life time, null for the configured default
     * @param isUiRequest     whether the URL is made for the UI (the signer's name is kept as is)
     */
    @Nonnull
    String createSignedUrl(String serverUrl, @Nonnull String path, Long validForSeconds, boolean isUiRequest);

    /**
     * @param internalRepoKey the repository the URL is limited to, null for the path's own
     */
    @Nonnull
    String createSignedUrl(@Nonnull String serverUrl, @Nonnull String path, @Nullable String internalRepoKey,
            @Nullable Long validForSeconds, boolean useOriginPrincipal);
}
