// Stand-in for the outside build-info library: the members this program calls.
package com.jfrog.build.api.model.diff;

/**
 * What differs between two matching dependencies.
 */
public enum BuildsDiffValue {
    UNCHANGED,
    CHECKSUM,
    SCOPE
}
