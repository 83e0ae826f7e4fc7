// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.bridge;

import com.jfrog.bh.acl.consumer.model.CryptoKeyPair;
import com.jfrog.bh.acl.consumer.model.CryptoTrustedKey;
import com.jfrog.bh.acl.error.base.BundleException;
import java.util.List;

/**
 * The signing keys the bundle library asks of the server.
 */
public interface CryptoArtifactoryConsumerBridge {

    List<CryptoKeyPair> getKeys();

    CryptoKeyPair getKeyPair(String keyPairName);

    CryptoKeyPair getOrCreateDefaultKeyPair() throws BundleException;

    CryptoTrustedKey getPublicKeyByAlias(String keyId) throws BundleException;
}
