package org.talleto.descriptor.config;

import java.util.Set;

import org.apache.commons.lang3.builder.DiffResult;
import org.jfrog.common.config.diff.DiffFunctions;
import org.talleto.config.ReflectiveConfigDiff;

/**
 * Diff functions of the central configuration descriptor. Keyed sections (proxies, key pairs,
 * repository layouts, property sets ...) are maps, so their entries show as
 * "section»key»field", "section»key»$$new" or "section»key»$$deleted".
 */
public class DiffFunctionsImpl implements DiffFunctions {

    @Override
    public <T> DiffResult<T> diffFor(Class<T> type, T left, T right) {
        if (!CentralConfigDescriptor.class.isAssignableFrom(type)) {
            return null;
        }
        return ReflectiveConfigDiff.diff(left, right, Set.of());
    }
}
