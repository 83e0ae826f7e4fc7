package org.talleto.common.interceptor;

/**
 * Marks a bean that takes part in an operation of the program through hooks of its own kind
 * (release bundle changes, security configuration changes ...). All beans of one kind are called
 * in turn by that kind's {@code Interceptors} bean.
 */
public interface Interceptor {
}
