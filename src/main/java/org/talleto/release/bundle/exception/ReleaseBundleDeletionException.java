/*
 * Bad-request error for deleting a release bundle marked 'Keep'; it can only be built through the
 * static factory.
 */
package org.talleto.release.bundle.exception;

import lombok.NonNull;

import org.talleto.exception.http.BadRequestException;

public class ReleaseBundleDeletionException extends BadRequestException {
    public static final String ERROR_MESSAGE = "Release Bundle %s/%s cannot be deleted because it was marked as 'Keep'. To delete the Release Bundle, clear the 'Keep' selection.";

    private ReleaseBundleDeletionException(@NonNull final String message) {
        super(message);
    }

    public static ReleaseBundleDeletionException cannotDeleteBundlesMarkedAsKeep(@NonNull final String bundleName,
                                                                                  @NonNull final String bundleVersion) {
        // The two %s placeholders in ERROR_MESSAGE take the bundle name and then the version, in
        // that order.
        String message = String.format(ERROR_MESSAGE, bundleName, bundleVersion);
        return new ReleaseBundleDeletionException(message);
    }
}
