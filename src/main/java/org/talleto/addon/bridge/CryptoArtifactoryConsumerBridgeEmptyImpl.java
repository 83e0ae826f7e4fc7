/*
 * Fills the crypto consumer bridge for a Spring context where key management is unavailable: each
 * of its four key lookups throws one shared UnsupportedOperationException, and the class holds no
 * other state.
 */
package org.talleto.addon.bridge;

import com.jfrog.bh.acl.consumer.bridge.CryptoArtifactoryConsumerBridge;
import com.jfrog.bh.acl.consumer.model.CryptoKeyPair;
import com.jfrog.bh.acl.consumer.model.CryptoTrustedKey;
import com.jfrog.bh.acl.error.base.BundleException;

import java.util.List;

import lombok.NonNull;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Component;

@Slf4j
@Component
public class CryptoArtifactoryConsumerBridgeEmptyImpl implements CryptoArtifactoryConsumerBridge {

	/**
	 * Thrown as the same instance from every method; being unchecked, it can leave
	 * getOrCreateDefaultKeyPair and getPublicKeyByAlias even though they declare only
	 * BundleException.
	 */
	private static final UnsupportedOperationException UNSUPPORTED_OPERATION =
			new UnsupportedOperationException("Crypto service is available in Artifactory Pro");

	@NonNull
	@Override
	public List<CryptoKeyPair> getKeys() {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public CryptoKeyPair getKeyPair(@NonNull String keyPairName) {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public CryptoKeyPair getOrCreateDefaultKeyPair() throws BundleException {
		throw UNSUPPORTED_OPERATION;
	}

	@NonNull
	@Override
	public CryptoTrustedKey getPublicKeyByAlias(@NonNull String keyId) throws BundleException {
		throw UNSUPPORTED_OPERATION;
	}
}
