package org.talleto.security.ssh;

import org.apache.sshd.common.AttributeRepository;

/**
 * Custom attribute key created for SSHD's auth-session object, used to attach the username to it.
 */
public class UsernameAttributeKey extends AttributeRepository.AttributeKey<String> {

    /**
     * Every instance is equal to every other and has the same hash, so a newly created key reaches
     * a value stored under another instance.
     */
    @Override
    public boolean equals(Object obj) {
        return obj instanceof UsernameAttributeKey;
    }

    @Override
    public int hashCode() {
        return 1337;
    }
}
