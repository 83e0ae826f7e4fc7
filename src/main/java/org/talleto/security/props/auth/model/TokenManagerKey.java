package org.talleto.security.props.auth.model;

import lombok.Value;

/**
 * For whom and of which kind a token is wanted.
 */
@Value
public class TokenManagerKey {
    String username;
    TokenType tokenType;
}
