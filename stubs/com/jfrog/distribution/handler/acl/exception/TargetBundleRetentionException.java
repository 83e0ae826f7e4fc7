// Stand-in for the outside distribution-handler add-on library: the members this program calls.
package com.jfrog.distribution.handler.acl.exception;

/**
 * A retention cleanup of target bundles could not be scheduled or cancelled.
 */
public class TargetBundleRetentionException extends Exception {
}
