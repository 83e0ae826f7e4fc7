// Stand-in for the outside configuration library: the members this program calls.
package org.jfrog.config;

import org.jfrog.security.crypto.EncryptionWrapper;

/**
 * A service's home folder as the configuration library sees it: it gives the master key that
 * encrypts secrets in stored settings.
 */
public interface Home {

    /**
     * The encrypter of the master key, or null when there is no master key.
     */
    EncryptionWrapper getMasterEncryptionWrapper();
}
