// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.common.prune;

/**
 * A request to prune the binary store, passed to the prune job as a task attribute (no member is read by
 * this program).
 */
public class PruneRequestModel {
}
