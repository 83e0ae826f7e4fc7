package org.talleto.security;

import java.io.Serializable;

import lombok.Value;

/**
 * A password (or its hash) with the salt it was hashed with; the salt is null for a plain or
 * externally kept password.
 */
@Value
public class SaltedPassword implements Serializable {
    String password;
    String salt;
}
