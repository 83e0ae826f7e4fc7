/*
 * Chooses the SSH MAC algorithms. A non-empty MAC whitelist picks from every built-in MAC in
 * whitelist order. Otherwise the default MAC preference list is used, minus the blacklist.
 */
package org.talleto.security.ssh.algorithms;

import java.util.Arrays;
import java.util.List;

import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.mac.BuiltinMacs;
import org.apache.sshd.common.mac.Mac;
import org.talleto.common.ConstantValues;

public class MacAlgorithms extends AbstractAlgorithm<NamedFactory<Mac>> {

    /**
     * Built once, when the class is initialized, and shared by every instance as the source for
     * the default path.
     */
    public static final List<NamedFactory<Mac>> DEFAULT_MAC_PREFERENCE = BaseBuilder.setUpDefaultMacs(false);

    @Override
    List<String> getInclude() {
        return split(ConstantValues.sshMacWhitelist.getString());
    }

    @Override
    List<String> getExclude() {
        return split(ConstantValues.sshMacBlackList.getString());
    }

    @Override
    List<NamedFactory<Mac>> getAll() {
        return Arrays.asList(BuiltinMacs.values());
    }

    @Override
    List<NamedFactory<Mac>> getDefaults() {
        return DEFAULT_MAC_PREFERENCE;
    }
}
