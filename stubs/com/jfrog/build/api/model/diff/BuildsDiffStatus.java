// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.model.diff;

/**
 * How an item of the first build compares with the second build.
 */
public enum BuildsDiffStatus {
    NEW,
    UPDATED,
    UNCHANGED,
    REMOVED
}
