package org.talleto.repo.interceptor;

import org.talleto.sapi.interceptor.BuildPromotionInterceptor;
import org.talleto.spring.ReloadableBean;

/**
 * All build promotion interceptors as one: each call is passed on to every interceptor.
 */
public interface BuildPromotionInterceptors extends ReloadableBean, BuildPromotionInterceptor {
}
