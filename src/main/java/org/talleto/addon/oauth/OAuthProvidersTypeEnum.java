package org.talleto.addon.oauth;

/**
 * Kinds of outside OAuth providers; the constant name is the provider type of the settings.
 */
public enum OAuthProvidersTypeEnum {
    github,
    google,
    openId
}
