// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.model.build;

/**
 * A build taken as bundle source.
 */
public class BundleSourceBuild {
}
