package org.talleto.security.props.auth.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A token as a registry login answers it: the token, when it was issued and its life time in
 * seconds.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class AuthenticationModel implements OauthModel {
    @JsonProperty("token")
    private String token;
    @JsonProperty("issued_at")
    private String issuedAt;
    @JsonProperty("expires_in")
    private int expiresIn;
}
