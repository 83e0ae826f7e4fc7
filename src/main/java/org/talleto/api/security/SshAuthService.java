package org.talleto.api.security;

import jakarta.annotation.Nullable;

import java.security.PublicKey;

/**
 * Sign-in to the program's SSH server: a user is known by the SSH public key stored with it.
 */
public interface SshAuthService {

    /**
     * The user property that holds a user's SSH public key, as "&lt;type&gt; &lt;base64&gt;".
     */
    String SSH_PUBLIC_KEY_PROPERTY = "sshPublicKey";

    /**
     * @return the name of the user whose stored SSH public key this is, null when there is none
     */
    @Nullable
    String findUsernameByPublicKey(PublicKey publicKey);
}
