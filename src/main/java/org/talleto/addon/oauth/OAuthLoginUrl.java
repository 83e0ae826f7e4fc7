package org.talleto.addon.oauth;

/**
 * The sign-in link of an active OAuth provider. No member is read by the server core yet.
 */
public class OAuthLoginUrl {
}
