/*
 * JSON extension payload for token specs, carrying the trust URLs under snake_case keys plus a
 * revocable flag.
 */
package org.talleto.servicetrust;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@AllArgsConstructor
@NoArgsConstructor
@Data
public class TokenExtension {

    /**
     * Has no URLs, only revocable set to true; used as the extension of exchange token specs.
     */
    public static final TokenExtension REVOCABLE_TOKEN = new TokenExtension(null, null, null, true);

    @JsonProperty("base_url")
    private String baseUrl;

    @JsonProperty("exchange_url")
    private String exchangeUrl;

    @JsonProperty("pairing_url")
    private String pairingUrl;

    @JsonProperty("revocable")
    private boolean revocable = true;
}
