package org.talleto.repo.remote.interceptor;

/**
 * Only EXPIRE lets the request go on to the remote.
 */
public enum ExpiryAction {
    /**
     * Passes the request append the expiration request param.
     */
    EXPIRE,
    /**
     * Don't send request to remote; stop request handling in caller.
     */
    DONT_EXPIRE_STOP,
    /**
     * Don't send request to remote; caller should continue handling next interceptor.
     */
    DONT_EXPIRE_CONTINUE_NEXT
}
