package org.talleto.model.security;

import java.io.Serializable;

import lombok.Value;

/**
 * A free key/value property of a user.
 */
@Value
public class UserProperty implements Serializable {
    String propKey;
    String propValue;
}
