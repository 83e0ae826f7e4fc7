/*
 * Chooses the SSH key-exchange algorithms. Diffie-Hellman factories are turned into server-side
 * key-exchange factories. When the key-exchange whitelist setting is non-empty, every built-in
 * factory can be chosen. Otherwise only the supported entries of the default preference list are
 * used, minus the blacklist.
 */
package org.talleto.security.ssh.algorithms;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.kex.BuiltinDHFactories;
import org.apache.sshd.common.kex.DHFactory;
import org.apache.sshd.common.kex.KeyExchangeFactory;
import org.apache.sshd.server.kex.DHGEXServer;
import org.apache.sshd.server.kex.DHGServer;
import org.talleto.common.ConstantValues;

public class KeyExchangeAlgorithms extends AbstractAlgorithm<KeyExchangeFactory> {

    @Override
    List<String> getInclude() {
        return split(ConstantValues.sshKeyExchangeWhitelist.getString());
    }

    @Override
    List<String> getExclude() {
        return split(ConstantValues.sshKeyExchangeBlackList.getString());
    }

    /**
     * Unlike getDefaults, this does not filter on support, so a whitelisted name can select a
     * built-in factory that is not supported.
     */
    @Override
    List<KeyExchangeFactory> getAll() {
        return Arrays.stream(BuiltinDHFactories.values())
            .map(KeyExchangeAlgorithms::toKexFactory)
            .collect(Collectors.toList());
    }

    @Override
    List<KeyExchangeFactory> getDefaults() {
        return BaseBuilder.DEFAULT_KEX_PREFERENCE.stream()
                .filter(BuiltinDHFactories::isSupported)
                .map(KeyExchangeAlgorithms::toKexFactory)
                .collect(Collectors.toList());
    }

    /**
     * Group-exchange factories get the group-exchange server variant and all others get the
     * fixed-group variant. A null input yields null.
     */
    private static KeyExchangeFactory toKexFactory(DHFactory factory) {
        if (factory == null) {
            return null;
        }
        return factory.isGroupExchange()
                ? DHGEXServer.newFactory(factory)
                : DHGServer.newFactory(factory);
    }
}
