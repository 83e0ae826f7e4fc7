// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.producer.model;

/**
 * A build a bundle is attached to.
 */
public class BundleInputBuild {
}
