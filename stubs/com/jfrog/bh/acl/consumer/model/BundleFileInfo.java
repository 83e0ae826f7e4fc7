// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.model;

/**
 * A stored file as the bundle library sees it.
 */
public class BundleFileInfo {
}
