/*
 * Forwards each after-promotion callback to every interceptor the Interceptors base yields, in its
 * iteration order. Each one receives the same build, build repository key and promotion.
 */
package org.talleto.repo.interceptor;

import lombok.NonNull;

import org.talleto.config.CentralConfigKey;
import org.talleto.sapi.interceptor.BuildPromotionInterceptor;
import org.talleto.spring.Reloadable;
import org.talleto.storage.db.DbService;
import org.jfrog.build.api.Build;
import org.jfrog.build.api.release.Promotion;
import org.springframework.stereotype.Service;

/**
 * Handles calls to all registered build promotion interceptors.
 *
 */
@Service
@Reloadable(beanClass = BuildPromotionInterceptors.class, initAfter = {DbService.class}, listenOn = CentralConfigKey.none)
public class BuildPromotionInterceptorsImpl extends Interceptors<BuildPromotionInterceptor>
        implements BuildPromotionInterceptors {

    @Override
    public void afterPromote(@NonNull Build build, @NonNull String buildRepo, @NonNull Promotion promotion) {
        // An exception from one interceptor ends the loop, so the interceptors after it are not
        // called.
        for (BuildPromotionInterceptor importInterceptor : this) {
            importInterceptor.afterPromote(build, buildRepo, promotion);
        }
    }
}
