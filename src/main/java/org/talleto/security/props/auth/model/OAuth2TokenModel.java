/*
 * Maps a provider's JSON token answer onto fields by their standard wire names. Unknown fields are
 * ignored, so extra provider data does not break parsing.
 */
package org.talleto.security.props.auth.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An OAuth 2 token response (RFC 6749 section 5.1).
 */
@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class OAuth2TokenModel implements OauthModel {
    @JsonProperty("access_token")
    private String accessToken;
    @JsonProperty("token_type")
    private String tokenType;
    /**
     * Boxed Long, so an absent expires_in stays null rather than becoming 0.
     */
    @JsonProperty("expires_in")
    private Long expiresIn;
    @JsonProperty("refresh_token")
    private String refreshToken;
    @JsonProperty("scope")
    private String scope;
}
