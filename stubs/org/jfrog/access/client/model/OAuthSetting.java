// Stand-in for the outside access-client library: the members this program calls.
package org.jfrog.access.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * One OAuth provider (e.g. a GitHub Enterprise server) of the sign-in server, by unique name. The
 * client secret is kept encrypted.
 */
@Value
@Builder(toBuilder = true)
public class OAuthSetting {
    String name;
    boolean enabled;
    String providerType;
    String clientId;
    String clientSecret;
    String apiUrl;
    String authUrl;
    String tokenUrl;
    String basicUrl;
    String domain;
    boolean pkce;
    boolean useDefaultProxy;
    boolean autoUserCreation;
    boolean allowUserToAccessProfile;
}
