// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.model.metadata;

/**
 * Package metadata of a stored file.
 */
public class BundlePackageMetadata {
}
