/*
 * Immutable, subclassable holder for a token exchange response, mapping snake_case JSON names onto
 * its fields.
 */
package org.talleto.servicetrust;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.beans.ConstructorProperties;

import lombok.AllArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
@AllArgsConstructor(onConstructor_ = @ConstructorProperties({"tokenId", "accessToken", "expiresIn", "scope"}))
public class ExchangeTokenResponse {

    @JsonProperty("token_id")
    String tokenId;

    @JsonProperty("access_token")
    String accessToken;

    @JsonProperty("expires_in")
    Long expiresIn;

    @JsonProperty("scope")
    String scope;

    // Because this final field is initialised here, the generated constructor omits it and every
    // instance reports "access_token".
    @JsonProperty("token_type")
    String tokenType = "access_token";
}
