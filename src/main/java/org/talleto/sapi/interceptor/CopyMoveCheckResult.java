package org.talleto.sapi.interceptor;

/**
 * The answer of a storage interceptor to a planned copy or move.
 */
public enum CopyMoveCheckResult {
    ALLOW,
    REJECT
}
