package org.talleto.security.props.auth.model;

import lombok.Value;

/**
 * A created token and its life time in seconds.
 */
@Value
public class TokenKeyValue {
    String token;
    long expiresIn;
}
