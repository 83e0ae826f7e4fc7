package org.talleto.layout;

import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.talleto.common.crypto.CryptoHelper;
import org.talleto.common.home.ArtifactoryHome;

/**
 * Encryption and decryption of passwords kept in configurations, with the master key of the home.
 */
public final class EncryptConfigurationInterceptor {

    private EncryptConfigurationInterceptor() {
    }

    /**
     * @param encrypt  true to encrypt, false to decrypt
     * @param password the stored password
     * @return the encrypted (or decrypted) password; null for a blank password. A password that is
     * already in the wanted form, or any password when no master key exists, comes back unchanged.
     */
    @Nullable
    public static String getNewPassword(boolean encrypt, @Nullable String password) {
        if (StringUtils.isBlank(password)) {
            return null;
        }
        ArtifactoryHome home = ArtifactoryHome.isBound() ? ArtifactoryHome.get() : null;
        return encrypt ? CryptoHelper.encryptIfNeeded(home, password) : CryptoHelper.decryptIfNeeded(home, password);
    }
}
