package org.talleto.sapi.interceptor.context;

/**
 * What the after-create hooks learn about a create.
 */
public class InterceptorCreateContext {
}
