package org.talleto.addon.oauth;

import lombok.Data;

/**
 * Credentials that a package client sends to sign in.
 */
@Data
public class SsoLoginModel {
    private String name;
    private String password;
}
