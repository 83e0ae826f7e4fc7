// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.model.callhome;

/**
 * Bundle usage report sent home.
 */
public class BundleReport {
}
