package org.talleto.servicetrust;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Exchange token request.
 */
public record ExchangeTokenRequest(
        @JsonProperty("subject") String subject,
        @JsonProperty("target") String target
) {
}
