package org.talleto.api.security.access;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * A created token: its value, its life time in seconds and its scopes (space separated).
 */
@Getter
@AllArgsConstructor
@ToString(exclude = "tokenValue")
public class CreatedTokenInfo {
    private final String tokenValue;
    private final Long expiresIn;
    private final String scope;
}
