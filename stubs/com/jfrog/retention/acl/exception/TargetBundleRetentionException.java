// Stand-in for the outside target-bundle-retention add-on library: the members this program calls.
package com.jfrog.retention.acl.exception;

/**
 * A retention cleanup of target bundles could not be scheduled or cancelled.
 */
public class TargetBundleRetentionException extends Exception {
}
