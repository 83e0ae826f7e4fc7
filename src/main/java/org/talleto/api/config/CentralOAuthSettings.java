package org.talleto.api.config;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.talleto.descriptor.security.oauth.OAuthProviderSettings;

/**
 * Central OAuth as the system configuration sets it: whether it is on, and its providers.
 */
@Getter
@AllArgsConstructor
public class CentralOAuthSettings {
    private final boolean enabled;
    private final List<OAuthProviderSettings> providers;
}
