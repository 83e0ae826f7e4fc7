package org.talleto.policy;

/**
 * The kind of item a retention policy selects.
 */
public enum PolicyItemType {
    /**
     * Whole package versions.
     */
    PACKAGE
}
