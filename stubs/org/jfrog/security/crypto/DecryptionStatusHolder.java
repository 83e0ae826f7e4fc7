// Stand-in for the outside security library: the members this program calls.
package org.jfrog.security.crypto;

/**
 * The result of a decryption: the plain text (the input itself when it was not encrypted).
 */
public class DecryptionStatusHolder {

    private final String decryptedData;

    public DecryptionStatusHolder(String decryptedData) {
        this.decryptedData = decryptedData;
    }

    public String getDecryptedData() {
        return decryptedData;
    }
}
