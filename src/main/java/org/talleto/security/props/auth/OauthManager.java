package org.talleto.security.props.auth;

/**
 * The token manager of OAuth logins: tokens for users signed in through an OAuth provider.
 */
public interface OauthManager extends TokenManager {
}
