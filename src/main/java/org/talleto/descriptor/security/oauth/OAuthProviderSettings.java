package org.talleto.descriptor.security.oauth;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One OAuth provider setting: its type, name, client id and secret, its URLs and options. Central
 * providers are given by the system configuration.
 */
@Data
@NoArgsConstructor
public class OAuthProviderSettings {
    private String name;
    private String providerType;
    private boolean enabled;
    private boolean central;
    private String id;
    private String secret;
    private String basicUrl;
    private String apiUrl;
    private String authUrl;
    private String tokenUrl;
    private boolean pkce;
    private boolean useDefaultProxy;
}
