package org.talleto.release.bundle.interceptor;

import org.talleto.spring.ReloadableBean;

/**
 * Release Bundles Interceptors
 */
public interface ReleaseBundleInterceptors extends ReloadableBean, ReleaseBundleInterceptor {
}
