package org.talleto.policy;

/**
 * What a retention policy does with the items it selects.
 */
public enum PolicyType {
    /**
     * Moves the selected items to the paired cold-storage instance.
     */
    ARCHIVE
}
