// Stand-in for the outside bundle library: the members this program calls.
package com.jfrog.bh.acl.consumer.model;

/**
 * An item collected as bundle content.
 */
public class BundleSourceItem {
}
