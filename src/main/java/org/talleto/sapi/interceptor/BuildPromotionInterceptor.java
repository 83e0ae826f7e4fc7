package org.talleto.sapi.interceptor;

import org.jfrog.build.api.Build;
import org.jfrog.build.api.release.Promotion;

/**
 * Called after a build was promoted.
 */
public interface BuildPromotionInterceptor {

    void afterPromote(Build build, String buildRepo, Promotion promotion);
}
