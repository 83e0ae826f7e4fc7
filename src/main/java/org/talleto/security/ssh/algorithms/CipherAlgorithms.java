/*
 * Chooses the SSH ciphers to offer. If the cipher whitelist setting is non-empty, the choice comes
 * from every built-in cipher in whitelist order. Otherwise the default preference list is used,
 * minus the blacklist. Each chosen cipher is then test-initialized, and any cipher that fails is
 * dropped.
 */
package org.talleto.security.ssh.algorithms;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.cipher.BuiltinCiphers;
import org.apache.sshd.common.cipher.Cipher;
import org.talleto.common.ConstantValues;

public class CipherAlgorithms extends AbstractAlgorithm<NamedFactory<Cipher>> {

    public static final List<NamedFactory<Cipher>> DEFAULT_CIPHERS_PREFERENCE = BaseBuilder.setUpDefaultCiphers(false);

    /**
     * The final list of algorithms to use
     * @return List of cipher algorithms
     */
    @Override
    public List<NamedFactory<Cipher>> setUpAlgorithms() {
        // Call parent
        List<NamedFactory<Cipher>> ciphers =  super.setUpAlgorithms();

        // Verify each cipher works
        Iterator<NamedFactory<Cipher>> i = ciphers.iterator();
        while(i.hasNext()) {
            NamedFactory<Cipher> f = i.next();
            try {
                // The key and IV buffers are sized from the cipher's own block size and IV size,
                // so this checks whether the cipher can be created and initialized in encrypt mode
                // at all.
                Cipher c = f.create();
                byte[] key = new byte[c.getCipherBlockSize()];
                byte[] iv = new byte[c.getIVSize()];
                c.init(Cipher.Mode.Encrypt, key, iv);
            } catch (Exception e) {
                // This cipher can't be initialized, so it has to be removed.
                i.remove();
            }
        }

        return ciphers;
    }

    /**
     * Settings are split on commas. A blank value gives an empty list, which sends the parent to
     * the defaults-plus-blacklist path.
     */
    @Override
    List<String> getInclude() {
        return split(ConstantValues.sshCipherWhitelist.getString());
    }

    @Override
    List<String> getExclude() {
        return split(ConstantValues.sshCipherBlackList.getString());
    }

    @Override
    List<NamedFactory<Cipher>> getAll() {
        return Arrays.asList(BuiltinCiphers.values());
    }

    @Override
    List<NamedFactory<Cipher>> getDefaults() {
        return DEFAULT_CIPHERS_PREFERENCE;
    }
}
