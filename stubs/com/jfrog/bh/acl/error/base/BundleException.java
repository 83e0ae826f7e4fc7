// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.error.base;

/**
 * A failure reported by the bundle library.
 */
public class BundleException extends Exception {
}
