package org.talleto.authentication.context;

/**
 * What an authentication context filter decided for a request.
 */
public enum AuthenticationContextStatus {
    /**
     * The request was answered with an error already.
     */
    HAS_ERROR,
    /**
     * The request is served as anonymous whatever credentials it has.
     */
    FORCE_ANONYMOUS,
    /**
     * The request's credentials may be checked.
     */
    AUTHENTICATION_ALLOWED,
    /**
     * The request may be served as anonymous.
     */
    ANONYMOUS_ALLOWED,
    /**
     * The filter does not handle the request.
     */
    NOT_HANDLED
}
