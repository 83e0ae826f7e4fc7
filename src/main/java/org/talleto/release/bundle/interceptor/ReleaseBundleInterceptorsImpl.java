/*
 * Fans each release-bundle event out to every ReleaseBundleInterceptor the Interceptors base
 * holds, by iterating over this object. Each handler is called one after another in iteration
 * order with the same model. No call is wrapped in a catch, so an exception from one interceptor
 * skips the rest and reaches the caller. The bean is marked reloadable, initialised after
 * DbService, with no config key to listen on.
 */
package org.talleto.release.bundle.interceptor;

import lombok.NonNull;

import org.talleto.api.rest.distribution.bundle.models.ReleaseBundleModel;
import org.talleto.config.CentralConfigKey;
import org.talleto.repo.interceptor.Interceptors;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.DbService;
import org.springframework.stereotype.Service;

/**
 * Release Bundles Interceptors implementation
 */
@Service
@Reloadable(beanClass = ReleaseBundleInterceptors.class, initAfter = {DbService.class}, listenOn = CentralConfigKey.none)
public class ReleaseBundleInterceptorsImpl extends Interceptors<ReleaseBundleInterceptor>
        implements ReleaseBundleInterceptors {

    @Override
    public void onAfterCloseTransaction(@NonNull final ReleaseBundleModel releaseBundleModel) {
        // Every event method follows this loop. An exception thrown here skips the remaining
        // interceptors for this event.
        for (ReleaseBundleInterceptor releaseBundleInterceptor : this) {
            releaseBundleInterceptor.onAfterCloseTransaction(releaseBundleModel);
        }
    }

    @Override
    public void onDeleteReleaseBundleRequestStarted(@NonNull final ReleaseBundleModel releaseBundleModel) {
        for (ReleaseBundleInterceptor releaseBundleInterceptor : this) {
            releaseBundleInterceptor.onDeleteReleaseBundleRequestStarted(releaseBundleModel);
        }
    }

    @Override
    public void onDeleteReleaseBundleRequestCompleted(@NonNull final ReleaseBundleModel releaseBundleModel) {
        for (ReleaseBundleInterceptor releaseBundleInterceptor : this) {
            releaseBundleInterceptor.onDeleteReleaseBundleRequestCompleted(releaseBundleModel);
        }
    }

    @Override
    public void onDeleteReleaseBundleRequestFailed(@NonNull final ReleaseBundleModel releaseBundleModel,
                                                   @NonNull final String errorMessage) {
        // The error message is handed on unchanged to each interceptor.
        for (ReleaseBundleInterceptor releaseBundleInterceptor : this) {
            releaseBundleInterceptor.onDeleteReleaseBundleRequestFailed(releaseBundleModel, errorMessage);
        }
    }
}
