/*
 * Chooses the SSH signature algorithms. A non-empty signature whitelist picks from every built-in
 * signature. Otherwise the default preference list is used, keeping only supported entries and
 * removing blacklisted names.
 */
package org.talleto.security.ssh.algorithms;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.sshd.common.BaseBuilder;
import org.apache.sshd.common.NamedFactory;
import org.apache.sshd.common.signature.BuiltinSignatures;
import org.apache.sshd.common.signature.Signature;
import org.talleto.common.ConstantValues;

public class SignatureAlgorithms extends AbstractAlgorithm<NamedFactory<Signature>> {

    @Override
    List<String> getInclude() {
        return split(ConstantValues.sshSignatureWhitelist.getString());
    }

    @Override
    List<String> getExclude() {
        return split(ConstantValues.sshSignatureBlackList.getString());
    }

    /**
     * This list includes built-in signatures that are not supported, so the whitelist is not
     * checked for support.
     */
    @Override
    List<NamedFactory<Signature>> getAll() {
        return Arrays.stream(BuiltinSignatures.values())
                .collect(Collectors.toList());
    }

    /**
     * Defaults are filtered on each call, so support is checked when setUpAlgorithms runs.
     */
    @Override
    List<NamedFactory<Signature>> getDefaults() {
        return BaseBuilder.DEFAULT_SIGNATURE_PREFERENCE.stream()
                .filter(BuiltinSignatures::isSupported)
                .collect(Collectors.toList());
    }

}
