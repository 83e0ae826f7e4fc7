// Stand-in for the outside storage library: the members this program calls.
package org.jfrog.storage.binstore.providers.base;

/**
 * The state of the pending binary tasks of a repository (no member is read by this program).
 */
public class BinariesTasksInfo {
}
