package org.talleto.release.bundle.interceptor;

import lombok.NonNull;

import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.common.interceptor.Interceptor;

/**
 * Interface for Release Bundle Interceptor.
 */
public interface ReleaseBundleInterceptor extends Interceptor {
    /**
     * Interceptor method for after the in transit Release Bundle version transaction is closed
     */
    void onAfterCloseTransaction(@NonNull ReleaseBundleModel releaseBundleModel);

    /**
     * Interceptor method for delete request start
     */
    void onDeleteReleaseBundleRequestStarted(@NonNull ReleaseBundleModel releaseBundleModel);

    /**
     * Interceptor method for delete request completed
     */
    void onDeleteReleaseBundleRequestCompleted(@NonNull ReleaseBundleModel releaseBundleModel);

    /**
     * Interceptor method for delete request failed.
     */
    void onDeleteReleaseBundleRequestFailed(@NonNull ReleaseBundleModel releaseBundleModel, @NonNull String errorMessage);
}
