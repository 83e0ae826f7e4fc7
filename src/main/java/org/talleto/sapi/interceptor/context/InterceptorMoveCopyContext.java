package org.talleto.sapi.interceptor.context;

/**
 * What the after-move and after-copy hooks learn about a move or copy.
 */
public class InterceptorMoveCopyContext {
}
