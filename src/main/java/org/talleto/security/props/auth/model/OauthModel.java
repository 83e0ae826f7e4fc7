package org.talleto.security.props.auth.model;

/**
 * The answer of a token request to an OAuth provider or token manager: a token or an error.
 */
public interface OauthModel {
}
