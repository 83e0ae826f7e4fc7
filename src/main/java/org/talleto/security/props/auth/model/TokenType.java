package org.talleto.security.props.auth.model;

/**
 * Kinds of tokens the token manager creates for package clients.
 */
public enum TokenType {
    DOCKER,
    NPM,
    GENERIC
}
