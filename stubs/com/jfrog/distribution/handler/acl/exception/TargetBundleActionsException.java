// Stand-in for the outside distribution-handler add-on library: the members this program calls.
package com.jfrog.distribution.handler.acl.exception;

/**
 * A cleanup of target bundle actions could not be scheduled.
 */
public class TargetBundleActionsException extends Exception {
}
