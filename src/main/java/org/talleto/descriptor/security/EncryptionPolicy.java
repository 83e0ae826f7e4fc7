package org.talleto.descriptor.security;

/**
 * Whether passwords sent by clients must, may or may not be the encrypted form the program hands
 * out.
 */
public enum EncryptionPolicy {
    SUPPORTED,
    REQUIRED,
    UNSUPPORTED
}
