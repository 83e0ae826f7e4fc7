// Stand-in for the outside config diff library: the members this program calls.
package org.jfrog.common.config.diff;

import org.apache.commons.lang3.builder.DiffResult;

/**
 * Computes field diffs between two configuration objects of one type. Field names in the result
 * are paths whose segments are joined by '»'; an entry that exists on one side only ends with the
 * segment "$$new" (added) or "$$deleted" (removed).
 */
public interface DiffFunctions {

    /**
     * @return the diffs between {@code left} (old) and {@code right} (new), or null when this
     * instance has no diff function for {@code type}
     */
    <T> DiffResult<T> diffFor(Class<T> type, T left, T right);
}
