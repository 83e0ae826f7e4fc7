// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.model;

/**
 * A signing key pair.
 */
public class CryptoKeyPair {
}
