/*
 * Copies the six fields of a KeyPairDescriptor one by one into a new KeyPair model, key material
 * and passphrase included.
 */
package org.talleto.ph.mapper;

import com.jfrog.ph.acl.model.KeyPair;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.talleto.descriptor.repo.KeyPairDescriptor;

@NoArgsConstructor(access= AccessLevel.PRIVATE)
public final class PhKeyPairConfigurationMapper {
    /**
     * A new KeyPair is built on each call; a null descriptor throws NullPointerException at the
     * first getter.
     */
    public static KeyPair from(KeyPairDescriptor keyPairDescriptor){
        com.jfrog.ph.acl.model.KeyPair keyPair = new com.jfrog.ph.acl.model.KeyPair();
        keyPair.setKey(keyPairDescriptor.getKey());
        keyPair.setKeyType(keyPairDescriptor.getKeyType());
        keyPair.setPrivateKey(keyPairDescriptor.getPrivateKey());
        keyPair.setPublicKey(keyPairDescriptor.getPublicKey());
        keyPair.setPassphrase(keyPairDescriptor.getPassphrase());
        keyPair.setAlias(keyPairDescriptor.getAlias());
        return keyPair;
    }
}
