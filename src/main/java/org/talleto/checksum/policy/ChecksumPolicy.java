package org.talleto.checksum.policy;

/**
 * How a repository treats checksums that clients send along with deployed files.
 */
public interface ChecksumPolicy {

    /**
     * @return true when a client checksum that does not match the content must fail the deploy
     */
    boolean shouldVerifyBadClientChecksum();
}
