package org.talleto.descriptor.repo;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.talleto.descriptor.Descriptor;

/**
 * A signing key pair of the central configuration, referred to by its key.
 */
@Data
@NoArgsConstructor
@ToString(exclude = {"privateKey", "passphrase"})
public class KeyPairDescriptor implements Descriptor {
    private String key;
    /**
     * Kind of key, for example "GPG" or "RSA".
     */
    private String keyType;
    private String alias;
    private String privateKey;
    private String publicKey;
    private String passphrase;
}
