// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.model;

/**
 * The running server version as the bundle library sees it.
 */
public class BundleArtifactoryVersion {
}
